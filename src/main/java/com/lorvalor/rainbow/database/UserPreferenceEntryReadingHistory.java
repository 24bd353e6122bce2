/*
 * Gives the UserPreferenceEntryReadingHistory table the same eight columns and types as
 * UserPreferenceEntry, by returning the very same arrays, so its rows have the same shape and any
 * change to that schema applies here too; no post-creation SQL is given.
 */
package com.lorvalor.rainbow.database;

public final class UserPreferenceEntryReadingHistory extends UserPreferenceEntry {

    public static ITableDescription getTableDescription() {
        return new ITableDescription() {
            @Override
            public final String getTableName() {
                return "UserPreferenceEntryReadingHistory";
            }

            @Override
            public final String[] getColumns() {
                return UserPreferenceEntry.Columns;
            }

            @Override
            public final String[] getColumnsTypes() {
                return UserPreferenceEntry.ColumnsTypes;
            }

            @Override
            public final String[] getPostCreationSql() {
                return null;
            }
        };
    }
}
