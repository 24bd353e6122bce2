/*
 * Defines the schema of the StoryState table, which records an integer state for a URL together
 * with an update time; the class holds only the column arrays and their table description.
 */
package com.lorvalor.rainbow.database;

import java.util.Locale;

public final class StoryState {
    public static final String[] Columns = {"url",          "state",                    "updatedDate"};
    /**
     * CURRENT_TIMESTAMP in SQLite yields a UTC date-time text, not epoch milliseconds like the
     * time columns of the other tables.
     */
    public static final String[] ColumnsTypes = {"TEXT NOT NULL", "INTEGER NOT NULL", "INTEGER DEFAULT CURRENT_TIMESTAMP"};

    public static ITableDescription getTableDescription() {
        return new ITableDescription() {
            @Override
            public final String getTableName() {
                return "StoryState";
            }

            @Override
            public final String[] getColumns() {
                return StoryState.Columns;
            }

            @Override
            public final String[] getColumnsTypes() {
                return StoryState.ColumnsTypes;
            }
            @Override
            public final String[] getPostCreationSql() {
                final String indexColumn1 = "url";
                final String indexColumn2 = "state";

                // The unique index on (url, state) lets one url have rows with states 1 and 2, but
                // rejects a second row with the same url and state pair.
                return new String[]{
                        String.format(Locale.US, "CREATE INDEX %1$s_%2$s_Index ON %1$s ( %2$s );", getTableName(), indexColumn1),
                        String.format(Locale.US, "CREATE UNIQUE INDEX %1$s_%2$s_%3$s_Index on %1$s ( %2$s, %3$s );", getTableName(), indexColumn1, indexColumn2),
                };
            }
        };
    }
}
