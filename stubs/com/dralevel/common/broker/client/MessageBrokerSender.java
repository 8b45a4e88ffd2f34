// Stand-in for the maker's broker client and the broker itself, which no registry serves: an in-memory
// broker in this process that really delivers messages, with only the members this project calls.
package com.dralevel.common.broker.client;

import com.dralevel.common.broker.client.core.sender.SendOperation;
import com.dralevel.common.broker.client.dto.ResponseMessage;

public class MessageBrokerSender {

    private final MessageBrokerConnection connection;

    public MessageBrokerSender(MessageBrokerConnection connection) {
        this.connection = connection;
    }

    /**
     * Opens a stream on the connection and runs the operation on it; the operation closes it.
     */
    public void invoke(SendOperation<ResponseMessage> operation) {
        operation.send(connection.openStream());
    }
}
