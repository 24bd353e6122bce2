/*
 * SQLiteOpenHelper for the database named CacheMetadataDb. onCreate builds the six tables from
 * their ITableDescription objects. onUpgrade applies steps in source order, each gated by
 * oldVersion < N, so an upgrade from an old version runs every later step too. createTable turns a
 * description's parallel column-name and column-type arrays into a CREATE TABLE statement, then
 * runs any post-creation SQL.
 */
package com.lorvalor.rainbow.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.BundleManifest;
import com.lorvalor.rainbow.util.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/** SQLite helper that creates and upgrades the cache metadata database. */
public class CacheMetadataDb extends SQLiteOpenHelper {
  private final Context _context;

  /**
   * SQLiteOpenHelper compares this version with the one stored in the file to decide whether
   * onCreate or onUpgrade runs.
   */
  public CacheMetadataDb(final Context context, final int version) {
    super(context, "CacheMetadataDb", null, version);
    _context = context;
  }

  @Override
  public void onCreate(final SQLiteDatabase db) {
    ITableDescription[] tables = new ITableDescription[] {
      FileEntry.getTableDescription(),
      UserPreferenceEntry.getTableDescription(),
      StoryState.getTableDescription(),
      NativeContentEntry.getTableDescription(),
      UserPreferenceEntryReadingHistory.getTableDescription(),
      WormholePushMessage.getTableDescription()
    };
    // Tables are created in array order.
    for (ITableDescription table : tables) createTable(db, table);
  }

  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    // drop cached binaries and clear saved binaries from older versions
    if (oldVersion < 24) {
      // This step sits before the <18 step, so it runs first on any upgrade from below 24. At this
      // point the SavedEntry table still exists; it is dropped only in the <25 step.
      db.delete("FileEntry", "binary is not null", null);
      ContentValues emptyCv = new ContentValues();
      emptyCv.putNull("binary");
      db.update("SavedEntry", emptyCv, "binary is not null", null);
    }

    if (oldVersion < 18) {
      ITableDescription table = FileEntry.getTableDescription();
      String addColumnStatement = null;
      String[] cols = table.getColumns();
      // Finds the index of "bundle" so its type comes from the matching slot in getColumnsTypes;
      // if the column is absent, no ALTER runs.
      for (int i = 0; i < cols.length; i++) {
        if ("bundle".equals(cols[i])) {
          addColumnStatement = String.format(Locale.US,
              "ALTER TABLE %s ADD COLUMN %s %s",
              "FileEntry",
              cols[i],
              table.getColumnsTypes()[i]);
          break;
        }
      }
      if (addColumnStatement != null) db.execSQL(addColumnStatement);

      // Reads FileEntry rows where type = 7. For each BundleManifest binary, every URL key in its
      // LMT lookup gets its bundle field set to the manifest's name.
      for (FileEntry fileEntry : Utils.getFileEntries(String.format(
          Locale.US,
          "%s = %s", "type", 7
      ), null, false, db)) {
        Object obj = fileEntry.getBinary();
        if (obj instanceof BundleManifest) {
          BundleManifest bm = (BundleManifest)obj;
          HashMap<String, Date> lookup = bm.getLmtLookUp();
          // Manifests with no lookup map are skipped.
          if (lookup == null) {
            continue;
          }
          for (String key : lookup.keySet()) {
            FileEntry file = Utils.getFileEntry(key, db);
            if (file != null) {
              file.bundle = bm.getName();
              // The row is matched by its escaped fullUrl and rewritten in full with
              // CONFLICT_REPLACE.
              db.updateWithOnConflict("FileEntry",
                  file.getContentValues(),
                  String.format(Locale.US, "%s = %s", "fullUrl", DatabaseUtils.sqlEscapeString(key)),
                  null,
                  SQLiteDatabase.CONFLICT_REPLACE);
            }
          }
        }
      }
    }
    // version 19 forces a comics update
    if(oldVersion < 19) {
      // Runs for any upgrade that starts below 19, including ones that go straight past 19.
      RainbowApplication application = RainbowApplication.getInstance();
      // Calls notifyUpdate on the object from getComicsIC; this is the only upgrade step that acts
      // outside the database.
      application.getComicsIC().notifyUpdate();
    }

    // Any upgrade that starts below 21 runs these deletes.
    if (oldVersion < 21) {
      // remove any superjsons from cache
      db.delete("FileEntry", "type = " + FileEntry.SuperJson, null);
      // also remove any saved bundle ads manifest data
      db.delete("FileEntry", "fullUrl like '%bundle-ads-manifest.json'", null);
    }

    // moving from saved entries to saved story items
    if(oldVersion < 25) {
      // Creates the table, then copies each SavedEntry row into it with the fixed values 8, 0, 0
      // and the current date. CONFLICT_REPLACE lets a later row with the same key overwrite an
      // earlier one.
      createTable(db, UserPreferenceEntry.getTableDescription());
      Log.d(CacheMetadataDb.class.getSimpleName(), "created UserPreferenceEntry table");
      Cursor oldSaveEntries = null;
      try {
        oldSaveEntries = db.query("SavedEntry",
                SavedEntry.Columns,
                null, null, null, null, null);
        while (oldSaveEntries.moveToNext()) {
          SavedEntry savedEntry = new SavedEntry(oldSaveEntries, false);
          UserPreferenceEntry userPreferenceEntry = new UserPreferenceEntry(
                  savedEntry.getHash(),
                  savedEntry.getFullUrl(),
                  savedEntry.getLocalFilePath(),
                  savedEntry.getBinary(),
                  8,
                  0,
                  0,
                  new Date());
          long rec = db.insertWithOnConflict("UserPreferenceEntry", null,
                  userPreferenceEntry.getContentValues(),
                  SQLiteDatabase.CONFLICT_REPLACE);
          Log.d(CacheMetadataDb.class.getSimpleName(), "update rec :" + rec);
        }
        // SavedEntry is dropped only after every row is copied; if the query or an insert throws,
        // the finally block still closes the cursor.
        db.execSQL("DROP TABLE IF EXISTS SavedEntry");
      } finally {
        if (oldSaveEntries != null)
        oldSaveEntries.close();
      }
      Log.d(CacheMetadataDb.class.getSimpleName(), "done updating new saved entries");
    }

    // Tables added in later versions are created here for upgrades; onCreate makes them for fresh
    // installs.
    if (oldVersion < 26) {
      createTable(db, NativeContentEntry.getTableDescription());
    }

    // Rebuild the UserPreferenceEntry table through a temporary copy.
    if (oldVersion < 28) {
      // SELECT * relies on UserPreferenceEntry's column order matching the temp table's. OR IGNORE
      // skips rows that break the temp table's constraints. The old table is then dropped and the
      // copy renamed, so the new schema takes the UserPreferenceEntry name.
      createTable(db, UserPreferenceEntryTemp.getTableDescription());
      db.execSQL("INSERT OR IGNORE INTO UserPreferenceEntryTemp SELECT * FROM UserPreferenceEntry");
      db.execSQL("DROP TABLE UserPreferenceEntry");
      db.execSQL("ALTER TABLE UserPreferenceEntryTemp RENAME TO UserPreferenceEntry");
      Log.d(CacheMetadataDb.class.getSimpleName(), "done fixing new saved entries");
    }

    if (oldVersion < 29) {
      createTable(db, UserPreferenceEntryReadingHistory.getTableDescription());
    }

    if (oldVersion < 30) {
      createTable(db, WormholePushMessage.getTableDescription());
    }
  }

  /**
   * For example, columns {"a","b"} with types {"TEXT","INTEGER"} on table T give "CREATE TABLE T
   * (a TEXT, b INTEGER);". The types array must be at least as long as the columns array.
   */
  private static void createTable(SQLiteDatabase db, ITableDescription table) {
    StringBuilder mapCreateSql = new StringBuilder();
    mapCreateSql.append("CREATE TABLE ");
    mapCreateSql.append(table.getTableName());
    mapCreateSql.append(" (");

    String[] columns = table.getColumns();
    String[] columnTypes = table.getColumnsTypes();
    for (int i = 0; i < columns.length; i++) {
      if (i > 0) mapCreateSql.append(", ");
      mapCreateSql.append(columns[i]);
      mapCreateSql.append(" ");
      mapCreateSql.append(columnTypes[i]);
    }
    mapCreateSql.append(");");

    db.execSQL(mapCreateSql.toString());

    // A null array means no extra statements; otherwise each one runs in array order after the
    // table exists.
    if (table.getPostCreationSql() != null) {
      for (String sql : table.getPostCreationSql()) db.execSQL(sql);
    }
  }

}
