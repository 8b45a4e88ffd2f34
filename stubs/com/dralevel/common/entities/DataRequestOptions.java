// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities;

import com.dralevel.common.entities.filters.EmptyFilterExpression;
import com.dralevel.common.entities.filters.FilterExpression;
import com.dralevel.common.entities.filters.ItemFilter;

import java.util.List;
import java.util.Optional;

import lombok.Data;

/**
 * The body of a data request. Parts a body leaves out get empty values, and the chunk size a
 * positive default, since the provider reads them without checks.
 */
@Data
public class DataRequestOptions {
    private long id;
    private String entityName;
    private List<String> requestedFields = List.of();
    private List<ItemFilter> filters = List.of();
    private FilterExpression filterExpression = new EmptyFilterExpression();
    private Optional<Sorting> sorting = Optional.empty();
    private Optional<Pagination> pagination = Optional.empty();
    private int chunkSize = 100;
}
