// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.json.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

public final class JsonHelper {

    public static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new Jdk8Module());

    private JsonHelper() {
    }
}
