/*
 * Describes the WormholePushMessage SQLite table and maps one push message onto a row of it.
 * getTableDescription exposes the table name and the parallel Columns and ColumnsTypes arrays,
 * where entry i of one gives the type of entry i of the other. Instances are built field by field
 * or copied from a PushMessage, and getContentValues turns one into ContentValues keyed by the
 * same column names. getSortOrder supplies newest-first ordering for queries.
 */
package com.lorvalor.rainbow.database;

import android.content.ContentValues;

import com.lorvalor.rainbow.push.PushMessage;

import java.util.Locale;

public class WormholePushMessage {

    public static ITableDescription getTableDescription() {
        return new ITableDescription() {
            @Override
            public String getTableName() {
                return "WormholePushMessage";
            }

            @Override
            public String[] getColumns() {
                return Columns;
            }

            @Override
            public String[] getColumnsTypes() {
                return ColumnsTypes;
            }

            @Override
            public String[] getPostCreationSql() {
                // Returns null, not an empty array; the table declares no statements to run after
                // creation.
                return null;
            }
        };
    }

    public WormholePushMessage(String contentUrl, String message, String type, long sequence, long expires, long publishedTimestamp, String action, String title) {
        this.contentUrl = contentUrl;
        this.message = message;
        this.type = type;
        this.sequence = sequence;
        this.expires = expires;
        this.publishedTimestamp = publishedTimestamp;
        this.action = action;
        this.title = title;
    }

    /**
     * Copies every field from the PushMessage; its getUrl value becomes content_url.
     */
    public WormholePushMessage(PushMessage message) {
        this.contentUrl = message.getUrl();
        this.message = message.getMessage();
        this.type = message.getType();
        this.sequence = message.getSequence();
        this.expires = message.getExpires();
        this.publishedTimestamp = message.getPublishedTimestamp();
        this.action = message.getAction();
        this.title = message.getTitle();
    }

    /**
     * Order and length must match ColumnsTypes, and each name must match a key written in
     * getContentValues.
     */
    public static final String[] Columns = {
            "content_url",
            "message",
            "type",
            "sequence",
            "expires",
            "published_timestamp",
            "action",
            "title"
    };

    /**
     * content_url is the primary key with ON CONFLICT REPLACE, so storing a message whose URL is
     * already present replaces the old row instead of failing.
     */
    public static final String[] ColumnsTypes = {
            "TEXT NOT NULL PRIMARY KEY ON CONFLICT REPLACE", // Content Url
            "TEXT NOT NULL",                                 // Message
            "TEXT NOT NULL",                                 // Type
            "INTEGER",                                       // Sequence
            "INTEGER",                                       // Expires
            "INTEGER DEFAULT CURRENT_TIMESTAMP",             // Published Timestamp
            "TEXT NOT NULL",                                 // Action
            "TEXT"                                           // Title
    };

    private String contentUrl;

    private String message;

    private String type;

    private long sequence;

    private long expires;

    private long publishedTimestamp;

    private String action;
    private String title;

    public String getContentUrl() {
        return contentUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public long getSequence() {
        return sequence;
    }

    public long getExpires() {
        return expires;
    }

    public long getPublishedTimestamp() {
        return publishedTimestamp;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The three long fields are primitives, so they are always written, as 0 when unset, and the
     * CURRENT_TIMESTAMP default on published_timestamp never applies to rows built here. A null
     * string is stored as SQL NULL, which the NOT NULL columns content_url, message, type and
     * action reject.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("content_url", getContentUrl());
        contentValues.put("message", getMessage());
        contentValues.put("type", getType());
        contentValues.put("sequence", getSequence());
        contentValues.put("expires", getExpires());
        contentValues.put("published_timestamp", getPublishedTimestamp());
        contentValues.put("action", getAction());
        contentValues.put("title", getTitle());
        return contentValues;
    }

    public static String getSortOrder() {
        // Yields the clause published_timestamp DESC, so the most recently published rows come
        // first; Locale.US keeps the formatted text independent of the device locale.
        return String.format(Locale.US, "%s DESC", "published_timestamp");
    }
}
