// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities.filters;

import com.dralevel.common.enums.Operation;
import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;

@Data
public class ItemFilter {
    private String fieldName;
    private Operation operation;
    private JsonNode value;
}
