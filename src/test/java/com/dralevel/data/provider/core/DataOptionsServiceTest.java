/*
 * Checks that DataOptionsService resolves requested field names only against the rich descriptions
 * it was built with, here just ID.
 */
package com.dralevel.data.provider.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dralevel.common.entities.DataRequestOptions;
import com.dralevel.common.entities.FieldDescription;
import com.dralevel.common.enums.FieldType;
import com.dralevel.data.provider.core.entities.RichFieldDescription;
import com.dralevel.data.provider.example.ItemsDataProvider;

import java.util.List;

import org.junit.jupiter.api.Test;

class DataOptionsServiceTest {

    private final RichFieldDescription id =
            new RichFieldDescription(new FieldDescription("ID", FieldType.INTEGER), ItemsDataProvider.ID);
    private final DataOptionsService dataOptionsService = new DataOptionsService(List.of(id));

    private static DataRequestOptions requesting(String... fields) {
        DataRequestOptions options = new DataRequestOptions();
        options.setRequestedFields(List.of(fields));
        return options;
    }

    @Test
    void requestedFieldsNeedARichDescriptionOfTheExactName() {
        // On success the table fields are the matching rich descriptions.
        assertEquals(List.of(id), dataOptionsService.process(requesting("ID")).getTableFields());
        // Matching is case-sensitive, so id fails although ID is described. One unknown name fails
        // the whole list even when ID is also in it.
        assertThrows(RuntimeException.class, () -> dataOptionsService.process(requesting("id")));
        assertThrows(RuntimeException.class, () -> dataOptionsService.process(requesting("ID", "COLOUR")));
    }
}
