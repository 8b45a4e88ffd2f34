// Stand-in for the maker's broker client and the broker itself, which no registry serves: an in-memory
// broker in this process that really delivers messages, with only the members this project calls.
package com.dralevel.common.broker.client;

import com.dralevel.common.broker.client.core.sender.OutputMessageStream;
import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.core.uni.UnifiedMessageHandler;
import com.dralevel.common.broker.client.dto.RequestMessage;
import com.dralevel.common.broker.client.dto.ResponseMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Delivers each message synchronously, in the publishing thread.
 */
public class MessageBrokerConnection {

    private final List<UnifiedHandler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, List<Consumer<ResponseMessage>>> listeners = new ConcurrentHashMap<>();
    private final Set<OutputMessageStream<ResponseMessage>> openStreams = ConcurrentHashMap.newKeySet();

    public void subscribe(UnifiedMessageHandler messageHandler) {
        handlers.add(messageHandler.getHandler());
    }

    /**
     * Hands the request to every subscribed handler that accepts it, and tells whether any did.
     */
    public boolean publish(RequestMessage message) {
        MessageBrokerSender sender = new MessageBrokerSender(this);
        boolean handled = false;
        for (UnifiedHandler handler : handlers) {
            handled |= handler.handle(sender, message);
        }
        return handled;
    }

    public void listen(String routingKey, Consumer<ResponseMessage> listener) {
        listeners.computeIfAbsent(routingKey, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * The streams opened on this connection and not closed yet.
     */
    public List<OutputMessageStream<ResponseMessage>> openStreams() {
        return List.copyOf(openStreams);
    }

    OutputMessageStream<ResponseMessage> openStream() {
        OutputMessageStream<ResponseMessage> stream = new OutputMessageStream<>() {
            @Override
            public void write(ResponseMessage message) {
                if (!openStreams.contains(this)) {
                    throw new IllegalStateException("The stream is closed");
                }
                listeners.getOrDefault(message.getRoutingKey(), List.of()).forEach(listener -> listener.accept(message));
            }

            @Override
            public void close() {
                openStreams.remove(this);
            }
        };
        openStreams.add(stream);
        return stream;
    }
}
