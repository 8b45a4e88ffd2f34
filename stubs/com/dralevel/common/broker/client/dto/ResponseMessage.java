// Stand-in for the maker's broker client and the broker itself, which no registry serves: an in-memory
// broker in this process that really delivers messages, with only the members this project calls.
package com.dralevel.common.broker.client.dto;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ResponseMessage {
    String routingKey;
    String type;
    JsonNode body;
}
