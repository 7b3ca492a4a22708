/*
 * Builds SQL CREATE TABLE and DROP TABLE statements. A TableBuilder collects Column objects in the
 * order they are added. Each Column can chain further columns onto the same builder, so a whole
 * table definition reads as one call chain. Calling toSql on either type renders the entire table,
 * with the columns joined by commas inside one pair of parentheses.
 */
package com.vk.common.table;

import java.util.ArrayList;

public final class TableBuilder
{
    private final String tableName;

    private final ArrayList<Column> columns = new ArrayList<>();

    public TableBuilder(String tableName)
    {
        this.tableName = tableName;
    }

    /**
     * The table name is appended exactly as given, so "users" yields DROP TABLE IF EXISTS users.
     */
    public static String dropTableSql(String tableName)
    {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    public final String toSql()
    {
        final StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        builder.append(this.tableName);
        builder.append(" ");

        // The opening parenthesis is written before the first column and the closing one after the
        // last. With no columns the output is only the CREATE prefix and name with a trailing
        // space. One INTEGER primary key column named id in table t gives CREATE TABLE IF NOT
        // EXISTS t  (id INTEGER PRIMARY KEY); with two spaces before the parenthesis.
        for(int i = 0; i < columns.size(); i++)
        {
            if(i == 0)
                builder.append(" (");

            final Column column = columns.get(i);
            StringBuilder columnBuilder = new StringBuilder(column.name);
            columnBuilder.append(" ");
            columnBuilder.append(column.type);

            // Modifiers are always emitted in the fixed order NOT NULL, PRIMARY KEY,
            // AUTOINCREMENT, whatever order the setters were called in.
            if(column.notNull)
                columnBuilder.append(" NOT NULL");

            if(column.primaryKey)
                columnBuilder.append(" PRIMARY KEY");

            if(column.autoIncrement)
                columnBuilder.append(" AUTOINCREMENT");

            builder.append(columnBuilder.toString());

            if(i == columns.size() - 1)
                builder.append(");");
            else
                builder.append(", ");
        }
        return builder.toString();
    }

    public final Column addIntegerColumn(String name)
    {
        final Column column = new Column(this, name, "INTEGER");
        columns.add(column);
        return column;
    }


    /**
     * Each column keeps a reference to its builder, so its add methods append to the same column
     * list and its toSql renders the whole table rather than this column alone.
     */
    public static final class Column
    {
        private final TableBuilder table;
        private final String name;
        private final String type;
        private boolean primaryKey = false;
        private boolean autoIncrement = false;
        private boolean notNull = false;

        private Column(TableBuilder table, String name, String type)
        {
            this.table = table;
            this.name = name;
            this.type = type;
        }

        public final Column setPrimaryKey()
        {
            this.primaryKey = true;
            return this;
        }

        public final Column setAutoIncrement()
        {
            this.autoIncrement = true;
            return this;
        }

        /**
         * Returns the new column, not this one, so setters that follow in a chain apply to the
         * newest column.
         */
        public final Column addIntegerColumn(String name)
        {
            final Column column = new Column(this.table, name, "INTEGER");
            this.table.columns.add(column);
            return column;
        }

        public final Column addTextColumn(String name)
        {
            final Column column = new Column(this.table, name, "TEXT");
            this.table.columns.add(column);
            return column;
        }

        public final Column addBlobColumn(String name)
        {
            final Column column = new Column(this.table, name, "BLOB");
            this.table.columns.add(column);
            return column;
        }

        public final String toSql()
        {
            return this.table.toSql();
        }
    }

}
