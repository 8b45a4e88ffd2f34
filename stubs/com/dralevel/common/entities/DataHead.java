// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities;

import java.util.List;

import lombok.Value;

@Value
public class DataHead {
    String entityName;
    long id;
    List<FieldDescription> fields;
}
