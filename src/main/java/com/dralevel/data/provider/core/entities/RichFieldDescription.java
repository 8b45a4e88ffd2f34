/*
 * Wraps a field description with its jOOQ table field, exposing the description's type and name
 * directly and giving a readable toString.
 */
package com.dralevel.data.provider.core.entities;

import com.dralevel.common.entities.FieldDescription;
import com.dralevel.common.enums.FieldType;

import lombok.Getter;

import org.jooq.Field;

@Getter
public class RichFieldDescription {

    private final FieldDescription fieldDescription;

    private final Field<?> tableField;

    /**
     * Delegates to the description, so a null description throws NullPointerException here.
     */
    public FieldType getFieldType() {
        return fieldDescription.getType();
    }

    public String getFieldName() {
        return fieldDescription.getName();
    }

    @Override
    public String toString() {
        // Calls tableField.toString explicitly, so a null table field throws here instead of
        // printing null.
        return String.format("RichFieldDescription [name=%s, type=%s, tableField=%s]",
                fieldDescription.getName(),
                fieldDescription.getType(),
                tableField.toString()
        );
    }

    public RichFieldDescription(FieldDescription fieldDescription, Field<?> tableField) {
        this.fieldDescription = fieldDescription;
        this.tableField = tableField;
    }
}
