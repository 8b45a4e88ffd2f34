// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * A numbered chunk of rows, or the end marker that carries no rows.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class DataChunk {
    long id;
    int number;
    List<JsonNode> rows;
    boolean end;

    public static DataChunk chunk(long id, int number, List<JsonNode> rows) {
        return new DataChunk(id, number, rows, false);
    }

    public static DataChunk end(long id) {
        return new DataChunk(id, 0, List.of(), true);
    }
}
