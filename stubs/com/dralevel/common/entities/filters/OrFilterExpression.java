// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities.filters;

import java.util.List;

import lombok.Data;

@Data
public class OrFilterExpression implements FilterExpression {
    private List<FilterExpression> expressionList = List.of();

    @Override
    public <T> T accept(FilterExpressionProcessor<T> processor) {
        return processor.process(this);
    }
}
