/*
 * Static helpers shared across the app: account setup, URL hashing and escaping, SQLite reads and
 * writes on the FileEntry and UserPreferenceEntry tables, stream-to-string reading, share
 * tracking, sentence splitting, parsing of positions, ranges and colors, short-timeout HTTP
 * fetches, browser launching and the update check. Database lookups build a WHERE clause with
 * placeholders and go through getFileEntries or getUserPreferenceFileEntries, which map each
 * cursor row to an entry and close the cursor in a finally block. Each public share overload
 * records analytics through trackShare first and then reaches the private share, which forwards to
 * the commons share helper. The two static date formatters are the only shared formatting state,
 * and getDateISOFormat resets the time zone of one of them before every parse.
 */
package com.lorvalor.rainbow.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.activities.MainActivity;
import com.lorvalor.rainbow.activities.PhoneMainActivity;
import com.lorvalor.rainbow.activities.SimpleWebViewActivity;
import com.lorvalor.rainbow.database.FileEntry;
import com.lorvalor.rainbow.database.UserPreferenceEntry;
import com.lorvalor.rainbow.model.AppUpdateConfig;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.network.InputStreamParser;
import com.lorvalor.rainbow.network.SimpleHTTP;
import com.lorvalor.rainbow.sync2.LmtStorage;
import com.lorvalor.rainbow.sync2.SharedPrefLmtStorage;
import com.lorvalor.rainbow.util.tracking.Measurement;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

@SuppressWarnings("SimpleDateFormat")
public class Utils {

  private final static String TAG = Utils.class.getSimpleName();
  private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

  /**
   * Compile-time store flags; isAppToBeUpdatedAndForced tests IS_AMAZON_BUILD before
   * IS_PLAYSTORE_BUILD, so with these values only the IS_PLAYSTORE_BUILD config section is read.
   */
  public static final boolean IS_AMAZON_BUILD = false;
  public static final boolean IS_PLAYSTORE_BUILD = true;
  public static final boolean IS_SAMSUNG_BUILD = false;

  /**
   * Used with matches(), so the whole model string must be either the literal phrase or "KF"
   * followed by two or more uppercase letters.
   */
  private static final Pattern KindleRegEx = Pattern.compile("(Kindle Fire|KF[A-Z]{2,})");
  /**
   * Twelve-hour clock with AM/PM in US locale, so a time of 14:05 formats as "2:05 PM".
   */
  private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("h:mm a", Locale.US);
  /**
   * Reads second-precision stamps with no zone; getDateISOFormat forces UTC before each parse.
   */
  private static final DateFormat ISO8601_FORMAT_WITHOUT_TIMEZONE = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss", Locale.US);

  /**
   * Codes rising with network generation, from 2G as 1 to 4G as 3.
   */
  public static int NET2G = 1;
  public static int NET3G = 2;
  public static int NET4G = 3;

  /**
   * Every existing account of this type is removed first, with no callback and without waiting for
   * removal to finish. The new account is named by innerUserId and stores refreshToken as its
   * password. A failure while adding is logged and sent to Crashlytics, but the Account object is
   * still returned, so a non-null result does not prove it was added.
   */
  public static Account createAccount(final AccountManager accountManager, String innerUserId, String refreshToken) {
    for (final Account account : accountManager.getAccountsByType("com.lorvalor.rainbow.Account")) {
      accountManager.removeAccount(account, null, null);
    }
    final Account account = new Account(innerUserId, "com.lorvalor.rainbow.Account");
    try {
      accountManager.addAccountExplicitly(account, refreshToken, null);
    } catch (Exception e) {
      Log.e(TAG, "createAccount", e);
      FirebaseCrashlytics.getInstance().recordException(e);
    }
    return account;
  }

  public static boolean isPIPSupported() {
    // Picture-in-picture is gated on API 26 (O) or higher.
    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
  }

  /**
   * Tags in a URL are client side only, just like a URL fragment. The server should never
   * see or use them.
   *
   * Two URLS that only differ in the #Tag may match in results, contents, etc.
   *
   * Returns a long, but all values are always positive as it's 0x00000000 to 0xFFFFFFFF
   */
  public static long getHashCode(String url) {
    // A null URL hashes as the empty string instead of throwing.
    if (url == null) {
      url = "";
    }

    // Everything from the first '#' is dropped, so "a/b#x" and "a/b" hash alike.
    int hashStart = url.indexOf('#');
    if (hashStart >= 0) {
      url = url.substring(0, hashStart);
    }
    // Masking reads the signed int hash as unsigned, so a hashCode of -1 becomes 4294967295.
    return url.hashCode() & 0xFFFFFFFFL;
  }

  public static String escapeUrl(String urlString) {
    Uri uri = Uri.parse(urlString);

    StringBuilder escaped = new StringBuilder();
    escaped.append(uri.getScheme()).append("://").append(uri.getAuthority());

    for (String part : uri.getPathSegments()) {
      escaped.append("/").append(Uri.encode(part));
    }

    if (uri.getQuery() != null) {
      escaped.append("?").append(uri.getQuery());
    }

    return escaped.toString();
  }


  /**
   * Finds all FileEntry rows that are older than the specified date, and returns them
   * without the binary attached
   *
   * @param creationDate Param to search the database with
   * @param sqldb The database to execute the query on
   * @return list of matching entries, or null if creationDate is null
   */
  public static List<FileEntry> getFileEntryBeforeDateNoBinary(Date creationDate, SQLiteDatabase sqldb) {
    List<FileEntry> entries = null;
    if (creationDate != null) {
      long creation = creationDate.getTime();

      // Both timestamps must be below the cutoff millis, which are written straight into the
      // clause: a cutoff of 1000 gives "last_touched < 1000 AND lmt < 1000".
      String query = String.format(Locale.US, "%s < %d AND %s < %d", "last_touched", creation, "lmt", creation);

      entries = getFileEntries(query, null, true, sqldb);
    }
    return entries;
  }

  /**
   * Retrieves an article matching the given fullUrl parameter, and returns a FileEntry POJO,
   * without the binary attachment
   *
   * @param fullUrl url to look for in the table
   * @param sqldb database to search on
   * @return The associated article data, or null if match not found
   */
  public static FileEntry getFileEntryNoBinary(String fullUrl, SQLiteDatabase sqldb) {

    String query = String.format(Locale.US, "%s = ?", "fullUrl");
    String[] args = new String[]{fullUrl};

    // The lookup has no ORDER BY, so if several rows share the URL, which one comes first is left
    // to SQLite.
    List<FileEntry> entries = getFileEntries(query, args, true, sqldb);

    if (entries.isEmpty()) {
      return null;
    }
    return entries.get(0);
  }

  /**
   * Retrieves an article matching the given fullUrl parameter, and returns a FileEntry POJO,
   * with the binary attachment
   *
   * @param fullUrl url to look for in the table
   * @param sqldb database to search on
   * @return The associated article data, or null if match not found
   */
  public static FileEntry getFileEntry(String fullUrl, SQLiteDatabase sqldb) {

    String selection = String.format(Locale.US, "%s = ?", "fullUrl");
    String[] args = new String[]{fullUrl};

    // false keeps the binary content in the mapped entry, unlike getFileEntryNoBinary.
    List<FileEntry> entries = getFileEntries(selection, args, false, sqldb);

    if (entries.isEmpty()) {
      return null;
    }
    return entries.get(0);
  }

  /**
   * Retrieves an article matching the given fullUrl parameter, and returns a UserPreferenceEntry POJO
   *
   * @param fullUrl url to look for in the table
   * @param sqldb database to search on
   * @return The associated article data, or null if match not found
   */
  public static UserPreferenceEntry getUserPreferenceSavedFileEntry(String fullUrl, SQLiteDatabase sqldb) {

    // savedType is 0 here, while the reading-history lookup and cleanup use 1.
    String selection = String.format(Locale.US, "%s = ? AND %s = %d", "fullUrl", "savedType", 0);
    String[] args = new String[]{fullUrl};

    List<UserPreferenceEntry> entries = getUserPreferenceFileEntries(selection, args, false, sqldb);

    if (entries.isEmpty()) {
      return null;
    }
    return entries.get(0);
  }

  /**
   * Reads the separate reading-history table directly instead of going through
   * getUserPreferenceFileEntries, still filters on savedType 1, and always maps content
   * (skipContent false). Returns null when no row matches.
   */
  public static UserPreferenceEntry getUserPreferenceReadingHistoryFileEntry(String fullUrl, SQLiteDatabase sqldb) {

    String selection = String.format(Locale.US, "%s = ? AND %s = %d", "fullUrl", "savedType", 1);
    String[] args = new String[]{fullUrl};

    List<UserPreferenceEntry> entries = new ArrayList<>();
    Cursor cursor = null;
    try {
      cursor = sqldb.query("UserPreferenceEntryReadingHistory", UserPreferenceEntry.Columns, selection, args, null, null, null);

      while (cursor.moveToNext()) {
        entries.add(new UserPreferenceEntry(cursor, false));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    if (entries.isEmpty()) {
      return null;
    }
    return entries.get(0);
  }

  /**
   * Runs the query on the UserPreferenceEntry table and wraps each row. The cursor is closed in
   * finally even if a row constructor throws, and that exception still reaches the caller.
   */
  private static List<UserPreferenceEntry> getUserPreferenceFileEntries(String selection, String[] args, boolean skipContent, SQLiteDatabase sqldb) {

    String table = "UserPreferenceEntry";
    List<UserPreferenceEntry> entries;
    Cursor cursor = null;
    try {
      cursor = sqldb.query(table, UserPreferenceEntry.Columns, selection, args, null, null, null);

      entries = new ArrayList<>();
      while (cursor.moveToNext()) {
        entries.add(new UserPreferenceEntry(cursor, skipContent));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return entries;
  }

  /**
   * With shouldAddContent true, all of the entry's column values are written along with the new
   * timestamp; otherwise only last_touched changes. Rows are matched by fullUrl and the count of
   * updated rows is returned, so 0 means the URL has no history row, and no row is inserted in
   * that case.
   */
  public static int touchUserPreferenceHistoryEntryRow(UserPreferenceEntry userPreferenceEntry, SQLiteDatabase sqldb, boolean shouldAddContent) {

    ContentValues contentValues = new ContentValues();
    if (shouldAddContent) {
      contentValues = userPreferenceEntry.getContentValues();
    }

    Date date = new Date();
    // last_touched is epoch millis from the current clock;
    // onlyKeepLatest15FromUserPreferenceReadingHistoryTable ranks rows by it.
    contentValues.put("last_touched", date.getTime());

    String whereClause = String.format(Locale.US, "%s = ?", "fullUrl");
    String[] args = new String[]{userPreferenceEntry.getFullUrl()};

    return sqldb.update("UserPreferenceEntryReadingHistory", contentValues, whereClause, args);
  }

  public static boolean cleanUpHistoryRecordsFromUserPreferenceTable(SQLiteDatabase sqldb) {
    boolean deleted = true;
    try {
      // Deletes the savedType 1 rows from the main preference table; any exception turns into a
      // false return instead of propagating.
      sqldb.delete("UserPreferenceEntry", "savedType = ?", new String[]{"1"});
    } catch (Exception exception) {
      deleted = false;
    }
    return deleted;
  }

  public static void onlyKeepLatest15FromUserPreferenceReadingHistoryTable(SQLiteDatabase sqldb) {
    // Keeps rows whose last_touched is among the 15 largest values. Rows are compared by
    // timestamp, not by identity, so rows that share one of those values are kept too and more
    // than 15 can remain.
    sqldb.execSQL("DELETE FROM UserPreferenceEntryReadingHistory WHERE last_touched NOT IN (SELECT "
        + "last_touched FROM UserPreferenceEntryReadingHistory ORDER BY last_touched DESC LIMIT 15)");
  }

  /**
   * Given a selection query, selectionArguments, a flag to indicate we are skipping binary data,
   * and the sqldb to execute on, generate a list of FileEntry POJOs
   *
   * @param selection the WHERE query
   * @param selectionArgs the placeholder values
   * @param skipContent if true, the content of the entry is not transferred to your POJO
   * @param sqldb database to search on
   * @return List of all entries from query
   */
  public static List<FileEntry> getFileEntries(String selection, String[] selectionArgs, boolean skipContent, SQLiteDatabase sqldb) {

    String table = "FileEntry";
    List<FileEntry> fileEntries;
    Cursor cursor = null;
    try {
      // A null selection returns every row of the table.
      cursor = sqldb.query(table, FileEntry.Columns, selection, selectionArgs, null, null, null);

      fileEntries = new ArrayList<>();
      while (cursor.moveToNext()) {
        fileEntries.add(new FileEntry(cursor, skipContent));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return fileEntries;
  }

  /**
   * This updates the last_touched time on the row.
   *
   * @param fileEntry POJO for the row
   * @param sqldb database to update the table on
   * @return How many rows updated
   */
  public static int touchFileEntryRow(FileEntry fileEntry, SQLiteDatabase sqldb) {

    ContentValues contentValues = new ContentValues();
    Date date = new Date();
    // Only last_touched is set; the result is the number of rows whose fullUrl matched.
    contentValues.put("last_touched", date.getTime());

    String whereClause = String.format(Locale.US, "%s = ?", "fullUrl");
    String[] args = new String[]{fileEntry.getFullUrl()};

    return sqldb.updateWithOnConflict("FileEntry", contentValues, whereClause, args, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * Remove an article matching the primary key mFullUrl from the provided fileEntry
   *
   * @param fileEntry article to remove from table. Uses mFullUrl as PK
   * @param sqldb Database to perform action on
   * @return How many rows affected by action
   */
  public static int deleteEntry(FileEntry fileEntry, SQLiteDatabase sqldb) {

    String whereClause = String.format(Locale.US, "%s = ?", "fullUrl");
    String[] args = new String[]{fileEntry.getFullUrl()};

    return sqldb.delete("FileEntry", whereClause, args);
  }

  public static String remoteUrlContentsToString(final String urlPath) {
    // The body is read whole by inputStreamToString; a null stream is mapped to null instead of
    // being read.
    return new SimpleHTTP<String>().getContentFromURL(urlPath, new InputStreamParser<String>() {
      @Override
      public String parseInputStream(InputStream inputStream) {
        if (inputStream != null) {
          return inputStreamToString(inputStream);
        }
        return null;
      }
    });
  }

  public static String inputStreamToString(InputStream in) {
    Scanner s = null;
    try {
      // Unbuffered streams are wrapped so the Scanner reads in chunks.
      if (!BufferedInputStream.class.isInstance(in)) {
        in = new BufferedInputStream(in);
      }
      // "\\A" matches only at the start of input, so the single token is the entire stream; an
      // empty stream has no token and yields "".
      s = new Scanner(in).useDelimiter("\\A");
      return s.hasNext() ? s.next() : "";
    } finally {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        IOUtils.closeQuietly(s);
      }
      // The input stream is closed quietly on every path, so callers must not reuse it after this
      // call.
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * Copies in 1 KB chunks until read reports no more bytes, then decodes with the platform default
   * charset; the stream is left open for the caller to close.
   */
  public static String readFromInputStream(InputStream inputStream)
      throws Exception {
    byte[] buffer = new byte[1024];
    int len = 0;
    ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
    while ((len = inputStream.read(buffer)) > 0) {
      bufferStream.write(buffer, 0, len);
    }
    return new String(bufferStream.toByteArray());
  }

  public static void share(Context context, String url, String shareText, String shareType, NativeContent nativeContent, boolean isFindMode,
      String type) {
    // Tracks with isInShareSheet false, then shares with request code 0, no callback intent and an
    // empty popup title.
    trackShare(context, url, nativeContent, isFindMode, false, type);
    share(context, url, shareText, shareType, 0, null, "");

  }

  public static void share(Context context, String url, String shareText, String shareType, NativeContent nativeContent, boolean isFindMode,
      boolean isInShareSheet, String type, String sharePopupTitle) {
    // Same as the overload above, but the share-sheet flag reaches tracking and the caller's popup
    // title is used.
    trackShare(context, url, nativeContent, isFindMode, isInShareSheet, type);
    share(context, url, shareText, shareType, 0, null, sharePopupTitle);

  }

  public static void share(Context context, String url, String shareText, String shareType, NativeContent nativeContent, boolean isFindMode, int requestCode,
      String type) {
    // Lets the caller choose the request code that is passed on to the share helper; tracking
    // still records isInShareSheet as false.
    trackShare(context, url, nativeContent, isFindMode, false, type);
    share(context, url, shareText, shareType, requestCode, null, type);
  }

  private static void share(final Context context, final String url, final String shareText, final String shareType, int requestCodeOut, final Intent callback,
      final String type) {
    // All public share overloads end here; the commons library's share helper receives the
    // arguments unchanged.
    com.evrerel.android.commons.util.Utils.share(context, url, shareText, shareType, requestCodeOut, callback, type);
  }


  private static void trackShare(Context context, String url, NativeContent story, boolean isFindMode, boolean isInShareSheet, String type) {
    String pageType;
    // On phones the page type depends on find mode ("browse" or "page-load"); on other devices it
    // is "article", and so is a null context, because isPhone returns false for it.
    if (isPhone(context)) {
      if (isFindMode) {
        pageType = "browse";
      } else {
        pageType = "page-load";
      }
    } else {
      pageType = "article";
    }

    Measurement.trackShare(Measurement.getMeasurementMap(), url, story, pageType, type, isInShareSheet);
  }

  public static String capitalize(String s) {
    if (s == null) {
      return null;
    }
    // The input is lowercased, then every word but the exact word "the" gets an uppercase first
    // letter, even at the start: "THE big DOG" gives "the Big Dog". split drops trailing empty
    // words, so trailing spaces vanish while inner runs of spaces are kept.
    String[] words = s.toLowerCase().split(" ");
    StringBuilder b = new StringBuilder();
    boolean first = true;
    for (String word : words) {
      if (first) {
        first = false;
      } else {
        b.append(" ");
      }
      if ("the".equals(word)) {
        b.append(word);
        continue;
      }
      for (int i = 0; i < word.length(); i++) {
        b.append(i == 0 ? Character.toUpperCase(word.charAt(i)) : word.charAt(i));
      }
    }
    return b.toString();
  }

  public static boolean isPhone(Context context) {
    // False for a null context or null resources; otherwise the is_phone boolean resource decides,
    // which can vary by resource qualifier.
    return context != null && context.getResources() != null && context.getResources().getBoolean(R.bool.is_phone);
  }

  public static Class<?> getMainActivityClass(Context context) {
    if (isPhone(context)) {
      return PhoneMainActivity.class;
    }
    return MainActivity.class;
  }

  public static ArrayList<String> getSentences(CharSequence seq) {
    ArrayList<String> sentences = new ArrayList<>();

    // Reused for every match to avoid allocations in the loop.
    StringBuilder sb = new StringBuilder();

		/* Match a sentence from seq. */
    Pattern p =
        Pattern.compile("# Match a sentence ending in punctuation or EOS.\n"
            + "[^.!?\\s]    # First char is non-punct, non-ws\n"
            + "[^.!?]*      # Greedily consume up to punctuation.\n"
            + "(?:          # Group for unrolling the loop.\n"
            + "  [.!?]      # (special) inner punctuation ok if\n"
            + "  (?!['\"]?\\s|$)  # not followed by ws or EOS.\n" + "  [^.!?]*    # Greedily consume up to punctuation.\n"
            + ")*           # Zero or more (special normal*)\n"
            + "[.!?]?       # Optional ending punctuation.\n"
            + "['\"]?       # Optional closing quote.\n"
            + "(?=\\s|$)", Pattern.MULTILINE | Pattern.COMMENTS);
    // Each match ends at whitespace or end of input; punctuation not followed by whitespace, as in
    // "3.5", stays inside the match.
    Matcher m = p.matcher(seq);
    while (m.find()) {
      String sentence = "";
      String previousSentence = null;

      // Get previous sentence
      int sizeOfList = sentences.size() - 1;
      if (sizeOfList >= 0) {
        previousSentence = sentences.get(sizeOfList);
      }

      sb.setLength(0);

      sentence = m.group();

      // If the sentence starts with a lowercase letter, it means we split in the incorrect place
      boolean insertSentenceIntoPreviousPos = sentence.matches("^[a-z].*");

      // If the previous sentence ends with an abbreviation, append this sentence to it
      boolean insertSentenceIntoNextPos = false;
      if (previousSentence != null) {
        // An uppercase letter and a period ending the previous sentence count as an abbreviation:
        // "Plan B." followed by "Then go." is stored as the single entry "Plan B. Then go.".
        insertSentenceIntoNextPos = previousSentence.matches(".*[A-Z][.]$");
      }

      // add the data to our list
      if (insertSentenceIntoPreviousPos || insertSentenceIntoNextPos) {
        if (previousSentence != null) {
          sb.append(previousSentence);
          sb.append(" ");
          sb.append(sentence);

          // replace previous sentence with the merged one
          sentences.set(sizeOfList, sb.toString());
        }
      } else {
        sentences.add(sentence);
      }
    }
    return sentences;
  }

  public static int parsePosition(String parsedPosition, int defaultPosition) {
    int position = defaultPosition;
    // Takes the integer before the first "||": "12||3||7" gives 12. Input with no "||", or with a
    // non-numeric head such as "x||3", returns defaultPosition.
    if (parsedPosition != null && parsedPosition.contains("||")) {
      String[] split = parsedPosition.split("[|][|]");

      if (split != null && split.length > 0 && split[0] != null) {
        try {
          position = Integer.parseInt(split[0]);
        } catch (NumberFormatException e) {
          position = defaultPosition;
        }
      }
    }

    return position;
  }


  /**
   * Needs at least three "||"-separated fields and reads the second and third as a pair:
   * "12||3||7" gives {3, 7}. Null input, fewer fields, a non-number or any negative value returns
   * null; the pair's order is not checked.
   */
  public static int[] parseRange(String parsedPosition) {
    String[] split = null;
    if (parsedPosition != null) {
      split = parsedPosition.split("[|][|]");
    }
    if (split == null || split.length < 3) {
      return null;
    }

    int[] ranges = new int[2];
    try {
      ranges[0] = Integer.parseInt(split[1]);
      ranges[1] = Integer.parseInt(split[2]);
      if (ranges[0] >= 0 && ranges[1] >= 0) {
        return ranges;
      }
    } catch (NumberFormatException ignored) {
    }
    return null;
  }

  public static boolean isAmazonDevice() {
    // && binds tighter than ||, so the one exact model string matches on any manufacturer, while
    // the pattern test needs the manufacturer match as well.
    return "SD4930UR".equalsIgnoreCase(Build.MODEL) || "Amazon".equals(Build.MANUFACTURER) && KindleRegEx.matcher(Build.MODEL).matches();
  }

  public static String detectAndroidVersion() {
    return Build.VERSION.RELEASE;
  }

  /**
   * Takes the first '#' followed by 8 hex digits, else 6, else 3. Because find() is used, the
   * color can sit anywhere in the text and surplus digits are ignored: "#1234567" yields "#123456"
   * and "#12345" yields "#123". Null input, no match or a value Color.parseColor rejects returns
   * defaultColor.
   */
  public static int parseColor(String colorHex, int defaultColor) {
    String color = null;

    if (colorHex != null) {

      Pattern p8 = Pattern.compile("#([a-fA-F0-9]{8})");
      Pattern p6 = Pattern.compile("#([a-fA-F0-9]{6})");
      Pattern p3 = Pattern.compile("#([a-fA-F0-9]{3})");

      Matcher m8 = p8.matcher(colorHex);
      Matcher m6 = p6.matcher(colorHex);
      Matcher m3 = p3.matcher(colorHex);

      // Eight digits are read by Color.parseColor as alpha first, then red, green and blue.
      if (m8.find()) {
        color = m8.group(0);
      } else if (m6.find()) {
        color = m6.group(0);
      } else if (m3.find()) {
        // Change shorthand to longhand
        color = m3.group(0).replaceAll("#", "");
        // Each shorthand digit is doubled, so "#abc" becomes "#aabbcc".
        color = "#".concat(color.substring(0, 1).concat(color.substring(0, 1)).concat(color.substring(1, 2)).concat(color.substring(1, 2)).concat(color.substring(2, 3))
            .concat(color.substring(2, 3)));
      }
    }

    if (color != null) {
      try {
        defaultColor = Color.parseColor(color);
      } catch (IllegalArgumentException e) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "[d] Invalid color: " + color);
        }
      }
    }
    return defaultColor;
  }

  public static boolean isMainThread(Thread thread) {
    // Compares the thread's id with that of the main looper's thread; thread must be non-null.
    return thread.getId() == Looper.getMainLooper().getThread().getId();
  }

  public static String getDateStringInHoursMinutesFormat(Date date) {
    String returnVal;
    try {
      // Uses the shared TIMESTAMP_FORMAT; on a formatting exception the result falls back to
      // Date.toString().
      returnVal = TIMESTAMP_FORMAT.format(date);
    } catch (Exception e) {
      returnVal = date.toString();
    }

    return returnVal;
  }

  public static Date getDateISOFormat(String value) {
    try {
      // DateFormat.parse ignores text after the seconds, such as a zone suffix, and the value is
      // read as UTC; null or unparseable input returns null.
      ISO8601_FORMAT_WITHOUT_TIMEZONE.setTimeZone(TimeZone.getTimeZone("UTC"));
      return ISO8601_FORMAT_WITHOUT_TIMEZONE.parse(value);
    } catch (Exception e) {
      return null;
    }
  }

  public static SimpleStringNetworkResponse makeNetworkRequest(String url) {

    URL aURL = parseUrl(url);
    if (aURL == null) {
      return null;
    }

    // number of milliseconds to wait for connection
    int timeoutConnection = 2500;
    // number of milliseconds to wait for an input from the connection (once connected)
    int timeoutRead = 2500;

    String result = null;
    long lastModified = 0;
    HttpURLConnection httpConn = null;
    InputStream is = null;
    try {
      httpConn = (HttpURLConnection) aURL.openConnection();
      httpConn.setConnectTimeout(timeoutConnection);
      httpConn.setReadTimeout(timeoutRead);
      httpConn.connect();

      // Only status 200 counts; any other status, such as 204 or 304, leaves result null, and the
      // method returns null.
      if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        // getLastModified reports 0 when the server sends no Last-Modified header.
        lastModified = httpConn.getLastModified();
        is = new BufferedInputStream(httpConn.getInputStream());
        result = inputStreamToString(is);
      }
    } catch (IOException e) {
      Log.e(TAG, "Exception", e);
    } finally {
      if (httpConn != null) {
        httpConn.disconnect();
      }
      // inputStreamToString closes the stream itself; this quiet close covers failures that happen
      // before it runs.
      IOUtils.closeQuietly(is);
    }
    if (result == null) {
      return null;
    }
    return new SimpleStringNetworkResponse(result, lastModified);
  }

  private static URL parseUrl(String url) {
    URL aURL = null;
    try {
      aURL = new URL(url);
    } catch (MalformedURLException e) {
      Log.e(TAG, "Exception", e);
    }
    return aURL;
  }

  /**
   * Response body plus its last-modified time in epoch millis, which is 0 when the header was
   * absent.
   */
  public static final class SimpleStringNetworkResponse {
    public final String response;
    public final long lmt;

    public SimpleStringNetworkResponse(String response, long lmt) {
      this.response = response;
      this.lmt = lmt;
    }
  }

  public static LmtStorage getLmtStorage(Context context) {
    // Every call builds a new SharedPrefLmtStorage; nothing is cached here.
    return new SharedPrefLmtStorage(context);
  }

  public static boolean isProductFlavorAmazon() {
    return Utils.IS_AMAZON_BUILD;
  }

  /**
   * mLatestUpdateTime is epoch millis written as a decimal string and is formatted with the given
   * pattern in the default locale and time zone. Null input, a non-numeric value or a bad pattern
   * returns null.
   */
  public static String getDisplayDate(String mLatestUpdateTime, String format) {
    if (mLatestUpdateTime != null) {
      try {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.valueOf(mLatestUpdateTime));
        return formatter.format(calendar.getTime());
      } catch (Exception e) {
        Log.d(TAG, "Error parsing date", e);
      }
    }
    return null;
  }

  public static void startWebChromeCustomTab(String url, Context context) {

    try {
      PackageManager pm = context.getPackageManager();
      String defaultViewHandlerPackageName = null;
      // Get default VIEW intent handler.
      Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
      ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(activityIntent, 0);
      if (defaultViewHandlerInfo != null) {
        defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
      }

      // Get all apps that can handle VIEW intents.
      List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
      List<String> packagesSupportingCustomTabs = new ArrayList<>();
      for (ResolveInfo info : resolvedActivityList) {

        // Activities of this app are skipped, and every candidate is skipped when this app's
        // package name equals the fixed string, which leaves the intent unpinned.
        if (context.getPackageName().equals(info.activityInfo.packageName) || context.getPackageName().equals("com.lorvalor.android")) {
          continue;
        }

        Intent serviceIntent = new Intent();
        serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        serviceIntent.setPackage(info.activityInfo.packageName);

        // A package counts only if it also exposes the custom tabs connection service.
        if (pm.resolveService(serviceIntent, 0) != null) {
          packagesSupportingCustomTabs.add(info.activityInfo.packageName);
        }
      }

      // Now packagesSupportingCustomTabs contains all apps that can handle both VIEW intents
      // and service calls.
      String customTabPackageName = null;
      if (packagesSupportingCustomTabs.size() > 0) {
        // The default browser is preferred when it supports custom tabs; otherwise the first
        // supporting package in query order is used. With none, the system picks the handler.
        if (!TextUtils.isEmpty(defaultViewHandlerPackageName) && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
          customTabPackageName = defaultViewHandlerPackageName;
        } else {
          customTabPackageName = packagesSupportingCustomTabs.get(0);
        }

      }

      CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

      int toolbarColor = context.getResources().getColor(android.R.color.black);

      builder.setToolbarColor(toolbarColor);

      builder.addDefaultShareMenuItem();

      CustomTabsIntent customTabsIntent = builder.build();

      if (customTabPackageName != null) {
        customTabsIntent.intent.setPackage(customTabPackageName);
      }

      // NEW_TASK is required because context may not be an Activity.
      customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      Uri uri = Uri.parse(url);
      customTabsIntent.intent.setData(uri);

      ContextCompat.startActivity(context, customTabsIntent.intent, customTabsIntent.startAnimationBundle);


    } catch (Exception e) {
      // Any failure, including no activity able to show the tab, falls back to the in-app web view
      // activity with the URL passed as an extra.
      Intent browserIntent = new Intent(context, SimpleWebViewActivity.class);
      browserIntent.putExtra(SimpleWebViewActivity.URL_PARAM, url);
      browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(browserIntent);
    }
  }


  public static boolean isInternalUrl(String urlString, Context context) {
    // Plain substring tests against three host patterns from resources, so a match anywhere in the
    // text counts, including in the query; urlString must be non-null.
    return urlString.contains(context.getString(R.string.host_pattern_root)) || urlString.contains(
        context.getString(R.string.host_pattern_subdomain)) || urlString.contains(context.getString(R.string.host_pattern_prefix));
  }


  public static void setWebViewDataDirectoryIfNeeded(String finalChannelId) {
    // From API 28, processes cannot share a WebView data directory, so every process whose name
    // differs from finalChannelId gets its own suffix. setDataDirectorySuffix must run before the
    // process creates its first WebView; failures are only printed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        String processName = Application.getProcessName();
        // If using multiple processes, set the path to the webview data directory for this process
        if (!processName.equals(finalChannelId)) {
          WebView.setDataDirectorySuffix(processName);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns (update, force). Update is true only when the installed versionCode appears in the
   * list from the store section chosen by the build flags, and force also needs update to be true.
   * Installed 42 with list [41, 42] and force set gives (true, true); installed 43 gives (false,
   * false). An exception before the version check leaves both false.
   */
  public static Pair<Boolean, Boolean> isAppToBeUpdatedAndForced(Context context, AppUpdateConfig response) {
    Boolean shouldUpdateApp = false;
    Boolean forceUpdate = false;
    try {
      PackageManager manager = context.getPackageManager();
      PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
      int currentAppCode = info.versionCode;
      List<Integer> versionCodesToUpdate = new LinkedList<>();
      if (Utils.IS_AMAZON_BUILD) {
        versionCodesToUpdate.addAll(response.getAmazon().getVersionCodesToUpdate());
        forceUpdate = response.getAmazon().isForceUpdate();
      } else if (Utils.IS_PLAYSTORE_BUILD) {
        versionCodesToUpdate.addAll(response.getPlayStore().getVersionCodesToUpdate());
        forceUpdate = response.getPlayStore().isForceUpdate();
      }
      shouldUpdateApp = versionCodesToUpdate.contains(currentAppCode);
      forceUpdate = shouldUpdateApp && forceUpdate;
    } catch (Exception e) {
      Log.e(TAG, "isAppUpdateAvailable exception ", e);
    }
    return new Pair<>(shouldUpdateApp, forceUpdate);
  }

  public static boolean isSpecialUrl(String url) {
    // Only these four prefixes count and the test is case-sensitive, so "TEL:123" is not special.
    return url != null && (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mailto:"));
  }

  /**
   * Returns true only when the URL is special, the activity is not finishing and some app resolves
   * the ACTION_VIEW intent; otherwise false is returned and nothing is launched.
   */
  public static boolean handleSpecialUrl(Activity activity, String url) {
    boolean isSpecialUrl = Utils.isSpecialUrl(url);
    if (isSpecialUrl && activity != null && !activity.isFinishing()) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      if (intent.resolveActivity(activity.getPackageManager()) != null) {
        activity.startActivity(intent);
        return true;
      }
    }
    return false;
  }


  public static void openExternalBrowser(final String url, Activity activity) {
    if (activity != null && !activity.isFinishing()) {
      // This fixed https URL is resolved only to learn the default browser's package; the real url
      // replaces it before the launch.
      String genericUrl = "https://www.google.com";
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(genericUrl));
      ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
      boolean defaultBrowserSet = false;
      if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
        try {
          intent.setPackage(resolveInfo.activityInfo.packageName);
          intent.setData(Uri.parse(url));
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.startActivity(intent);
          defaultBrowserSet = true;
        } catch (ActivityNotFoundException exception) {
          RemoteLog.e("openExternalBrowser: No activity found to open the url: " + url, activity);
        }
      }

      // When no default handler was found or pinning it failed, an unpinned ACTION_VIEW lets the
      // system choose the app.
      if (!defaultBrowserSet) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(browserIntent);
      }
    }
  }
}
