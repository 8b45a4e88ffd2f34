// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.enums;

public enum Operation {
    EQ, NEQ, GT, LT, GTE, LTE, IN, IS_NULL, IS_NOT_NULL, STARTS_WITH, CONTAINS
}
