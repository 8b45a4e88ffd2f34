/*
 * Binds user request options to rich field descriptions and builds jOOQ Conditions from them.
 * process resolves requested fields, item filters and sorting by name. fromProcessedItemFilter
 * passes a field's column, type, operation and value to FilterHelper. fromFilterExpression
 * delegates to FilterExpressionProcessorImpl, which shares the same description list.
 */
package com.dralevel.data.provider.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.dralevel.common.entities.DataRequestOptions;
import com.dralevel.common.entities.Sorting;
import com.dralevel.common.entities.filters.FilterExpression;
import com.dralevel.common.entities.filters.FilterExpressionProcessor;
import com.dralevel.common.enums.FieldType;
import com.dralevel.common.enums.Operation;
import com.dralevel.data.provider.core.entities.ProcessedDataRequestOptions;
import com.dralevel.data.provider.core.entities.ProcessedItemFilter;
import com.dralevel.data.provider.core.entities.ProcessedSorting;
import com.dralevel.data.provider.core.entities.RichFieldDescription;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SortOrder;

public class DataOptionsService {

    private final List<RichFieldDescription> richFieldDescriptions;
    private final FilterExpressionProcessor<Condition> filterExpressionProcessor;
    private final FilterHelper filterHelper;

    public DataOptionsService(List<RichFieldDescription> richFieldDescriptions) {
        this.filterHelper = new FilterHelper();
        this.richFieldDescriptions = richFieldDescriptions;
        this.filterExpressionProcessor = new FilterExpressionProcessorImpl(richFieldDescriptions);
    }

    /**
     * Converts {@link DataRequestOptions} to {@link ProcessedDataRequestOptions} by matching requested fields,
     * item filters and sorting with the known {@link RichFieldDescription}s. No validation is done here.
     *
     * @param ro - options entered from a user
     * @return - processed options
     *
     * @throws RuntimeException if rich description of a requested field cannot be found
     */
    public ProcessedDataRequestOptions process(DataRequestOptions ro) {
        // Rebuilt on each call and keyed by exact name, so lookups here are case-sensitive.
        // Collectors.toMap throws IllegalStateException when two descriptions share a field name.
        Map<String,RichFieldDescription> mapping = richFieldDescriptions.stream()
                .collect(Collectors.toMap(RichFieldDescription::getFieldName, i -> i));
        // Requested fields fail fast: the first name without a description aborts the whole
        // conversion.
        List<RichFieldDescription> requestedFields = ro.getRequestedFields().stream().map(fieldName -> {
            final RichFieldDescription richField = mapping.get(fieldName);
            if (richField == null) {
                throw new RuntimeException("No rich description for field " + fieldName);
            }
            return richField;
        }).collect(Collectors.toList());
        // Unlike requested fields, filter field names are not checked here, and an unmatched name
        // is passed on as a null rich field.
        List<ProcessedItemFilter> processedItemFilters = ro.getFilters().stream()
                .map(itemFilter -> new ProcessedItemFilter(itemFilter, mapping.get(itemFilter.getFieldName())))
                .collect(Collectors.toList());
        // Any order other than ASC maps to DESC, and absent sorting becomes null in the result.
        ProcessedSorting sorting = ro.getSorting().map(s ->
                new ProcessedSorting(
                        mapping.get(s.getSortBy()),
                        s.getSortOrder() == Sorting.Order.ASC ? SortOrder.ASC : SortOrder.DESC
                ))
                .orElse(null);
        return new ProcessedDataRequestOptions(
                requestedFields,
                processedItemFilters,
                ro.getFilterExpression(),
                sorting
        );
    }

    /**
     * Reads the column and type from the resolved field, and the operation and JSON value from the
     * user's filter.
     */
    public Condition fromProcessedItemFilter(ProcessedItemFilter processedItemFilter) {
        final Field<?> tableField = processedItemFilter.getRealField().getTableField();
        final FieldType fieldType = processedItemFilter.getRealField().getFieldType();
        final Operation operation = processedItemFilter.getItemFilter().getOperation();
        final JsonNode value = processedItemFilter.getItemFilter().getValue();
        return filterHelper.createCondition(
                tableField,
                fieldType,
                operation,
                value
        );
    }

    public Condition fromFilterExpression(FilterExpression filterExpression) {
        return filterExpression.accept(filterExpressionProcessor);
    }

}
