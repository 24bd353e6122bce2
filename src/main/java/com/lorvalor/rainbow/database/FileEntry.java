/*
 * Maps one cached download to a row of the "FileEntry" table and back. The column names and SQL
 * types sit in two parallel static arrays, and getTableDescription hands them out together with
 * two index statements. The Cursor constructor fills fields by matching column names; unless
 * skipBinary is set, parseBinary turns the binary blob back into an object chosen by the row's
 * type column. getContentValues goes the other way and writes the object as JSON bytes through
 * putAsJson. The int type codes pick the file extension in getFileNameFromKey and the parser in
 * parseBinary.
 */
package com.lorvalor.rainbow.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lorvalor.rainbow.model.BundleManifest;
import com.lorvalor.rainbow.model.DateTimeDeserializer;
import com.lorvalor.rainbow.model.DateTimeSerializer;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.NativeContentStubListDeserializer;
import com.lorvalor.rainbow.model.Section;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.model.SectionLayoutDeserializer;
import com.lorvalor.rainbow.model.SuperJson;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FileEntry {
    protected static final String TAG = FileEntry.class.getSimpleName();
    /**
     * Columns and ColumnsTypes are parallel: entry i of one names the column whose SQL type is
     * entry i of the other, so the two must be edited together.
     */
    public static final String[] Columns;
    public static final String[] ColumnsTypes;
    /**
     * Type codes kept in the type column. parseBinary also tests a literal 13, which none of these
     * constants holds.
     */
    public static int SuperJson = 0;
    public static int Section = 1;
    public static int Blog = 2;
    public static int Global = 3;
    public static int Comics = 4;
    public static int Archive = 5;
    public static int Gallery = 6;
    public static int Manifest = 7;
    public static int NativeConent = 8;
    public static int Image = 9;
    public static int WebRequest = 10;
    public static int LayoutMap = 11;
    public static int Movie = 12;
    private long _id = -1;
    /**
     * Size in bytes; when a binary is present, getContentValues writes the JSON byte length into
     * the size column instead of this value.
     */
    public long size = 0;
    protected Long hash;
    protected String fullUrl;
    protected String localFilePath;
    protected int type;
    /**
     * Parsed form of the blob column; its runtime class depends on type, e.g. a BundleManifest
     * when type is Manifest.
     */
    protected Object binary;
    /**
     * Kept in the row as epoch milliseconds; a null value on write is replaced by the current
     * time.
     */
    public Date lmt;
    protected Date lastTouched;
    public String bundle;
    static {
        Columns = new String[]{"fullUrl",                   "hash",                                        "lmt", "size", "localFilePath", "type", "last_touched", "binary", "bundle"};
        // hash is UNIQUE ON CONFLICT IGNORE, so SQLite silently skips an insert whose hash already
        // exists instead of failing; fullUrl is the primary key.
        ColumnsTypes = new String[]{"TEXT PRIMARY KEY", "INTEGER NOT NULL UNIQUE ON CONFLICT IGNORE DEFAULT 0", "INTEGER",    "INTEGER", "TEXT",           "INTEGER",      "INTEGER",        "BLOB",   "TEXT"};
    }

    /**
     * Empty entry for callers that fill the fields through setters.
     */
    public FileEntry() {
    }

    /**
     * Copies only the columns the cursor actually has, so a partial projection leaves the rest at
     * their defaults (hash null, size 0, type 0). skipBinary is unboxed when a binary column is
     * present, so it must not be null there.
     */
    public FileEntry(final Cursor cursor, final Boolean skipBinary) {
        final int colCount = cursor.getColumnNames().length;

        for (int i = 0; i < colCount; i++) {
            final String columnName = cursor.getColumnNames()[i];

            if ("fullUrl".equals(columnName)) {
                fullUrl = cursor.getString(i);
            } else if ("hash".equals(columnName)) {
                hash = cursor.getLong(i);
            } else if ("lmt".equals(columnName)) {
                // A NULL timestamp stays null instead of becoming epoch 0.
                lmt = cursor.isNull(i) ? null : new Date(cursor.getLong(i));
            } else if ("size".equals(columnName)) {
                size = cursor.getInt(i);
            } else if ("localFilePath".equals(columnName)) {
                localFilePath = cursor.getString(i);
            } else if ("type".equals(columnName)) {
                // A NULL type becomes -1, which matches none of the type codes.
                type = cursor.isNull(i) ? -1 : cursor.getInt(i);
            } else if ("last_touched".equals(columnName)) {
                lastTouched = cursor.isNull(i) ? null : new Date(cursor.getLong(i));
            } else if ("binary".equals(columnName)) {
                // parseBinary reads the type column from the cursor itself, so it works even if
                // the type column comes later in this loop.
                if (!skipBinary) binary = parseBinary(cursor, i);
            } else if ("bundle".equals(columnName)) {
                bundle = cursor.getString(i);
            }
        }
    }

    /**
     * Builds an entry from known values; lastTouched must be non-null before getContentValues is
     * called.
     */
    public FileEntry(final Long hash,
                     final String fullUrl,
                     final Date lmt,
                     final long size,
                     final String localFilePath,
                     final int type,
                     final Date lastTouched,
                     final Object binary,
                     final String bundle) {

        this.hash          = hash;
        this.fullUrl       = fullUrl;
        this.lmt           = lmt;
        this.size          = size;
        this.localFilePath = localFilePath;
        this.type          = type;
        this.lastTouched   = lastTouched;
        this.binary        = binary;
        this.bundle        = bundle;
    }

    public final Long getHash() {
        return hash;
    }

    public final void setHash(final Long hash) {
        this.hash = hash;
    }

    public final String getFullUrl() {
        return fullUrl;
    }

    public final void setFullUrl(final String fullUrl) {
        this.fullUrl = fullUrl;
    }

    public final String getLocalFilePath() {
        return localFilePath;
    }

    public final void setLocalFilePath(final String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public final int getType() {
        return type;
    }

    public final Date getLastTouched() {
        return lastTouched;
    }

    public final void setLastTouched(final Date lastTouched) {
        this.lastTouched = lastTouched;
    }

    public final Object getBinary() {
        return binary;
    }

    public final void setBinary(final Object binary) {
        this.binary = binary;
    }

    public final void setType(final int type) {
        this.type = type;
    }

    /**
     * Turns the key's String hashCode into base 36 (Character.MAX_RADIX) and keeps the minus sign
     * of a negative hash. For example, a hashCode of 35 gives "z", and "z.mp4" when type is Movie.
     */
    public static String getFileNameFromKey(final String key, final int type) {
        if (key == null) throw new IllegalArgumentException("key can not be null");
        String hash = Long.toString(key.hashCode(), Character.MAX_RADIX);

        /* Movies are saved with the .mp4 file extension */
        if (type == FileEntry.Movie) {
            hash = hash + ".mp4";
        }

        return hash;
    }


    /**
     * Gets the file type based on the content type of the content.
     */
    public static int getTypeFromContentType(final String contentType) {
        // mp4 videos are marked as movies, images as images, everything else as a web request.
        if (!TextUtils.isEmpty(contentType)) {
            // Only the exact string "video/mp4" counts as a movie. A value with parameters, such
            // as "video/mp4; codecs=avc1", falls through to WebRequest, and so does a null or
            // empty content type.
            if (contentType.equals("video/mp4")) {
                return FileEntry.Movie;
            } else if (contentType.startsWith("image/")) {
                return FileEntry.Image;
            }
        }

        return WebRequest;
    }


    /**
     * Builds the row to insert or update. lastTouched must be set, or its getTime call throws; a
     * missing lmt is logged and replaced by the current time.
     */
    public ContentValues getContentValues() {
        final ContentValues values = new ContentValues();
        values.put("hash", hash);
        values.put("fullUrl", fullUrl);
        if (lmt != null) {
            values.put("lmt", lmt.getTime());
        } else {
            Log.e(TAG, "No lmt found for content [" + fullUrl + "] using current time");
            values.put("lmt", System.currentTimeMillis());
        }
        values.put("size", size);
        values.put("localFilePath", localFilePath);
        values.put("type", type);
        values.put("last_touched", lastTouched.getTime());
        // A null binary skips serialization. Otherwise the JSON byte length replaces the size put
        // above: a binary serialized as "{}" stores size 2. A result of 0 keeps the field's size.
        final int schemaVersionFromBytes = binary == null ? 0 : putAsJson(values, binary);
        if (schemaVersionFromBytes > 0) {
            values.put("size", schemaVersionFromBytes);
        }
        values.put("bundle", bundle);

        return values;
    }

    /**
     * Serializes binary with Gson, writing Dates through DateTimeSerializer, and puts the bytes
     * under "binary". It returns the byte count, or 0 if an IncompatibleClassChangeError is
     * caught; in that case no binary value is put.
     */
    protected static int putAsJson(ContentValues values, Object binary) {
        try {
            final GsonBuilder gsonBuilder = new GsonBuilder()
                    .registerTypeAdapter(Date.class,new DateTimeSerializer());
            Gson gson = gsonBuilder.create();
            final String json = gson.toJson(binary);
            // getBytes uses the platform default charset, which is UTF-8 on Android and so matches
            // the UTF-8 decoding in parseBinary.
            byte[] bytes = json == null ? null : json.getBytes();
            values.put("binary", bytes);
            return bytes == null ? 0 : bytes.length;
        } catch (IncompatibleClassChangeError e) {
            Log.e(TAG, String.valueOf(e));
        }
        return 0;
    }


    @Override
    public String toString() {
        // Leaves out hash, binary and bundle.
        return fullUrl + "," + lmt + "," + size + "," + localFilePath + "," + type + "," + lastTouched;
    }

    /**
     * Gives a schema builder the table name, the parallel column arrays and the index statements
     * to run after creation.
     */
    public static ITableDescription getTableDescription() {
        return new ITableDescription() {
            @Override
            public final String getTableName() {
                return "FileEntry";
            }

            @Override
            public final String[] getColumns() {
                return FileEntry.Columns;
            }

            @Override
            public final String[] getColumnsTypes() {
                return FileEntry.ColumnsTypes;
            }

            @Override
            public final String[] getPostCreationSql() {
                final String indexColumn1 = "localFilePath";
                final String indexColumn2 = "hash";

				// Yields e.g. "CREATE INDEX FileEntry_localFilePath_Index ON FileEntry (
				// localFilePath );" and the same for hash; Locale.US keeps the formatting
				// independent of the device locale.
				return new String[]{
				        String.format(Locale.US, "CREATE INDEX %1$s_%2$s_Index ON %1$s ( %2$s );", getTableName(), indexColumn1),
				        String.format(Locale.US, "CREATE INDEX %1$s_%2$s_Index ON %1$s ( %2$s );", getTableName(), indexColumn2),
				};
            }
        };
    }

    /**
     * True for the four type codes parseBinary decodes by constant. Code 13, which parseBinary
     * also decodes, returns false here.
     */
    public static boolean hasBinaryContent(final int type) {
        return type == SuperJson || type == Manifest || type == NativeConent || type == LayoutMap;
    }

    /**
     * Returns null for a NULL blob, for a blob that cannot be read or decoded, and for a type with
     * no parser. The type comes from the cursor's type column, not from the field.
     */
    protected Object parseBinary(final Cursor cursor, final int index) {
        if (cursor.isNull(index)) return null;
        final int typeIndex = cursor.getColumnIndex("type");
        final int type = cursor.isNull(typeIndex) ? -1 : cursor.getInt(typeIndex);
        final String json;
        // Any failure while reading or decoding the blob is logged and turned into a null result
        // instead of propagating.
        try {
            json = new String(cursor.getBlob(index), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Unable to get blob and convert to String", e);
            return null;
        }

        if (type == NativeConent) {
            return NativeContent.parse(json);
        } else if (type == Manifest) {
            // Manifest and SuperJson both go through createGson, so their Dates and SectionLayouts
            // use its custom deserializers.
            return createGson().fromJson(json, BundleManifest.class);
        } else if (type == SuperJson) {
            return createGson().fromJson(json, SuperJson.class);
        } else if (type == LayoutMap) {
            // Nested stub lists are read with their own deserializer
            final TypeToken<List<NativeContentStub>> nativeProbableTypeToken = new TypeToken<List<NativeContentStub>>() {};
            final GsonBuilder gsonBuilder = new GsonBuilder()
                    .registerTypeAdapter(nativeProbableTypeToken.getType(), new NativeContentStubListDeserializer());
            Gson gson = gsonBuilder.create();
            // Builds its own Gson without createGson's adapters; the result is a HashMap from
            // String to SectionLayout, and any List<NativeContentStub> met while parsing goes
            // through NativeContentStubListDeserializer.
            return gson.fromJson(json, (new TypeToken<HashMap<String,SectionLayout>>(){}).getType());
        } else if (type == 13) {
            // A plain Gson with no custom adapters parses type 13 into a List<Section>.
            return new Gson().fromJson(json, new TypeToken<List<Section>>() {}.getType());
        }
        return null;
    }

    /**
     * Builds a new Gson on each call. serializeNulls only affects output, so it has no effect on
     * the fromJson calls made with it here.
     */
    protected static Gson createGson() {
        final GsonBuilder gsonBuilder = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTimeDeserializer(2, 2))
                .registerTypeAdapter(SectionLayout.class, new SectionLayoutDeserializer());
        gsonBuilder.serializeNulls();
        return gsonBuilder.create();
    }

}
