// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities;

import com.dralevel.common.enums.FieldType;

import lombok.Value;

@Value
public class FieldDescription {
    String name;
    FieldType type;
}
