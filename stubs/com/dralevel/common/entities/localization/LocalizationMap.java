// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities.localization;

import java.util.Map;

import lombok.Value;

/**
 * Texts by language key.
 */
@Value
public class LocalizationMap {
    Map<String, String> texts;
}
