// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities.filters;

import com.dralevel.common.enums.Operation;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.vavr.control.Either;
import lombok.Value;

/**
 * A leaf: compares the named field with a constant (right) or with another field named by
 * "reference" (left).
 */
@Value
public class ProcessedFilterExpression implements FilterExpression {
    String name;
    Operation operation;
    Either<String, JsonNode> value;

    @JsonCreator
    public static ProcessedFilterExpression of(
            @JsonProperty("name") String name,
            @JsonProperty("operation") Operation operation,
            @JsonProperty("value") JsonNode value,
            @JsonProperty("reference") String reference) {
        return new ProcessedFilterExpression(
                name, operation, reference != null ? Either.left(reference) : Either.right(value));
    }

    @Override
    public <T> T accept(FilterExpressionProcessor<T> processor) {
        return processor.process(this);
    }
}
