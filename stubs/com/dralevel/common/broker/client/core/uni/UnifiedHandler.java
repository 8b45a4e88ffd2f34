// Stand-in for the maker's broker client and the broker itself, which no registry serves: an in-memory
// broker in this process that really delivers messages, with only the members this project calls.
package com.dralevel.common.broker.client.core.uni;

import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.dto.RequestMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * The request handlers of one subscriber, each for a message class and the message types it accepts.
 */
public final class UnifiedHandler {

    private final List<Registration<?>> registrations;

    private UnifiedHandler(List<Registration<?>> registrations) {
        this.registrations = List.copyOf(registrations);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Runs each handler that takes the message, and tells whether any did.
     */
    public boolean handle(MessageBrokerSender sender, RequestMessage message) {
        boolean handled = false;
        for (Registration<?> registration : registrations) {
            handled |= registration.handle(sender, message);
        }
        return handled;
    }

    private record Registration<M extends RequestMessage>(
            Class<M> messageClass, BiConsumer<MessageBrokerSender, M> handler, Predicate<String> acceptsType) {

        boolean handle(MessageBrokerSender sender, RequestMessage message) {
            if (!messageClass.isInstance(message) || !acceptsType.test(message.getType())) {
                return false;
            }
            handler.accept(sender, messageClass.cast(message));
            return true;
        }
    }

    public static final class Builder {
        private final List<Registration<?>> registrations = new ArrayList<>();

        public <M extends RequestMessage> Builder addRequestHandler(
                Class<M> messageClass, BiConsumer<MessageBrokerSender, M> handler, Predicate<String> acceptsType) {
            registrations.add(new Registration<>(messageClass, handler, acceptsType));
            return this;
        }

        public UnifiedHandler build() {
            return new UnifiedHandler(registrations);
        }
    }
}
