/*
 * Declares the UserPreferenceEntryTemp table with exactly UserPreferenceEntry's columns and types,
 * returning the shared arrays themselves rather than copies, so a change to that schema applies
 * here as well; no post-creation SQL runs.
 */
package com.lorvalor.rainbow.database;

public final class UserPreferenceEntryTemp extends UserPreferenceEntry {

    public static ITableDescription getTableDescription() {
        return new ITableDescription() {
            @Override
            public final String getTableName() {
                return "UserPreferenceEntryTemp";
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
