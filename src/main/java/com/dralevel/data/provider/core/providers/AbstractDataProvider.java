/*
 * Base class for entity data providers that turns a request into one jOOQ query and streams its
 * rows to a consumer as numbered JSON chunks. Subclasses supply field descriptions, the FROM part,
 * optional mandatory filters and a DataOptionsService that resolves request options into table
 * fields, filters, sorting and a filter expression. getDiscoveryInfo and getDataHead only describe
 * the entity and its selected columns. getData builds the SELECT, adds sorting and paging, passes
 * it through the injected customizers and reads it lazily inside one transaction.
 */
package com.dralevel.data.provider.core.providers;

import com.fasterxml.jackson.databind.JsonNode;
import com.dralevel.common.entities.DataChunk;
import com.dralevel.common.entities.DataHead;
import com.dralevel.common.entities.DataRequestOptions;
import com.dralevel.common.entities.EntityDiscoveryInfo;
import com.dralevel.common.entities.EntityReference;
import com.dralevel.common.entities.localization.LocalizationMap;
import com.dralevel.common.entities.localization.LocalizationMapUtils;
import com.dralevel.common.json.mapper.JsonHelper;
import com.dralevel.common.utils.OptTry;
import com.dralevel.data.provider.api.DataProvider;
import com.dralevel.data.provider.core.DataOptionsService;
import com.dralevel.data.provider.core.entities.ProcessedDataRequestOptions;
import com.dralevel.data.provider.core.entities.RichFieldDescription;
import com.dralevel.data.provider.core.exceptions.DataProviderRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.jooq.Condition;
import org.jooq.Cursor;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Formattable;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.ResultQuery;
import org.jooq.SelectJoinStep;
import org.jooq.SelectLimitStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SortOrder;
import org.jooq.conf.ParamType;
import org.jooq.conf.RenderNameCase;
import org.jooq.conf.RenderQuotedNames;
import org.jooq.conf.Settings;
import org.jooq.impl.DSL;
import org.jooq.lambda.Seq;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataProvider implements DataProvider {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(AbstractDataProvider.class);

    private final DataSource dataSource;
    /**
     * Query customizers, each taking the built query and returning the one to run; getData folds
     * them over the query just before fetching.
     */
    private final List<Function<ResultQuery<Record>, ResultQuery<
            Record>>> settings;

    protected AbstractDataProvider(DataSource dataSource,
                                   List<Function<ResultQuery<Record>,
                                           ResultQuery<Record>>> settings) {
        this.dataSource = dataSource;
        // Wrapped as unmodifiable so the provider cannot change the list through this field; a
        // null list fails here.
        this.settings = Collections.unmodifiableList(settings);
    }

    public static Optional<LocalizationMap> makeLocalizationMap(Map<String,
            String> localization) {
        return LocalizationMapUtils.makeLocalizationMap(localization);
    }

    protected abstract List<RichFieldDescription> getFieldDescriptions();

    /**
     * The default null is handed unchanged to the discovery builder; subclasses override this to
     * declare references to other entities.
     */
    protected List<EntityReference> getReferences() {
        return null;
    }

    protected abstract Function<DSLContext, SelectJoinStep<Record>> selectFrom(
            List<? extends Field<?>> requestedFields);

    protected abstract DataOptionsService getDataOptionsService();

    protected abstract String getDescription();

    protected abstract LocalizationMap getLocalization();

    /**
     * Appended after the request's own filters on every getData call, so they restrict results
     * whatever the client asks for; empty by default.
     */
    protected List<Condition> getMandatoryFilters() {
        return Collections.emptyList();
    }

    /**
     * The default ANDs all filters into the WHERE clause and ignores the processed options.
     * Overrides may use them, for example for joins, but must still return a step that accepts
     * ORDER BY, because getData adds sorting and paging afterwards.
     */
    protected Function<DSLContext, SelectOrderByStep<Record>> complexSelect(
            List<? extends Field<?>> requestedFields,
            List<Condition> filters,
            ProcessedDataRequestOptions processedDataRequestOptions) {
        return dslContext -> selectFrom(requestedFields).apply(dslContext)
                .where(filters);
    }

    /**
     * Built only from subclass hooks, without touching the database.
     */
    @Override
    public EntityDiscoveryInfo getDiscoveryInfo()  {
        return EntityDiscoveryInfo.builder(getName())
                .description(getDescription())
                .fields(getFieldDescriptions().stream()
                        .map(RichFieldDescription::getFieldDescription)
                        .collect(Collectors.toList()))
                .localization(getLocalization())
                .references(getReferences())
                .build();
    }

    /**
     * Uses the same processed table fields that getData selects, so the head lists exactly the
     * columns the data chunks will hold.
     */
    @Override
    public DataHead getDataHead(DataRequestOptions options) {
        long id = options.getId();
        ProcessedDataRequestOptions processedDataRequestOptions =
                getDataOptionsService().process(options);
        return new DataHead(getName(), id,
                processedDataRequestOptions.getTableFields().stream()
                        .map(RichFieldDescription::getFieldDescription)
                        .collect(Collectors.toList()));
    }

    @Override
    public void getData(DataRequestOptions options, Consumer<DataChunk>
            chunkConsumer) {
        long id = options.getId();
        DataOptionsService dataOptionsService = getDataOptionsService();
        ProcessedDataRequestOptions processedDataRequestOptions =
                dataOptionsService.process(options);
        // Autocommit is turned off so the whole lazy read runs in one transaction that is
        // committed or rolled back below. The prior mode is kept so it can be restored in finally.
        try (Connection connection = dataSource.getConnection()) {
            boolean autocommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // Names render without catalog or schema prefixes, are unquoted unless explicitly
                // quoted, and are lowercased when unquoted.
                DSLContext dslContext = DSL.using(connection,
                        new Settings()
                                .withRenderCatalog(false)
                                .withRenderSchema(false)
                                .withRenderQuotedNames(
                                        RenderQuotedNames.EXPLICIT_DEFAULT_UNQUOTED)
                                .withRenderNameCase(
                                        RenderNameCase.LOWER_IF_UNQUOTED)
                );
                List<? extends Field<?>> requestedFields =
                        processedDataRequestOptions.getTableFields()
                                .stream()
                                .map(RichFieldDescription::getTableField)
                                .collect(Collectors.toList());
                // With no fields to select, only the end chunk is sent; the return skips the
                // commit, but finally still restores autocommit.
                if (requestedFields.isEmpty()) {
                    chunkConsumer.accept(DataChunk.end(id));
                    return;
                }
                // Filters are ordered as per-field filters, then the filter expression, then the
                // mandatory filters; the default complexSelect ANDs them all.
                List<Condition> filters =
                        processedDataRequestOptions.getProcessedFilters()
                                .stream()
                                .map(dataOptionsService::fromProcessedItemFilter)
                                .collect(Collectors.toList());
                filters.add(dataOptionsService.fromFilterExpression(
                        processedDataRequestOptions.getFilterExpression()));
                filters.addAll(getMandatoryFilters());
                SelectOrderByStep<Record> select = complexSelect(
                        requestedFields, filters,
                        processedDataRequestOptions).apply(dslContext);
                // Null sorting leaves the query unordered; otherwise the single sort field is
                // ascending for ASC and descending for any other order.
                SelectLimitStep<Record> sortedSelect =
                        processedDataRequestOptions.getProcessedSorting() !=
                                null ?
                                select.orderBy(processedDataRequestOptions
                                        .getProcessedSorting()
                                        .getSortOrder() == SortOrder.ASC ?
                                processedDataRequestOptions
                                        .getProcessedSorting()
                                        .getSortBy().getTableField().asc() :
                                processedDataRequestOptions
                                        .getProcessedSorting()
                                        .getSortBy().getTableField().desc()) :
                                select;
                // Without pagination the whole result is read; with limit 50 and offset 100 the
                // query returns rows 101 to 150 of the sorted result.
                ResultQuery<Record> query = options.getPagination()
                        .map(pagination ->
                                sortedSelect.limit(pagination.getLimit())
                                        .offset(pagination.getOffset())).orElse(
                                sortedSelect);

                // Logged with bind values inlined and before the customizers run, so the text may
                // differ from the SQL finally executed.
                LOGGER.debug("Result query: {}",
                        query.getSQL(ParamType.INLINED));

                // Each configured customizer is applied to the query in order
                try (Cursor<Record> cursor = Seq.seq(settings)
                        .foldLeft(query,
                                (rq, setting) -> setting.apply(rq))
                        .fetchLazy()) {
                    int n = 1;
                    while (cursor.hasNext()) {
                        // Reads at most chunkSize records per round, with chunks numbered from 1.
                        // With chunkSize 100 and 250 rows, chunks 1 and 2 hold 100 rows, chunk 3
                        // holds 50, and then the end chunk follows.
                        Result<Record> records = cursor.fetchNext(
                                options.getChunkSize());
                        // Each record is rendered to JSON text by jOOQ and parsed back into a
                        // Jackson tree; when OptTry yields no value, the row is stored as null.
                        List<JsonNode> rows = records.stream()
                                .map(Formattable::formatJSON)
                                .map(r -> OptTry
                                        .of(() -> JsonHelper.MAPPER.readTree(r))
                                        .orElse(null))
                                .collect(Collectors.toList());
                        DataChunk chunk = DataChunk.chunk(id, n++, rows);
                        chunkConsumer.accept(chunk);
                    }
                    // Sent even when no rows matched, so a successful read always closes with an
                    // end chunk.
                    chunkConsumer.accept(DataChunk.end(id));
                }
                // Reached only after the cursor is closed and every chunk, including the end
                // marker, has been delivered.
                connection.commit();
            } catch (SQLException e) {
                // Only SQLException triggers a rollback; it is rethrown so the outer handler logs
                // it and wraps it.
                connection.rollback();
                throw e;
            } finally {
                // Restores the caller's autocommit mode on every exit path, including the early
                // return and non-SQL exceptions.
                connection.setAutoCommit(autocommit);
            }
        } catch (SQLException e) {
            // Logs only the message; the full SQLException stays reachable as the cause of the
            // thrown unchecked exception.
            LOGGER.error(e.getMessage());
            throw new DataProviderRuntimeException(e.getMessage(), e);
        }

    }

}
