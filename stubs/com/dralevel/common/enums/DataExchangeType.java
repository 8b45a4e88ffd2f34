// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.enums;

import java.util.Arrays;
import java.util.Optional;

public enum DataExchangeType {
    DATA_REQUEST, DATA_HEAD_REQUEST, DATA_CHUNK_REQUEST, DATA_RESPONSE_HEAD, DATA_RESPONSE_CHUNK, DATA_REQUEST_ERROR;

    /**
     * Exact match on the constant's name; empty for a string that names none.
     */
    public static Optional<DataExchangeType> fromString(String type) {
        return Arrays.stream(values()).filter(value -> value.name().equals(type)).findFirst();
    }
}
