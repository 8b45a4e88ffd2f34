// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities.filters;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NotFilterExpression implements FilterExpression {
    private FilterExpression filterExpression;

    @Override
    public <T> T accept(FilterExpressionProcessor<T> processor) {
        return processor.process(this);
    }
}
