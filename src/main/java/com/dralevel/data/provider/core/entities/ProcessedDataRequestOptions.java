/*
 * Bundles resolved table fields, processed filters, a filter expression and sorting; Lombok @Data
 * generates a constructor taking all four final fields, plus getters.
 */
package com.dralevel.data.provider.core.entities;

import com.dralevel.common.entities.filters.FilterExpression;

import java.util.List;

import lombok.Data;

@Data
public class ProcessedDataRequestOptions {

    private final List<RichFieldDescription> tableFields;

    private final List<ProcessedItemFilter> processedFilters;

    private final FilterExpression filterExpression;

    private final ProcessedSorting processedSorting;

}
