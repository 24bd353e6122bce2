/*
 * Reads article rows from an Android Cursor into ArticleStub objects that carry a link and a
 * title. getObject maps only the row the cursor currently points at, so the list, map and
 * single-row methods each move to the first row before reading, and the list and map methods then
 * step forward row by row. getType reads the content type column from the first row, and close
 * releases the wrapped cursor.
 */
package com.lorvalor.android.paywall.newdata.delegate;

import android.database.Cursor;

import com.lorvalor.android.paywall.newdata.model.ArticleStub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PaywallArticleCursorDelegate extends CursorDelegate<ArticleStub> {
    final static String TAG = "PaywallArticleCursorDelegate";

    public PaywallArticleCursorDelegate(Cursor cursor) {
        super(cursor);
    }

    @Override
    public ArticleStub getObject() {
        ArticleStub stub = new ArticleStub();
        stub.setLink(getString("pw_link"));
        stub.setTitle(getString("pw_title"));
        return stub;
    }

    @Override
    public List<ArticleStub> getObjectList() {
        List<ArticleStub> articleStubList = new ArrayList<>();
        // On an empty cursor moveToFirst is false, so the loop is skipped and an empty list is
        // returned rather than null.
        if (cursor.moveToFirst()) {
            do {
                articleStubList.add(getObject());
            } while (cursor.moveToNext());
        }
        return articleStubList;
    }

    public HashMap<String, ArticleStub> getObjectMap(String columnName) {
        HashMap<String, ArticleStub> articleStubHashMap = new HashMap<>();
        if (cursor.moveToFirst()) {
            do {
                // HashMap.put replaces earlier entries, so if two rows share a value in
                // columnName, the stub from the later row is kept.
                articleStubHashMap.put(getString(columnName), getObject());
            } while (cursor.moveToNext());
        }
        return articleStubHashMap;
    }

    public ArticleStub getSingle() {
        // Only the first row is read, whatever the cursor's position was before; no rows gives
        // null.
        if (cursor.moveToFirst()) {
            return getObject();
        } else {
            return null;
        }
    }

    public String getType() {
        if (cursor.moveToFirst()) {
            return getString("content_type");
        } else {
            return null;
        }
    }

    public void close() {
        this.cursor.close();
    }
}
