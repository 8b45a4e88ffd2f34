// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.enums;

public enum FieldType {
    STRING, INTEGER, LONG, FLOAT, BOOLEAN, DATE, DATETIME
}
