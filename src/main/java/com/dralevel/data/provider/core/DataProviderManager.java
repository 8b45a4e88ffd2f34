/*
 * Holds the registered providers in an unmodifiable view and finds one by name, ignoring case.
 */
package com.dralevel.data.provider.core;

import com.dralevel.data.provider.api.DataProvider;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProviderManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataProviderManager.class);

    private final List<DataProvider> dataProviders;

    public DataProviderManager(List<DataProvider> dataProviders) {
        this.dataProviders = Collections.unmodifiableList(dataProviders);
        LOGGER.debug("Registered {} data providers", this.dataProviders.size());
    }

    /**
     * When several providers share a name, the first in list order wins; a null entityName never
     * matches, because equalsIgnoreCase returns false for null.
     */
    public Optional<DataProvider> getProvider(String entityName) {
        return dataProviders.stream().filter(dataProvider -> dataProvider.getName().equalsIgnoreCase(entityName))
                .findFirst();
    }

}
