/*
 * Answers data requests arriving from a message broker, and validates them against a matching
 * provider before it streams back a head, data chunks or a single error. getHandler routes three
 * request types to processDataRequest. That method converts the body to DataRequestOptions, finds
 * the provider by entity name and wraps process in a send operation. process calls validate first
 * and then writes the head, the chunks or both, depending on the type. It turns any exception into
 * a DATA_REQUEST_ERROR message and closes the stream.
 */
package com.dralevel.data.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.core.sender.OutputMessageStream;
import com.dralevel.common.broker.client.core.sender.SendOperation;
import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.core.uni.UnifiedMessageHandler;
import com.dralevel.common.broker.client.dto.RequestMessage;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.dralevel.common.entities.DataChunk;
import com.dralevel.common.entities.DataRequestError;
import com.dralevel.common.entities.DataRequestOptions;
import com.dralevel.common.entities.filters.AndFilterExpression;
import com.dralevel.common.entities.filters.EmptyFilterExpression;
import com.dralevel.common.entities.filters.FilterExpressionProcessor;
import com.dralevel.common.entities.filters.ItemFilter;
import com.dralevel.common.entities.filters.NotFilterExpression;
import com.dralevel.common.entities.filters.OrFilterExpression;
import com.dralevel.common.entities.filters.ProcessedFilterExpression;
import com.dralevel.common.enums.DataExchangeType;
import com.dralevel.common.json.mapper.JsonHelper;
import com.dralevel.common.utils.functional.tuples.Tuple;
import com.dralevel.data.provider.api.DataProvider;
import com.dralevel.data.provider.core.DataProviderManager;
import com.dralevel.data.provider.core.exceptions.DataProviderException;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataProviderService implements UnifiedMessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataProviderService.class);

    /**
     * Collects the name of every field a filter expression tree refers to, recursing through and,
     * or and not nodes; empty expressions give nothing. For example, NOT(a OR b) AND c yields a,
     * b, c. Repeats are kept here, and validate removes them later with distinct.
     */
    private static final FilterExpressionProcessor<Stream<String>> FIELDS_FROM_FILTER_EXPRESSION_PROCESSOR =
            new FilterExpressionProcessor<>() {
                @Override
                public Stream<String> process(ProcessedFilterExpression processedFilterExpression) {
                    return Stream.of(processedFilterExpression.getName());
                }

                @Override
                public Stream<String> process(AndFilterExpression andFilterExpression) {
                    return andFilterExpression.getExpressionList().stream().flatMap(fe -> fe.accept(this));
                }

                @Override
                public Stream<String> process(OrFilterExpression orFilterExpression) {
                    return orFilterExpression.getExpressionList().stream().flatMap(fe -> fe.accept(this));
                }

                @Override
                public Stream<String> process(NotFilterExpression notFilterExpression) {
                    return notFilterExpression.getFilterExpression().accept(this);
                }

                @Override
                public Stream<String> process(EmptyFilterExpression emptyFilterExpression) {
                    return Stream.empty();
                }
            };

    private final DataProviderManager dataProviderManager;
    /**
     * Stays null when no connection was given, and then responses go through the sender the broker
     * handler passes with each message.
     */
    private MessageBrokerSender sender;

    public DataProviderService(MessageBrokerConnection brokerConnection, List<DataProvider> dataProviders) {
        this.dataProviderManager = new DataProviderManager(dataProviders);
        // A null connection is allowed and simply leaves sender unset.
        Optional.ofNullable(brokerConnection).ifPresent(connection -> this.sender = new MessageBrokerSender(connection));
    }

    public DataProviderService(List<DataProvider> dataProviders) {
        this(null, dataProviders);
    }

    public UnifiedHandler getHandler() {
        // Only type strings that fromString parses to one of the three request types are routed to
        // processDataRequest; unparseable types map to false and are not handled here.
        return UnifiedHandler.builder()
                .addRequestHandler(
                        RequestMessage.class,
                        this::processDataRequest,
                        messageType -> DataExchangeType.fromString(messageType)
                                .map(type -> type == DataExchangeType.DATA_REQUEST
                                        || type == DataExchangeType.DATA_HEAD_REQUEST
                                        || type == DataExchangeType.DATA_CHUNK_REQUEST)
                                .orElse(false))
                .build();
    }

    private void processDataRequest(MessageBrokerSender brokerSender, RequestMessage message) {
        DataRequestOptions dataRequestOptions =
                JsonHelper.MAPPER.convertValue(message.getBody(), DataRequestOptions.class);
        // When no provider name matches the entity name, nothing is sent back for the request,
        // neither data nor an error.
        dataProviderManager.getProvider(dataRequestOptions.getEntityName()).ifPresent(dataProvider -> {
            // The operation only runs once a sender supplies the output stream, so all writes in
            // process go to that stream.
            SendOperation<ResponseMessage> operation =
                    messageStream -> process(messageStream, dataRequestOptions, dataProvider, message);
            // The service's own sender, when present, takes precedence over the one that delivered
            // the message.
            Optional.ofNullable(sender).ifPresentOrElse(
                    s -> s.invoke(operation),
                    () -> brokerSender.invoke(operation)
            );
        });
    }

    private void process(
            OutputMessageStream<ResponseMessage> messageStream,
            DataRequestOptions dataRequestOptions,
            DataProvider dataProvider,
            RequestMessage message) {
        LOGGER.debug("Got data request: {}", dataRequestOptions);
        // valueOf needs the exact constant name and runs before the try block, so a failure here
        // does not become an error response.
        DataExchangeType type = DataExchangeType.valueOf(message.getType());
        // Every reply for this request is addressed to the request's response topic, and only the
        // type and body differ.
        BiFunction<String, JsonNode, ResponseMessage> response = (responseType, responseBody) ->
                ResponseMessage.builder()
                        .routingKey(message.getResponseTopic())
                        .type(responseType)
                        .body(responseBody)
                        .build();
        try {
            // Runs before anything is written, so a request with unknown fields receives only the
            // error message.
            validate(dataProvider, dataRequestOptions);
            // DATA_REQUEST falls into both branches and gets the head first and then the chunks on
            // the same open stream.
            if (Arrays.asList(
                    DataExchangeType.DATA_REQUEST,
                    DataExchangeType.DATA_HEAD_REQUEST).contains(type)) {
                ResponseMessage responseMessage = response.apply(
                        DataExchangeType.DATA_RESPONSE_HEAD.name(),
                        JsonHelper.MAPPER.valueToTree(dataProvider.getDataHead(dataRequestOptions))
                );
                messageStream.write(responseMessage);
                // Only a head-only request closes here; a full request keeps the stream open for
                // the chunk branch below.
                if (DataExchangeType.DATA_HEAD_REQUEST == type) messageStream.close();
            }
            if (Arrays.asList(
                    DataExchangeType.DATA_REQUEST,
                    DataExchangeType.DATA_CHUNK_REQUEST).contains(type)) {
                // Each chunk is forwarded as it arrives, and the stream is closed only on a chunk
                // whose isEnd is true, so the provider's last chunk must carry that flag for the
                // stream to close.
                Consumer<DataChunk> chunkConsumer = dataChunk -> {
                    ResponseMessage responseMessage = response.apply(
                            DataExchangeType.DATA_RESPONSE_CHUNK.name(),
                            JsonHelper.MAPPER.valueToTree(dataChunk)
                    );
                    messageStream.write(responseMessage);
                    if (dataChunk.isEnd()) {
                        messageStream.close();
                    }
                };
                dataProvider.getData(dataRequestOptions, chunkConsumer);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            ResponseMessage responseMessage = response.apply(
                    DataExchangeType.DATA_REQUEST_ERROR.name(),
                    JsonHelper.MAPPER.valueToTree(new DataRequestError(dataRequestOptions.getId(), e.getMessage()))
            );
            messageStream.write(responseMessage);
            messageStream.close();
        }
    }

    /**
     * Upper-cases each requested field, each item-filter field and each field in the filter
     * expression, then keeps those that match no discovery field, ignoring case. Example:
     * requested [id, Foo], an item filter on foo, and discovery fields [ID] give the errors [FOO].
     * The exception message then ends with "requested: FOO".
     */
    private void validate(DataProvider dataProvider, DataRequestOptions options) throws DataProviderException {
        // These streams are lazy, and discovery info is fetched again for each field only when
        // collect runs below.
        Stream<String> requestedNonExistingFields = options.getRequestedFields().stream().map(String::toUpperCase)
                .map(field -> Tuple.of(
                        field,
                        dataProvider.getDiscoveryInfo().getFields().stream()
                                .anyMatch(fd -> fd.getName().equalsIgnoreCase(field))
                ))
                .flatMap(t -> t._2 ? Stream.empty() : Stream.of(t._1));
        Stream<String> requestedNonExistingFilteringFields = Stream.concat(
                options.getFilters().stream().map(ItemFilter::getFieldName).map(String::toUpperCase)
                        .map(field -> Tuple.of(
                                field,
                                dataProvider.getDiscoveryInfo().getFields().stream()
                                        .anyMatch(fd -> fd.getName().equalsIgnoreCase(field))
                        ))
                        .flatMap(t -> t._2 ? Stream.empty() : Stream.of(t._1)),
                options.getFilterExpression().accept(FIELDS_FROM_FILTER_EXPRESSION_PROCESSOR)
                        .map(String::toUpperCase)
                        .map(field -> Tuple.of(
                                field,
                                dataProvider.getDiscoveryInfo().getFields().stream()
                                        .anyMatch(fd -> fd.getName().equalsIgnoreCase(field))
                        ))
                        .flatMap(t -> t._2 ? Stream.empty() : Stream.of(t._1))
        );
        // Because names were upper-cased first, distinct merges spellings that differ only in case
        // into one error.
        List<String> errors = Stream.concat(requestedNonExistingFields, requestedNonExistingFilteringFields)
                .distinct()
                .collect(Collectors.toList());
        if (!errors.isEmpty()) {
            throw new DataProviderException(
                    "Data Request validation errors: non existing fields or filters requested: " +
                            errors.stream().collect(Collectors.joining(","))
            );
        }
    }

}
