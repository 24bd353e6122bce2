/*
 * Names a table, its parallel column and type arrays, and post-creation SQL.
 */
package com.lorvalor.rainbow.database;

public interface ITableDescription {
    String getTableName();

    String[] getColumns();

    String[] getColumnsTypes();

    String[] getPostCreationSql();
}
