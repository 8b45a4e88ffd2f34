/*
 * Drives the service end to end: each test publishes a JSON request on a broker connection
 * subscribed to a DataProviderService, collects the replies routed to one topic, and checks their
 * types, order and bodies against the five ITEMS rows. Helpers reduce replies to type lists and to
 * per-chunk lists of IDs. Two helpers and several tests skip the service and call the provider's
 * getData directly, to reach filters the service refuses. All tests read one shared database, so
 * the expected IDs rely on its fixed rows.
 */
package com.dralevel.data.provider;

import static com.dralevel.data.provider.example.ItemsDataProvider.ID;
import static com.dralevel.data.provider.example.ItemsDataProvider.NOTE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.dto.RequestMessage;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.dralevel.common.entities.DataRequestOptions;
import com.dralevel.common.entities.EntityDiscoveryInfo;
import com.dralevel.common.entities.FieldDescription;
import com.dralevel.common.json.mapper.JsonHelper;
import com.dralevel.data.provider.api.DataProvider;
import com.dralevel.data.provider.core.entities.ProcessedDataRequestOptions;
import com.dralevel.data.provider.example.ItemsDataProvider;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.sql.DataSource;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.junit.jupiter.api.Test;

/**
 * One test for each job of shared/JOBS.md, through a broker connection as a host joins the service.
 */
class DataProviderServiceTest {

    /**
     * Static, so the H2 database is created once for the class and shared by every provider built
     * here, including the customized one.
     */
    private static final DataSource DATA_SOURCE = ItemsDataProvider.createDatabase();
    /**
     * The response topic each request names; request listens on it, and the first test checks that
     * every reply carries it as routing key.
     */
    private static final String TOPIC = "replies";

    /**
     * Built with no query settings, so only the request itself limits the rows.
     */
    private final DataProvider provider = new ItemsDataProvider(DATA_SOURCE, List.of());

    /** Publishes one request on a new connection that the service is subscribed to, and gives its replies. */
    private static List<ResponseMessage> request(DataProviderService service, String type, String body) throws Exception {
        // A fresh connection for each request keeps replies to earlier requests out of the
        // returned list.
        MessageBrokerConnection connection = new MessageBrokerConnection();
        List<ResponseMessage> replies = new ArrayList<>();
        connection.subscribe(service);
        // Delivery happens inside publish, so the listener must be registered first or it would
        // miss every reply.
        connection.listen(TOPIC, replies::add);
        // publish is false when no handler accepted the message type, so this also proves the
        // service took the request.
        assertTrue(connection.publish(new RequestMessage(type, TOPIC, JsonHelper.MAPPER.readTree(body))));
        // The reply stream the service opened must be closed by the time handling returns.
        assertTrue(connection.openStreams().isEmpty());
        return replies;
    }

    private List<ResponseMessage> request(String type, String body) throws Exception {
        // Each call wraps the shared provider in a new service.
        return request(new DataProviderService(List.of(provider)), type, body);
    }

    private static List<String> types(List<ResponseMessage> messages) {
        return messages.stream().map(ResponseMessage::getType).collect(Collectors.toList());
    }

    /** The first column of every row, chunk by chunk. */
    private static List<List<Integer>> chunkIds(List<ResponseMessage> messages) {
        // End chunks are dropped, so three data chunks give three lists. Each row is a JSON array,
        // and index 0 is the ID because every request here asks for ID first.
        return messages.stream()
                .filter(m -> m.getType().equals("DATA_RESPONSE_CHUNK") && !m.getBody().get("end").asBoolean())
                .map(m -> StreamSupport.stream(m.getBody().get("rows").spliterator(), false)
                        .map(row -> row.get(0).asInt())
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    @Test
    void fullRequestSendsHeadChunksAndEnd() throws Exception {
        // Five rows in chunks of two: rows 1–2, 3–4 and 5 make three data chunks, followed by a
        // fourth chunk marked end, all after one head.
        List<ResponseMessage> messages = request("DATA_REQUEST", """
                {"id": 7, "entityName": "ITEMS", "requestedFields": ["ID", "NAME"],
                 "sorting": {"sortBy": "ID", "sortOrder": "ASC"}, "chunkSize": 2}""");
        assertEquals(List.of("DATA_RESPONSE_HEAD", "DATA_RESPONSE_CHUNK", "DATA_RESPONSE_CHUNK",
                "DATA_RESPONSE_CHUNK", "DATA_RESPONSE_CHUNK"), types(messages));
        // Compared as a string, so field order matters: the head echoes entity name and request
        // id, then lists each requested field with its described type.
        assertEquals("{\"entityName\":\"ITEMS\",\"id\":7,\"fields\":[{\"name\":\"ID\",\"type\":\"INTEGER\"},"
                + "{\"name\":\"NAME\",\"type\":\"STRING\"}]}", messages.get(0).getBody().toString());
        // Rows are arrays in requested-field order, and chunk numbering starts at 1.
        assertEquals("{\"id\":7,\"number\":1,\"rows\":[[1,\"apple\"],[2,\"banana\"]],\"end\":false}",
                messages.get(1).getBody().toString());
        // The three data chunks are numbered 1, 2, 3 in send order.
        assertEquals(List.of(1, 2, 3), messages.subList(1, 4).stream()
                .map(m -> m.getBody().get("number").asInt()).collect(Collectors.toList()));
        assertEquals(List.of(List.of(1, 2), List.of(3, 4), List.of(5)), chunkIds(messages));
        JsonNode end = messages.get(4).getBody();
        // The end chunk carries the request id too, so the requester can tell which stream
        // finished.
        assertTrue(end.get("end").asBoolean());
        assertEquals(7, end.get("id").asLong());
        assertTrue(messages.stream().allMatch(m -> m.getRoutingKey().equals(TOPIC)));
    }

    @Test
    void headRequestSendsOnlyTheHead() throws Exception {
        // A head request gets only the field list, even though it names fields as a full request
        // would.
        List<ResponseMessage> messages = request("DATA_HEAD_REQUEST", """
                {"id": 8, "entityName": "ITEMS", "requestedFields": ["PRICE"]}""");
        assertEquals(List.of("DATA_RESPONSE_HEAD"), types(messages));
        assertEquals("PRICE", messages.get(0).getBody().get("fields").get(0).get("name").asText());
    }

    @Test
    void chunkRequestSendsChunksWithoutHead() throws Exception {
        List<ResponseMessage> messages = request("DATA_CHUNK_REQUEST", """
                {"id": 9, "entityName": "ITEMS", "requestedFields": ["ID"],
                 "sorting": {"sortBy": "ID", "sortOrder": "ASC"}}""");
        // With no chunkSize, all five rows fit in one chunk. The reply is that chunk and the end
        // chunk, with no head.
        assertEquals(List.of("DATA_RESPONSE_CHUNK", "DATA_RESPONSE_CHUNK"), types(messages));
        assertEquals(List.of(List.of(1, 2, 3, 4, 5)), chunkIds(messages));
        assertTrue(messages.get(1).getBody().get("end").asBoolean());
    }

    @Test
    void errorsEndInOneErrorReply() throws Exception {
        // Three unknown names, one from each place a field can be named: requested fields,
        // filters, and a filter-expression leaf nested under not. All three are gathered into one
        // error instead of stopping at the first.
        List<ResponseMessage> invalid = request("DATA_REQUEST", """
                {"id": 10, "entityName": "ITEMS", "requestedFields": ["ID", "colour"],
                 "filters": [{"fieldName": "size", "operation": "EQ", "value": 1}],
                 "filterExpression": {"type": "not", "filterExpression":
                     {"type": "leaf", "name": "weight", "operation": "IS_NULL"}}}""");
        // Validation runs before the head is sent, so an invalid full request gets no head.
        assertEquals(List.of("DATA_REQUEST_ERROR"), types(invalid));
        assertEquals(10, invalid.get(0).getBody().get("id").asLong());
        // Names are reported upper-cased and comma-joined after a colon, so colour becomes COLOUR.
        assertTrue(invalid.get(0).getBody().get("message").asText().endsWith(": COLOUR,SIZE,WEIGHT"));

        // The names are valid, but the date uses slashes, which no accepted date format allows.
        // This too ends in one error reply with the id instead of chunks.
        List<ResponseMessage> failed = request("DATA_CHUNK_REQUEST", """
                {"id": 11, "entityName": "ITEMS", "requestedFields": ["ID"],
                 "filters": [{"fieldName": "CREATED", "operation": "EQ", "value": "25/12/2021"}]}""");
        assertEquals(List.of("DATA_REQUEST_ERROR"), types(failed));
        assertEquals(11, failed.get(0).getBody().get("id").asLong());
    }

    @Test
    void routesByEntityNameAndRepliesThroughTheServiceConnection() throws Exception {
        // A service given its own connection sends replies through that connection, not through
        // the one the request was published on.
        MessageBrokerConnection serviceConnection = new MessageBrokerConnection();
        List<ResponseMessage> viaServiceConnection = new ArrayList<>();
        serviceConnection.listen(TOPIC, viaServiceConnection::add);
        DataProviderService service = new DataProviderService(serviceConnection, List.of(provider));
        // The requester's list stays empty because replies went to the service connection. The
        // entity name iTeMs still reaches ITEMS, because entity names match ignoring case.
        assertTrue(request(service, "DATA_HEAD_REQUEST", """
                {"id": 12, "entityName": "iTeMs", "requestedFields": ["ID"]}""").isEmpty());
        assertEquals(List.of("DATA_RESPONSE_HEAD"), types(viaServiceConnection));
        // The reply stream was opened and closed on the service connection.
        assertTrue(serviceConnection.openStreams().isEmpty());

        // An unknown entity is still accepted, since request asserts that publish returned true,
        // but it gets no reply of any kind.
        assertTrue(request("DATA_REQUEST", "{\"id\": 13, \"entityName\": \"orders\"}").isEmpty());
        MessageBrokerConnection connection = new MessageBrokerConnection();
        connection.subscribe(new DataProviderService(List.of(provider)));
        // A reply type is not accepted as a request, so publish reports that no handler took it.
        assertFalse(connection.publish(new RequestMessage("DATA_RESPONSE_HEAD", TOPIC,
                JsonHelper.MAPPER.readTree("{\"id\": 14, \"entityName\": \"ITEMS\"}"))));
    }

    @Test
    void itemFiltersSelectRowsInSql() throws Exception {
        // PRICE IN keeps rows 2, 3 and 4, and ACTIVE = false keeps 2 and 4. CONTAINS a drops
        // cherry. CREATED from 2022-01-01 keeps both, and UPDATED before 18:45:01 keeps row 4 by
        // one second. The filters combine with AND, leaving 2 and 4.
        List<ResponseMessage> messages = request("DATA_CHUNK_REQUEST", """
                {"id": 15, "entityName": "ITEMS", "requestedFields": ["ID"],
                 "sorting": {"sortBy": "ID", "sortOrder": "ASC"},
                 "filters": [
                     {"fieldName": "PRICE", "operation": "IN", "value": [0.25, 3.75, 12.0]},
                     {"fieldName": "ACTIVE", "operation": "EQ", "value": false},
                     {"fieldName": "NAME", "operation": "CONTAINS", "value": "a"},
                     {"fieldName": "CREATED", "operation": "GTE", "value": "01.01.2022"},
                     {"fieldName": "UPDATED", "operation": "LT", "value": "2023-06-15 18:45:01"}]}""");
        assertEquals(List.of(List.of(2, 4)), chunkIds(messages));
    }

    /** Straight to the provider, as the service hands it on, past the service's validation. */
    private List<Integer> providerIds(DataProvider dataProvider, String body) throws Exception {
        // Collects the first column of every row from each chunk the provider hands to the
        // consumer, in delivery order.
        List<Integer> ids = new ArrayList<>();
        dataProvider.getData(JsonHelper.MAPPER.readValue(body, DataRequestOptions.class),
                chunk -> chunk.getRows().forEach(row -> ids.add(row.get(0).asInt())));
        return ids;
    }

    /**
     * NOTE IS NULL holds for rows 2, 3 and 5, and name = apple holds for row 1, so the or keeps 1,
     * 2, 3 and 5. ACTIVE > ID is false for rows 1–4 and unknown for row 5, so its negation drops
     * only row 5. The empty expression restricts nothing, and the lowercase leaf name still
     * resolves to NAME.
     */
    @Test
    void filterExpressionsSelectRowsInSql() throws Exception {
        // NOTE has no description, so the service refuses it; the provider still takes null checks on it.
        assertEquals(List.of(1, 2, 3), providerIds(provider, """
                {"requestedFields": ["ID"], "sorting": {"sortBy": "ID", "sortOrder": "ASC"},
                 "filterExpression": {"type": "and", "expressionList": [
                     {"type": "or", "expressionList": [
                         {"type": "leaf", "name": "NOTE", "operation": "IS_NULL"},
                         {"type": "leaf", "name": "name", "operation": "EQ", "value": "apple"}]},
                     {"type": "not", "filterExpression":
                         {"type": "leaf", "name": "ACTIVE", "operation": "GT", "reference": "ID"}},
                     {"type": "empty"}]}}"""));
    }

    @Test
    void booleansCountNullAsFalse() throws Exception {
        // Row 5 has ACTIVE NULL, yet it matches = false and <> true but not <> false, so NULL
        // compares as false. Rows 2 and 4 hold 0, and rows 1 and 3 hold 1.
        String body = """
                {"requestedFields": ["ID"], "sorting": {"sortBy": "ID", "sortOrder": "ASC"},
                 "filters": [{"fieldName": "ACTIVE", "operation": "%s", "value": %s}]}""";
        assertEquals(List.of(2, 4, 5), providerIds(provider, body.formatted("EQ", false)));
        assertEquals(List.of(2, 4, 5), providerIds(provider, body.formatted("NEQ", true)));
        assertEquals(List.of(1, 3), providerIds(provider, body.formatted("NEQ", false)));
    }

    @Test
    void sortsPagesAndChunks() throws Exception {
        // By PRICE descending the rows run 3, 4, 1, 2, 5. Offset 1 skips row 3, limit 3 keeps 4, 1
        // and 2, and chunk size 2 splits them into [4, 1] and [2].
        List<ResponseMessage> messages = request("DATA_CHUNK_REQUEST", """
                {"id": 16, "entityName": "ITEMS", "requestedFields": ["ID"], "chunkSize": 2,
                 "sorting": {"sortBy": "PRICE", "sortOrder": "DESC"},
                 "pagination": {"limit": 3, "offset": 1}}""");
        assertEquals(List.of(List.of(4, 1), List.of(2)), chunkIds(messages));
    }

    @Test
    void appliesMandatoryFiltersComplexSelectAndSettings() throws Exception {
        // The single setting caps every query at one row through jOOQ's maxRows.
        DataProvider customized = new ItemsDataProvider(DATA_SOURCE, List.of(query -> query.maxRows(1))) {
            @Override
            protected List<Condition> getMandatoryFilters() {
                return List.of(NOTE.isNull());
            }

            @Override
            protected Function<DSLContext, SelectOrderByStep<Record>> complexSelect(
                    List<? extends Field<?>> requestedFields, List<Condition> filters,
                    ProcessedDataRequestOptions options) {
                // The result shows that filters already holds the mandatory NOTE IS NULL
                // condition; ID <> 2 is added on top of it.
                return dsl -> selectFrom(requestedFields).apply(dsl).where(filters).and(ID.ne(2));
            }
        };
        List<ResponseMessage> messages = request(new DataProviderService(List.of(customized)), "DATA_CHUNK_REQUEST", """
                {"id": 17, "entityName": "ITEMS", "requestedFields": ["ID"],
                 "sorting": {"sortBy": "ID", "sortOrder": "ASC"}}""");
        // NOTE IS NULL keeps rows 2, 3 and 5, and ID <> 2 leaves 3 and 5. maxRows(1) then keeps
        // only the first by ID, row 3.
        assertEquals(List.of(List.of(3)), chunkIds(messages));
    }

    @Test
    void discoveryDescribesTheEntity() {
        EntityDiscoveryInfo info = provider.getDiscoveryInfo();
        assertEquals("ITEMS", info.getName());
        assertEquals("Items in stock", info.getDescription());
        // Fields come in description order; NOTE has no description, so it is absent.
        assertEquals(List.of("ID", "NAME", "QUANTITY", "PRICE", "ACTIVE", "CREATED", "UPDATED"),
                info.getFields().stream().map(FieldDescription::getName).collect(Collectors.toList()));
        assertEquals(Map.of("en", "Items", "de", "Artikel"), info.getLocalization().getTexts());
    }
}
