// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities;

import com.dralevel.common.entities.localization.LocalizationMap;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class EntityDiscoveryInfo {
    String name;
    String description;
    List<FieldDescription> fields;
    LocalizationMap localization;
    List<EntityReference> references;

    public static EntityDiscoveryInfoBuilder builder(String name) {
        return new EntityDiscoveryInfoBuilder().name(name);
    }
}
