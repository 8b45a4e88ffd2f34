/*
 * Translates a filter expression tree into a jOOQ Condition. Leaves are matched to rich field
 * descriptions by name, ignoring case. A leaf's value is either a reference to another field or a
 * constant, and each case goes to its own FilterHelper overload. And and or nodes fold their
 * children, not negates its child, and empty nodes and unresolvable leaves become TRUE so they
 * place no restriction.
 */
package com.dralevel.data.provider.core;

import com.dralevel.common.entities.filters.AndFilterExpression;
import com.dralevel.common.entities.filters.EmptyFilterExpression;
import com.dralevel.common.entities.filters.FilterExpressionProcessor;
import com.dralevel.common.entities.filters.NotFilterExpression;
import com.dralevel.common.entities.filters.OrFilterExpression;
import com.dralevel.common.entities.filters.ProcessedFilterExpression;
import com.dralevel.common.enums.Operation;
import com.dralevel.data.provider.core.entities.RichFieldDescription;

import java.util.List;
import java.util.Optional;

import org.jooq.Condition;
import org.jooq.impl.DSL;

public class FilterExpressionProcessorImpl implements FilterExpressionProcessor<Condition> {

    /**
     * Null checks need no field type, so they are the only operations allowed on a field that has
     * no description.
     */
    private static final List<Operation> NO_TYPE_UNKNOWN_FIELD_ALLOWED =
            List.of(Operation.IS_NULL, Operation.IS_NOT_NULL);

    private final FilterHelper filterHelper;
    private final List<RichFieldDescription> richFieldDescriptions;

    public FilterExpressionProcessorImpl(List<RichFieldDescription> richFieldDescriptions) {
        this.richFieldDescriptions = richFieldDescriptions;
        this.filterHelper = new FilterHelper();
    }

    @Override
    public Condition process(ProcessedFilterExpression pfe) {
        return richFieldDescriptions.stream()
                .filter(rfd -> rfd.getFieldName().equalsIgnoreCase(pfe.getName()))
                .findFirst()
                .flatMap(rfd -> pfe.getValue().fold(ref -> richFieldDescriptions.stream()
                                .filter(rf -> rf.getFieldName().equalsIgnoreCase(ref))
                                .findFirst()
                                .map(RichFieldDescription::getTableField)
                                .map(refField -> filterHelper.createCondition(
                                        rfd.getTableField(),
                                        pfe.getOperation(),
                                        refField
                                )),
                        constant -> Optional.of(filterHelper.createCondition(
                                rfd.getTableField(),
                                rfd.getFieldType(),
                                pfe.getOperation(),
                                constant
                        ))
                ))
                // unknown fields are allowed only for null checks, which need no field type
                .or(() -> Optional.of(pfe)
                        .filter(fe -> NO_TYPE_UNKNOWN_FIELD_ALLOWED.contains(fe.getOperation()))
                        .flatMap(fe -> pfe.getValue()
                                .fold(ref -> Optional.empty(),
                                        constant -> Optional.of(filterHelper.createCondition(
                                                DSL.field(DSL.name(fe.getName().split("\\."))),
                                                null,
                                                fe.getOperation(),
                                                constant
                                        ))
                                )
                        )
                )
                .orElse(DSL.trueCondition());
    }

    @Override
    public Condition process(AndFilterExpression filterExpression) {
        // Folds left, so [a, b, c] becomes (a and b) and c; an empty list gives TRUE.
        return filterExpression.getExpressionList().stream()
                .map(fe -> fe.accept(this))
                .reduce(Condition::and)
                .orElse(DSL.trueCondition());
    }

    @Override
    public Condition process(OrFilterExpression filterExpression) {
        // An empty or list also gives TRUE, not FALSE, so it places no restriction.
        return filterExpression.getExpressionList().stream()
                .map(fe -> fe.accept(this))
                .reduce(Condition::or)
                .orElse(DSL.trueCondition());
    }

    @Override
    public Condition process(NotFilterExpression filterExpression) {
        // An unresolvable leaf becomes TRUE, so negating it yields a condition that excludes every
        // row.
        return DSL.not(filterExpression.getFilterExpression().accept(this));
    }

    @Override
    public Condition process(EmptyFilterExpression emptyFilterExpression) {
        return DSL.trueCondition();
    }

}
