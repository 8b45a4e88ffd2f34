package com.dralevel.data.provider.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.dralevel.common.enums.FieldType;
import com.dralevel.common.enums.Operation;
import com.dralevel.data.provider.core.exceptions.DataProviderRuntimeException;
import com.dralevel.data.provider.core.exceptions.InvalidFilterException;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.impl.DSL;

/**
 * Builds jOOQ conditions from a field type, an operation and a JSON value. Dates and datetimes are
 * parsed from several text formats. Operation and type pairs without their own branch fall through
 * to an IS NULL condition.
 */
public class FilterHelper {
    /**
     *  Creates a condition for filtering a table field based on the specified field type and operation represented by the filter.
     *  Converts the JSON value to the appropriate type based on the field type and operation.
     *
     *  @param tableField The target table field to create a condition for.
     *  @param fieldType The type of the field.
     *  @param operation The type of the operation used for filtering.
     *  @param value The JSON node representing the value to compare with the field.
     *  @return The generated condition based on the field type and operation as a JOOQ Condition.
     */
    public Condition createCondition(Field tableField, FieldType fieldType, Operation operation, JsonNode value) {
        // Only IS_NULL and IS_NOT_NULL may come without a field type, since they never read the
        // type or the value. A null operation throws here, because List.of rejects null in
        // contains.
        if (fieldType == null && !List.of(Operation.IS_NOT_NULL, Operation.IS_NULL).contains(operation)) {
            throw new DataProviderRuntimeException("Field type is required for operation " + operation);
        }

        switch (operation) {
            case EQ:
                // A field type with no case here leaves the inner switch and reaches the IS NULL
                // fallback at the end.
                switch (fieldType) {
                    case BOOLEAN -> {
                        var boolValue = Boolean.parseBoolean(value.asText());
                        // For false, rows where the column is NULL also match, so NULL counts as
                        // false. For true, noCondition adds nothing and only "1" matches.
                        var additionalCondition = boolValue ? DSL.noCondition(): tableField.isNull();
                        // Booleans are compared as the stored text "1" or "0", not as a boolean
                        // column.
                        var condition = tableField.eq(boolValue ? "1" : "0");
                        return additionalCondition.or(condition);
                    }
                    case STRING -> {
                        return tableField.eq(value.asText());
                    }
                    // Equality and IN compare integers as text without casting the column. Only
                    // the ordering operations cast to Integer or Long.
                    case INTEGER, LONG -> {
                        return tableField.eq(value.asText());
                    }
                    case DATETIME -> {
                        return tableField.cast(Timestamp.class).eq(getDateTime(value));
                    }
                    case DATE -> {
                        return tableField.cast(Date.class).eq(getDate(value));
                    }
                    case FLOAT -> {
                        // asDouble gives 0.0 for text that is not a number, so bad input compares
                        // against zero rather than failing.
                        return tableField.cast(Double.class).eq(value.asDouble());
                    }
                }
                break;
            case NEQ:
                switch (fieldType) {
                    case BOOLEAN -> {
                        var boolValue = Boolean.parseBoolean(value.asText());
                        // NULL counts as false here too, so NEQ true matches it and NEQ false does not.
                        var additionalCondition = boolValue ? tableField.isNull() : DSL.noCondition();
                        var condition = tableField.ne(boolValue ? "1" : "0");
                        return additionalCondition.or(condition);
                    }
                    case STRING -> {
                        return tableField.ne(value.asText());
                    }
                    case INTEGER, LONG -> {
                        return tableField.ne(value.asText());
                    }
                    case DATETIME -> {
                        return tableField.cast(Timestamp.class).ne(getDateTime(value));
                    }
                    case DATE -> {
                        return tableField.cast(Date.class).ne(getDate(value));
                    }
                    case FLOAT -> {
                        return tableField.cast(Double.class).ne(value.asDouble());
                    }
                }
                break;
            case GT:
                switch (fieldType) {
                    case BOOLEAN -> {
                        // For ordering, the column is cast to Long and compared with 1 or 0. For
                        // example, GT false matches every row holding 1.
                        return tableField.cast(Long.class).gt(Boolean.parseBoolean(value.asText()) ? 1L : 0L);
                    }
                    case STRING -> {
                        return tableField.gt(value.asText());
                    }
                    case INTEGER -> {
                        // asInt gives 0 for non-numeric text. The column is cast so the comparison
                        // is numeric: "10" > "9" holds here but not as text.
                        return tableField.cast(Integer.class).gt(value.asInt());
                    }
                    case DATETIME -> {
                        return tableField.cast(Timestamp.class).gt(getDateTime(value));
                    }
                    case DATE -> {
                        return tableField.cast(Date.class).gt(getDate(value));
                    }
                    case LONG -> {
                        return tableField.cast(Long.class).gt(value.asLong());
                    }
                    case FLOAT -> {
                        return tableField.cast(Double.class).gt(value.asDouble());
                    }
                }
                break;
            case LT:
                switch (fieldType) {
                    case BOOLEAN -> {
                        return tableField.cast(Long.class).lt(Boolean.parseBoolean(value.asText()) ? 1L : 0L);
                    }
                    case STRING -> {
                        return tableField.lt(value.asText());
                    }
                    case INTEGER -> {
                        return tableField.cast(Integer.class).lt(value.asInt());
                    }
                    case DATETIME -> {
                        return tableField.cast(Timestamp.class).lt(getDateTime(value));
                    }
                    case DATE -> {
                        return tableField.cast(Date.class).lt(getDate(value));
                    }
                    case LONG -> {
                        return tableField.cast(Long.class).lt(value.asLong());
                    }
                    case FLOAT -> {
                        return tableField.cast(Double.class).lt(value.asDouble());
                    }
                }
                break;
            case GTE:
                switch (fieldType) {
                    case BOOLEAN -> {
                        return tableField.cast(Long.class).ge(Boolean.parseBoolean(value.asText()) ? 1L : 0L);
                    }
                    case STRING -> {
                        return tableField.ge(value.asText());
                    }
                    case INTEGER -> {
                        return tableField.cast(Integer.class).ge(value.asInt());
                    }
                    case DATETIME -> {
                        return tableField.cast(Timestamp.class).ge(getDateTime(value));
                    }
                    case DATE -> {
                        return tableField.cast(Date.class).ge(getDate(value));
                    }
                    case LONG -> {
                        return tableField.cast(Long.class).ge(value.asLong());
                    }
                    case FLOAT -> {
                        return tableField.cast(Double.class).ge(value.asDouble());
                    }
                }
                break;
            case LTE:
                switch (fieldType) {
                    case BOOLEAN -> {
                        return tableField.cast(Long.class).le(Boolean.parseBoolean(value.asText()) ? 1L : 0L);
                    }
                    case STRING -> {
                        return tableField.le(value.asText());
                    }
                    case INTEGER -> {
                        return tableField.cast(Integer.class).le(value.asInt());
                    }
                    case DATETIME -> {
                        return tableField.cast(Timestamp.class).le(getDateTime(value));
                    }
                    case DATE -> {
                        return tableField.cast(Date.class).le(getDate(value));
                    }
                    case LONG -> {
                        return tableField.cast(Long.class).le(value.asLong());
                    }
                    case FLOAT -> {
                        return tableField.cast(Double.class).le(value.asDouble());
                    }
                }
                break;
            case IN:
                switch (fieldType) {
                    case STRING -> {
                        // value is expected to be a JSON array. Any other node yields no elements,
                        // so the IN list is empty.
                        return tableField.in(mapToList(value.elements(), JsonNode::asText));
                    }
                    case INTEGER, LONG -> {
                        return tableField.in(mapToList(value.elements(), JsonNode::asText));
                    }
                    case DATETIME -> {
                        return tableField.cast(Timestamp.class).in(mapToList(value.elements(), this::getDateTime));
                    }
                    case DATE -> {
                        return tableField.cast(Date.class).in(mapToList(value.elements(), this::getDate));
                    }
                    case FLOAT -> {
                        return tableField.cast(Double.class).in(mapToList(value.elements(), JsonNode::asDouble));
                    }
                    case BOOLEAN -> {
                        return tableField.in(mapToList(
                                value.elements(),
                                jsonNode -> Boolean.parseBoolean(jsonNode.asText()) ? "1" : "0")
                        );
                    }
                }
                break;
            case IS_NULL:
                return tableField.isNull();
            case IS_NOT_NULL:
                return tableField.isNotNull();
            case STARTS_WITH:
                // The text goes into the LIKE pattern unescaped, so % and _ in the value act as
                // wildcards.
                return tableField.like(value.asText() + "%");
            case CONTAINS:
                return tableField.like("%" + value.asText() + "%");
        }
        // Reached by every operation and type pair not returned above.
        return tableField.isNull();
    }

    /**
     * Creates a condition for filtering a table field of generic type [T] based on a comparison operation and a reference field of a potentially different type [!T].
     * The referenced field is cast to the type of the base field to ensure proper comparison.
     *
     * @param tableField The base table field for the condition, maintaining its original type.
     * @param operation The operation used for the condition.
     * @param fieldReference The reference field of a potentially different type than the base field.
     * @return The generated condition as a JOOQ Condition based on the field type and operation.
     * @param <T> The type of the base field.
     * @throws RuntimeException If the type of the referenced field cannot be casted to the type of the base field.
     */
    public<T> Condition createCondition(Field<T> tableField, Operation operation, Field<?> fieldReference) {
        // The referenced field is cast to the base field's Java type, so both sides of the
        // comparison share T.
        Class<T> baseFieldType = tableField.getType();
        Field<T> castedReferenceField = fieldReference.cast(baseFieldType);

        // The reference type must equal the base type or be a supertype of it. An Object reference
        // passes for a String base; an Integer reference fails for a Long base.
        if (!fieldReference.getType().isAssignableFrom(baseFieldType)) {
            throw new RuntimeException("Type of the referenced field cannot be casted to type of the base field");
        }

        BiFunction<Field<T>, Field<T>, Condition> func;
        switch (operation) {
            case EQ:
                func = Field::eq;
                break;
            case NEQ:
                func = Field::ne;
                break;
            case GT:
                func = Field::gt;
                break;
            case LT:
                func = Field::lt;
                break;
            case GTE:
                func = Field::ge;
                break;
            case LTE:
                func = Field::le;
                break;
            case IN:
                // IN against a single field, not a list of values.
                func = (baseField, referencedField) -> baseField.in(referencedField);
                break;
            case IS_NULL:
                // The null checks ignore the referenced field, but it has still passed the type
                // check above.
                func = (baseField, referencedField) -> baseField.isNull();
                break;
            case IS_NOT_NULL:
                func = (baseField, referencedField) -> baseField.isNotNull();
                break;
            // STARTS_WITH, CONTAINS and any other operation have no field-to-field form.
            default:
                throw new RuntimeException("non exhaustive match");
        }

        return func.apply(tableField, castedReferenceField);
    }

    /**
     *  @param value A JSON node presenting the date to parse.
     *  @return A date parsed from {@link JsonNode}.
     *  @throws DataProviderRuntimeException If none of the specified date formats are matched.
     */
    public Date getDate(JsonNode value) {
        // Tried in order, and the first parser that succeeds wins. ISO "2021-12-25" comes first,
        // then "25.12.2021", then an ISO datetime with offset.
        List<Function<String, LocalDate>> parsers = Arrays.asList(
                LocalDate::parse,
                v -> LocalDate.parse(v, DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                v -> LocalDate.ofInstant(Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(v)), ZoneId.systemDefault())
        );

        // The stream is lazy and findFirst stops at the first match, so later parsers never run
        // once one succeeds.
        return parsers.stream()
                .map(f -> {
                    try {
                        return f.apply(value.asText());
                    } catch (Exception e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .findFirst()
                .map(Date::valueOf)
                .orElseThrow(
                        () -> new DataProviderRuntimeException("Provided date can't be parsed",
                                new InvalidFilterException("Unsupported date value: " + value.asText())
                        )
                );
    }

    /**
     * @param value A JSON node presenting the datetime to parse.
     * @return A datetime parsed from {@link JsonNode}.
     * @throws DataProviderRuntimeException If none of the specified datetime formats are matched.
     */
    public Timestamp getDateTime(JsonNode value) {
        // Only the first format carries its own offset. The other two are read as local time in
        // the JVM default zone, so the same text maps to different instants on servers in
        // different zones.
        List<Function<String, Instant>> parsers = Arrays.asList(
                //Example: 2021-12-25T19:30:00.000+03:00
                v -> Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(v)),
                //Example: 2021-12-25 19:30:00
                v -> Instant.from(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault()).parse(v)),
                //Example: 25.12.2021 19:30:00
                v -> Instant.from(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.systemDefault()).parse(v))
        );

        // Same first-match-wins scheme as getDate: failures are swallowed, and the error is thrown
        // only when no format matches.
        return parsers.stream()
                .map(f -> {
                    try {
                        return f.apply(value.asText());
                    } catch (Exception e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .findFirst()
                .map(Timestamp::from)
                .orElseThrow(
                        () -> new DataProviderRuntimeException("Provided datetime can't be pared",
                                new InvalidFilterException("Unsupported datetime value: " + value.asText()))
                );
    }

    /**
     *  Maps values from the given {@link Iterator} to objects of type [X] using the provided mapping function and returns a list of mapped objects.
     *  Used to create condition IN with values from JSON
     *
     *  @param iterator The iterator of type [T] containing values to be mapped.
     *  @param mapping The mapping function to transform values of type [T] to objects of type [X].
     *  @return A list containing the mapped objects of type [X].
     *  @param <T> The type of values in the iterator.
     *  @param <X> The type of objects to be mapped and returned in the list.
     */
    public <T, X> List<X> mapToList(Iterator<T> iterator, Function<T, X> mapping) {
        // This Iterable hands out the same iterator each time, so it can be streamed once. The
        // caller's iterator is fully consumed.
        Iterable<T> iter = () -> iterator;
        return StreamSupport.stream(iter.spliterator(), false)
                .map(mapping)
                .collect(Collectors.toList());
    }
}
