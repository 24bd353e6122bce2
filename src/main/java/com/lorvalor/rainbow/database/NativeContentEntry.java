/*
 * Holds one row of the NativeContentEntry table, which pairs a source URL and hash with a content
 * URL and hash. The static Columns and ColumnsTypes arrays, exposed through getTableDescription,
 * define the schema. The Cursor constructor fills fields by matching column names, and the getters
 * and setters expose them. No index statements are supplied.
 */
package com.lorvalor.rainbow.database;

import android.database.Cursor;

import java.util.Date;

public class NativeContentEntry {
    public static final String TAG = NativeContentEntry.class.getName();
    public static final String[] Columns;
    public static final String[] ColumnsTypes;

    static {
        // Parallel arrays: Columns[i] has SQL type ColumnsTypes[i]. contentHash is UNIQUE ON
        // CONFLICT IGNORE, so a second row with the same content hash is skipped on insert;
        // sourceUrl is the primary key.
        Columns = new String[]{"sourceUrl", "contentUrl", "contentHash", "sourceHash", "lmt", "type", "last_touched"};
        ColumnsTypes = new String[]{"TEXT PRIMARY KEY", "TEXT", "INTEGER NOT NULL UNIQUE ON CONFLICT IGNORE DEFAULT 0", "INTEGER NOT NULL", "INTEGER", "TEXT", "INTEGER"};
    }

    protected Long sourceHash;
    protected String sourceUrl;
    protected Long contentHash;
    protected String contentUrl;
    protected int type;
    public Date lmt;

    public NativeContentEntry() {}

    /**
     * Copies only recognised column names. The schema's last_touched column has no field and is
     * ignored, and columns missing from the cursor leave their fields at defaults.
     */
    public NativeContentEntry(Cursor cursor) {
        final int numCols = cursor.getColumnNames().length;
        for (int ii = 0; ii < numCols; ii++) {
            String colname = cursor.getColumnNames()[ii];
            if ("sourceUrl".equals(colname)) {
                sourceUrl = cursor.getString(ii);
            } else if ("sourceHash".equals(colname)) {
                sourceHash = cursor.getLong(ii);
            } else if ("lmt".equals(colname)) {
                lmt = cursor.isNull(ii) ? null : new Date(cursor.getLong(ii));
            } else if ("contentUrl".equals(colname)) {
                contentUrl = cursor.getString(ii);
            } else if ("contentHash".equals(colname)) {
                contentHash = cursor.getLong(ii);
            } else if ("type".equals(colname)) {
                // A NULL type becomes -1 rather than 0.
                type = cursor.isNull(ii) ? -1 : cursor.getInt(ii);
            }
        }
    }

    public static ITableDescription getTableDescription() {
        return new ITableDescription() {
            @Override
            public final String getTableName() {
                return "NativeContentEntry";
            }

            @Override
            public final String[] getColumns() {
                return NativeContentEntry.Columns;
            }

            @Override
            public final String[] getColumnsTypes() {
                return NativeContentEntry.ColumnsTypes;
            }

            @Override
            public final String[] getPostCreationSql() {
                // Returns null rather than an empty array, so no statements run after table
                // creation.
                return null;
            }
        };
    }

    public final Long getSourceHash() {
        return sourceHash;
    }

    public final void setSourceHash(final Long sourceHash) {
        this.sourceHash = sourceHash;
    }

    public final String getSourceUrl() {
        return sourceUrl;
    }

    public final void setSourceUrl(final String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public final String getContentUrl() {
        return contentUrl;
    }

    public final void setContentUrl(final String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public final int getType() {
        return type;
    }

    public final void setType(final int type) {
        this.type = type;
    }

    public final Long getContentHash() {
        return contentHash;
    }

    public final void setContentHash(final Long contentHash) {
        this.contentHash = contentHash;
    }

    @Override
    public String toString() {
        return "NativeContentEntry{" +
                "sourceHash=" + sourceHash +
                ", contentHash=" + contentHash +
                ", sourceUrl='" + sourceUrl + '\'' +
                ", contentUrl='" + contentUrl + '\'' +
                ", lmt=" + lmt +
                ", type=" + type +
                '}';
    }
}
