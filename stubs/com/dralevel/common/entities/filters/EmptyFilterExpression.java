// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities.filters;

import lombok.ToString;

@ToString
public class EmptyFilterExpression implements FilterExpression {

    @Override
    public <T> T accept(FilterExpressionProcessor<T> processor) {
        return processor.process(this);
    }
}
