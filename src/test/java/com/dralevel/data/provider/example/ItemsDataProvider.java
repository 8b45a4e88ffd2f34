/*
 * Supplies the tests and the example with a provider over an H2 ITEMS table. Static jOOQ field
 * constants name the columns and both create the table and build queries. One list of rich
 * descriptions ties seven of them to field types and backs both the DataOptionsService and what
 * discovery reports. The overrides hand AbstractDataProvider the entity name, those descriptions,
 * the base select, the options service, a description and localization. createDatabase builds and
 * fills a fresh database that callers pass to the constructor.
 */
package com.dralevel.data.provider.example;

import com.dralevel.common.entities.FieldDescription;
import com.dralevel.common.entities.localization.LocalizationMap;
import com.dralevel.common.enums.FieldType;
import com.dralevel.data.provider.core.DataOptionsService;
import com.dralevel.data.provider.core.entities.RichFieldDescription;
import com.dralevel.data.provider.core.providers.AbstractDataProvider;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.ResultQuery;
import org.jooq.SQLDialect;
import org.jooq.SelectJoinStep;
import org.jooq.Table;
import org.jooq.impl.DSL;

/**
 * The example's provider over the ITEMS table: one described column for each field type. NOTE has
 * no description.
 */
public class ItemsDataProvider extends AbstractDataProvider {

    /**
     * The same constants define the table columns and the query fields, so column names and Java
     * types stay in step.
     */
    public static final Table<Record> ITEMS = DSL.table(DSL.name("ITEMS"));
    public static final Field<Integer> ID = DSL.field(DSL.name("ID"), Integer.class);
    public static final Field<String> NAME = DSL.field(DSL.name("NAME"), String.class);
    public static final Field<Long> QUANTITY = DSL.field(DSL.name("QUANTITY"), Long.class);
    public static final Field<Double> PRICE = DSL.field(DSL.name("PRICE"), Double.class);
    // A boolean stored as 1 or 0.
    public static final Field<Integer> ACTIVE = DSL.field(DSL.name("ACTIVE"), Integer.class);
    public static final Field<Date> CREATED = DSL.field(DSL.name("CREATED"), Date.class);
    public static final Field<Timestamp> UPDATED = DSL.field(DSL.name("UPDATED"), Timestamp.class);
    /**
     * In the table but not described: it is absent from discovery, and the service refuses
     * requests naming it, while conditions built in code can still use it.
     */
    public static final Field<String> NOTE = DSL.field(DSL.name("NOTE"), String.class);

    /**
     * This order is the order of fields in discovery.
     */
    private final List<RichFieldDescription> fieldDescriptions = List.of(
            new RichFieldDescription(new FieldDescription("ID", FieldType.INTEGER), ID),
            new RichFieldDescription(new FieldDescription("NAME", FieldType.STRING), NAME),
            new RichFieldDescription(new FieldDescription("QUANTITY", FieldType.LONG), QUANTITY),
            new RichFieldDescription(new FieldDescription("PRICE", FieldType.FLOAT), PRICE),
            new RichFieldDescription(new FieldDescription("ACTIVE", FieldType.BOOLEAN), ACTIVE),
            new RichFieldDescription(new FieldDescription("CREATED", FieldType.DATE), CREATED),
            new RichFieldDescription(new FieldDescription("UPDATED", FieldType.DATETIME), UPDATED)
    );
    /**
     * Built from the same list, so only these seven names resolve.
     */
    private final DataOptionsService dataOptionsService = new DataOptionsService(fieldDescriptions);

    /**
     * settings are query transformations; the tests pass an empty list or one that caps rows.
     */
    public ItemsDataProvider(DataSource dataSource, List<Function<ResultQuery<Record>, ResultQuery<Record>>> settings) {
        super(dataSource, settings);
    }

    /**
     * A new in-memory H2 database holding the ITEMS table and its rows, the last one mostly NULL.
     */
    public static DataSource createDatabase() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // A random name gives each call its own database. DB_CLOSE_DELAY=-1 keeps the in-memory
        // data alive after connections close, so later queries still see the rows.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        DSLContext dsl = DSL.using(dataSource, SQLDialect.H2);
        // Column types follow the Java types of the field constants.
        dsl.createTable(ITEMS).columns(ID, NAME, QUANTITY, PRICE, ACTIVE, CREATED, UPDATED, NOTE).execute();
        // Row 5 is NULL in every column but ID, which the null-handling tests rely on.
        dsl.insertInto(ITEMS, ID, NAME, QUANTITY, PRICE, ACTIVE, CREATED, UPDATED, NOTE)
                .values(1, "apple", 10L, 1.5, 1, Date.valueOf("2021-12-25"), Timestamp.valueOf("2021-12-25 19:30:00"), "fresh")
                .values(2, "banana", 20L, 0.25, 0, Date.valueOf("2022-01-10"), Timestamp.valueOf("2022-01-10 08:00:00"), null)
                .values(3, "cherry", 5L, 12.0, 1, Date.valueOf("2022-03-01"), Timestamp.valueOf("2022-03-01 12:00:00"), null)
                .values(4, "date", 40L, 3.75, 0, Date.valueOf("2023-06-15"), Timestamp.valueOf("2023-06-15 18:45:00"), "sweet")
                .values(5, null, null, null, null, null, null, null)
                .execute();
        return dataSource;
    }

    @Override
    public String getName() {
        // Requests are routed here by this name, matched ignoring case.
        return "ITEMS";
    }

    @Override
    protected List<RichFieldDescription> getFieldDescriptions() {
        return fieldDescriptions;
    }

    @Override
    protected Function<DSLContext, SelectJoinStep<Record>> selectFrom(List<? extends Field<?>> requestedFields) {
        // Base query with no conditions; overrides such as the tests' complexSelect build on it.
        return dsl -> dsl.select(requestedFields).from(ITEMS);
    }

    @Override
    protected DataOptionsService getDataOptionsService() {
        return dataOptionsService;
    }

    @Override
    protected String getDescription() {
        return "Items in stock";
    }

    @Override
    protected LocalizationMap getLocalization() {
        // makeLocalizationMap returns an Optional, and an empty one becomes null.
        return makeLocalizationMap(Map.of("en", "Items", "de", "Artikel")).orElse(null);
    }
}
