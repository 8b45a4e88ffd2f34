package com.dralevel.data.provider.example;

import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.dto.RequestMessage;
import com.dralevel.common.json.mapper.JsonHelper;
import com.dralevel.data.provider.DataProviderService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The host's part: a service with one provider on a broker connection, one request published, and
 * each reply printed. Arguments: the message type and the path of the request body JSON.
 */
public class ItemsExample {

    private static final String RESPONSE_TOPIC = "items.replies";

    public static void main(String[] args) throws IOException {
        MessageBrokerConnection connection = new MessageBrokerConnection();
        DataProviderService service = new DataProviderService(
                List.of(new ItemsDataProvider(ItemsDataProvider.createDatabase(), List.of())));
        connection.subscribe(service);
        connection.listen(RESPONSE_TOPIC, reply -> System.out.println(reply.getType() + " " + reply.getBody()));
        boolean handled = connection.publish(new RequestMessage(
                args[0], RESPONSE_TOPIC, JsonHelper.MAPPER.readTree(Files.readString(Path.of(args[1])))));
        System.out.println("handled: " + handled + ", reply stream closed: " + connection.openStreams().isEmpty());
    }
}
