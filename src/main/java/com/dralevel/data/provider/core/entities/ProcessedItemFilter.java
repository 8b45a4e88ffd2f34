/*
 * Pairs an item filter with its resolved field; Lombok adds the two-argument constructor and
 * getters.
 */
package com.dralevel.data.provider.core.entities;

import com.dralevel.common.entities.filters.ItemFilter;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ProcessedItemFilter {
    private final ItemFilter itemFilter;
    private final RichFieldDescription realField;
}
