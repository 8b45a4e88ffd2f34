// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities.localization;

import java.util.Map;
import java.util.Optional;

public final class LocalizationMapUtils {

    private LocalizationMapUtils() {
    }

    public static Optional<LocalizationMap> makeLocalizationMap(Map<String, String> localization) {
        return Optional.ofNullable(localization)
                .filter(texts -> !texts.isEmpty())
                .map(texts -> new LocalizationMap(Map.copyOf(texts)));
    }
}
