/*
 * Checks that provider lookup ignores case, picks the earlier of two providers with the same name,
 * and gives an empty Optional for unknown names.
 */
package com.dralevel.data.provider.core;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevel.data.provider.api.DataProvider;
import com.dralevel.data.provider.example.ItemsDataProvider;

import java.util.List;

import org.junit.jupiter.api.Test;

class DataProviderManagerTest {

    @Test
    void matchesIgnoringCaseAndTheFirstRegisteredWins() {
        // Lookup touches no database, so a null DataSource is enough.
        DataProvider first = new ItemsDataProvider(null, List.of());
        DataProvider second = new ItemsDataProvider(null, List.of());
        DataProviderManager manager = new DataProviderManager(List.of(first, second));
        assertSame(first, manager.getProvider("iTeMs").orElseThrow());
        assertTrue(manager.getProvider("orders").isEmpty());
    }
}
