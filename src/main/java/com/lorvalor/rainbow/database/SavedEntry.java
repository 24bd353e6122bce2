/*
 * Stores a saved native-content item as a FileEntry narrowed to four columns: fullUrl, hash,
 * localFilePath and binary. It reuses FileEntry's fields and putAsJson, but overrides reading and
 * writing so the blob is always NativeContent JSON. On read, type is fixed to NativeConent.
 */
package com.lorvalor.rainbow.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.lorvalor.rainbow.model.nativecontent.NativeContent;

public final class SavedEntry extends FileEntry {
    public static final String[] Columns = {
            "fullUrl"    , "hash"                                         , "localFilePath", "binary"
    };

    public static final String[] ColumnsTypes = {
            "TEXT PRIMARY KEY" , "INTEGER NOT NULL UNIQUE ON CONFLICT IGNORE DEFAULT 0", "TEXT",            "BLOB"
    };

    public static int TYPE_NATIVECONTENT_ARTICLE = 0;
    public static int TYPE_NATIVECONTENT_GALLERY = 1;
    public static int TYPE_NATIVECONTENT_VIDEO   = 2;
    public static int TYPE_SECTION               = 3;

    /**
     * Looks up all four columns by name, so the cursor must include each of them. Type is set to
     * NativeConent because the table has no type column.
     */
    public SavedEntry(final Cursor cursor, final Boolean skipBinary) {
        type = SavedEntry.NativeConent;
        fullUrl  = cursor.getString(cursor.getColumnIndex("fullUrl"));
        hash  = cursor.getLong(cursor.getColumnIndex("hash"));
        localFilePath  = cursor.getString(cursor.getColumnIndex("localFilePath"));
        if (!skipBinary) binary = parseBinary(cursor, cursor.getColumnIndex("binary"));
    }

    /*
    *  generate column values from saved entry object
    * */
    @Override
    public final ContentValues getContentValues() {
        // Writes just the four columns. The byte count putAsJson returns is dropped because the
        // table has no size column.
        ContentValues values = new ContentValues();
        values.put("hash", hash);
        values.put("fullUrl", fullUrl);
        values.put("localFilePath", localFilePath);
        putAsJson(values, binary);
        return values;
    }

    /*
    *  parse the embedded JSON blob as NativeContent
    */
    @Override
    protected final Object parseBinary(final Cursor cursor, final int index) {
        // Always parses the blob as NativeContent and ignores any type column.
        final String json;
        try {
            json = new String(cursor.getBlob(index), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Unable to get blob and convert to String in SavedEntry", e);
            return null;
        }
        return NativeContent.parse(json);
    }
}
