// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities;

import lombok.Data;

@Data
public class Pagination {
    private int limit;
    private int offset;
}
