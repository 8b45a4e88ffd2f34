/*
 * Contract for a named data source: its discovery info lists its fields, getDataHead answers head
 * requests, and getData pushes result chunks to a consumer.
 */
package com.dralevel.data.provider.api;

import com.dralevel.common.entities.DataChunk;
import com.dralevel.common.entities.DataHead;
import com.dralevel.common.entities.DataRequestOptions;
import com.dralevel.common.entities.EntityDiscoveryInfo;

import java.util.function.Consumer;

public interface DataProvider {
    String getName();

    EntityDiscoveryInfo getDiscoveryInfo();

    DataHead getDataHead(DataRequestOptions options);

    void getData(DataRequestOptions options, Consumer<DataChunk> dataConsumer);
}
