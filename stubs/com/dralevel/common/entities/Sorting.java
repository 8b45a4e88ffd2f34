// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities;

import lombok.Data;

@Data
public class Sorting {
    private String sortBy;
    private Order sortOrder;

    public enum Order {
        ASC, DESC
    }
}
