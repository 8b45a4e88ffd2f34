// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities;

/**
 * A link from an entity to another; this project only hands it through.
 */
public class EntityReference {
}
