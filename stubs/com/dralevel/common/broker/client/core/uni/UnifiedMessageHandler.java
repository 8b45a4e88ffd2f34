// Stand-in for the maker's broker client and the broker itself, which no registry serves: an in-memory
// broker in this process that really delivers messages, with only the members this project calls.
package com.dralevel.common.broker.client.core.uni;

public interface UnifiedMessageHandler {
    UnifiedHandler getHandler();
}
