package com.dralevel.data.provider.core.entities;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jooq.SortOrder;

/**
 * Pairs the RichFieldDescription to sort by with the jOOQ sort order.
 */
@AllArgsConstructor
@Getter
public class ProcessedSorting {
    private final RichFieldDescription sortBy;
    private final SortOrder sortOrder;
}
