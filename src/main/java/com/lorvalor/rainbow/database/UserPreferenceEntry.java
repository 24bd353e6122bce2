/*
 * Maps a user-preference row, a FileEntry narrowed to eight columns and extended with savedType
 * and popularity, to and from the database. UserPreferenceEntryReadingHistory and
 * UserPreferenceEntryTemp reuse its column arrays under their own table names. The Cursor
 * constructor reads each column by name lookup. parseBinary turns the blob into NativeContent or a
 * UserPreferenceMap depending on the type column, and getContentValues writes all eight columns
 * back with the blob as JSON.
 */
package com.lorvalor.rainbow.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.lorvalor.rainbow.model.UserPreferenceMap;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;

import java.util.Date;

public class UserPreferenceEntry extends FileEntry {
    public static final String[] Columns = {
            "fullUrl",     "hash",                                          "localFilePath", "binary", "type",        "savedType",  "popularity",                      "last_touched"
    };

    /**
     * Unlike FileEntry, hash here is neither unique nor ignored on conflict; only fullUrl, the
     * primary key, must be unique.
     */
    public static final String[] ColumnsTypes = {
            "TEXT PRIMARY KEY", "INTEGER NOT NULL DEFAULT 0", "TEXT",            "BLOB",   "INTEGER",      "INTEGER", "INTEGER DEFAULT 0",  "INTEGER"
    };

    public static int TYPE_NATIVECONTENT_ARTICLE = 0;
    public static int TYPE_NATIVECONTENT_GALLERY = 1;
    public static int TYPE_NATIVECONTENT_VIDEO   = 2;
    public static int TYPE_SECTION               = 3;
    /**
     * Each kept in its own column; popularity defaults to 0 in the schema.
     */
    protected int savedType;
    protected int popularity;

    public UserPreferenceEntry() {
    }

    /**
     * lastTouched must be non-null, because getContentValues calls getTime on it.
     */
    public UserPreferenceEntry(Long hash,
                               String fullUrl,
                               String localFilePath,
                               Object binary,
                               int type,
                               int savedType,
                               int popularity,
                               Date lastTouched) {
        this.hash          = hash;
        this.fullUrl       = fullUrl;
        this.localFilePath = localFilePath;
        this.binary        = binary;
        this.type          = type;
        this.savedType     = savedType;
        this.popularity    = popularity;
        this.lastTouched   = lastTouched;
    }

    public final int getSavedType() {
        return savedType;
    }

    /**
     * Looks up every column by name, so the cursor must carry all eight. parseBinary reads type
     * from the cursor itself, so it does not depend on the type field assigned after it.
     */
    public UserPreferenceEntry(final Cursor cursor, final Boolean skipBinary) {
        hash          = cursor.getLong(cursor.getColumnIndex("hash"));
        fullUrl       = cursor.getString(cursor.getColumnIndex("fullUrl"));
        localFilePath = cursor.getString(cursor.getColumnIndex("localFilePath"));

        if (!skipBinary) binary = parseBinary(cursor, cursor.getColumnIndex("binary"));
        type        = cursor.getInt(cursor.getColumnIndex("type"));
        savedType   = cursor.getInt(cursor.getColumnIndex("savedType"));
        popularity  = cursor.getInt(cursor.getColumnIndex("popularity"));
        lastTouched = new Date(cursor.getLong(cursor.getColumnIndex("last_touched")));
    }

    @Override
    public final ContentValues getContentValues() {
        final ContentValues values = new ContentValues();
        values.put("hash", hash);
        values.put("fullUrl", fullUrl);
        values.put("localFilePath", localFilePath);
        // The byte count putAsJson returns is dropped because this table has no size column.
        putAsJson(values, binary);
        values.put("type", type);
        values.put("savedType", savedType);
        values.put("popularity", popularity);
        // Throws if lastTouched is null.
        values.put("last_touched", lastTouched.getTime());
        return values;
    }

    @Override
    protected final Object parseBinary(final Cursor cursor, final int index) {
        if (cursor.isNull(index)) return null;
        final int typeIndex = cursor.getColumnIndex("type");
        final int type = cursor.isNull(typeIndex) ? -1 : cursor.getInt(typeIndex);
        final String json;
        try {
            json = new String(cursor.getBlob(index), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Unable to get blob and convert to String", e);
            return null;
        }

        // Type NativeConent (8) gives NativeContent, and the literal 12 gives a UserPreferenceMap
        // through createGson. Any other type, including -1 for NULL, gives null.
        if (type == UserPreferenceEntry.NativeConent) {
            return NativeContent.parse(json);
        } else if (type == 12) {
            return createGson().fromJson(json, UserPreferenceMap.class);
        }

        return null;
    }

    public static ITableDescription getTableDescription() {
        return new ITableDescription() {
            @Override
            public final String getTableName() {
                return "UserPreferenceEntry";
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
                // No indexes are created for this table.
                return null;
            }
        };
    }
}
