// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities.filters;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A node of a filter expression tree; in JSON its "type" property names the kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = AndFilterExpression.class, name = "and"),
        @JsonSubTypes.Type(value = OrFilterExpression.class, name = "or"),
        @JsonSubTypes.Type(value = NotFilterExpression.class, name = "not"),
        @JsonSubTypes.Type(value = EmptyFilterExpression.class, name = "empty"),
        @JsonSubTypes.Type(value = ProcessedFilterExpression.class, name = "leaf")
})
public interface FilterExpression {
    <T> T accept(FilterExpressionProcessor<T> processor);
}
