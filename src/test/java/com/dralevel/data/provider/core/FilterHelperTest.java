/*
 * Exercises FilterHelper's condition building and date parsing directly on the ITEMS field
 * constants. Results are compared as jOOQ conditions by equality, without running SQL.
 */
package com.dralevel.data.provider.core;

import static com.dralevel.data.provider.example.ItemsDataProvider.ID;
import static com.dralevel.data.provider.example.ItemsDataProvider.NAME;
import static com.dralevel.data.provider.example.ItemsDataProvider.NOTE;
import static com.dralevel.data.provider.example.ItemsDataProvider.QUANTITY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dralevel.common.enums.Operation;
import com.dralevel.data.provider.core.exceptions.DataProviderRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;

import org.jooq.Field;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.Test;

class FilterHelperTest {

    private final FilterHelper filterHelper = new FilterHelper();

    private static JsonNode text(String value) {
        return new TextNode(value);
    }

    @Test
    void fieldTypeIsRequiredExceptForNullChecks() {
        // A value comparison needs a field type to read the JSON value. Null checks take no value,
        // so they work without one.
        assertThrows(DataProviderRuntimeException.class,
                () -> filterHelper.createCondition(NAME, null, Operation.EQ, text("apple")));
        assertEquals(NOTE.isNull(), filterHelper.createCondition(NOTE, null, Operation.IS_NULL, null));
        assertEquals(NOTE.isNotNull(), filterHelper.createCondition(NOTE, null, Operation.IS_NOT_NULL, null));
    }

    @Test
    void fieldToFieldRefusesUncastableReferencesAndPatternOperations() {
        // QUANTITY is Long and ID is Integer: a typed reference of another type is refused, not
        // cast.
        assertThrows(RuntimeException.class, () -> filterHelper.createCondition(QUANTITY, Operation.EQ, ID));
        // Pattern operations are refused between two fields, even when both are strings.
        assertThrows(RuntimeException.class, () -> filterHelper.createCondition(NAME, Operation.STARTS_WITH, NOTE));
        assertThrows(RuntimeException.class, () -> filterHelper.createCondition(NAME, Operation.CONTAINS, NOTE));
        // A field with no declared type is cast to the left-hand field's type, here String.
        Field<Object> untyped = DSL.field(DSL.name("NOTE"));
        assertEquals(NAME.eq(untyped.cast(String.class)), filterHelper.createCondition(NAME, Operation.EQ, untyped));
    }

    @Test
    void readsEveryListedDateAndDatetimeFormat() {
        // A date can be an ISO date, day.month.year, or a full ISO date-time with offset, which
        // yields the same day. Slashes are refused.
        Date date = Date.valueOf("2021-12-25");
        assertEquals(date, filterHelper.getDate(text("2021-12-25")));
        assertEquals(date, filterHelper.getDate(text("25.12.2021")));
        assertEquals(date, filterHelper.getDate(text("2021-12-25T12:00:00.000+00:00")));
        assertThrows(DataProviderRuntimeException.class, () -> filterHelper.getDate(text("25/12/2021")));

        Timestamp local = Timestamp.valueOf("2021-12-25 19:30:00");
        // An offset date-time is an exact instant, so 19:30 at +03:00 is 16:30 UTC. The two local
        // forms equal Timestamp.valueOf and so are read in the JVM's default zone.
        assertEquals(Timestamp.from(Instant.parse("2021-12-25T16:30:00Z")),
                filterHelper.getDateTime(text("2021-12-25T19:30:00.000+03:00")));
        assertEquals(local, filterHelper.getDateTime(text("2021-12-25 19:30:00")));
        assertEquals(local, filterHelper.getDateTime(text("25.12.2021 19:30:00")));
        // A date with no time is refused as a date-time.
        assertThrows(DataProviderRuntimeException.class, () -> filterHelper.getDateTime(text("2021-12-25")));
    }
}
