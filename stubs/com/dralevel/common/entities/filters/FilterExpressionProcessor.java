// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities.filters;

public interface FilterExpressionProcessor<T> {
    T process(ProcessedFilterExpression processedFilterExpression);

    T process(AndFilterExpression andFilterExpression);

    T process(OrFilterExpression orFilterExpression);

    T process(NotFilterExpression notFilterExpression);

    T process(EmptyFilterExpression emptyFilterExpression);
}
