// Stand-in for the maker's broker client and the broker itself, which no registry serves: an in-memory
// broker in this process that really delivers messages, with only the members this project calls.
package com.dralevel.common.broker.client.dto;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Value;

@Value
public class RequestMessage {
    String type;
    String responseTopic;
    JsonNode body;
}
