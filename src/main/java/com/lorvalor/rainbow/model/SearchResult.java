/*
 * Turns a search response JSON object into query criteria, a total count and a list of parsed
 * items, and carries them through Parcels. parse treats the "criteria" and "results" sections as
 * optional. A missing or null section leaves its defaults: null query, zero counts or an empty
 * list. The Parcel constructor reads the fields in the exact order writeToParcel writes them, with
 * the items as a typed array at the end.
 */
package com.lorvalor.rainbow.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult implements Parcelable {

    private String _query;
    private int _startingRow;
    private int _offset;
    private int _total;
    /**
     * Starts empty so parse can append without a null check; getItems hands out this live list.
     */
    private List<SearchResultItem> _items = new ArrayList<>();

    public SearchResult() {
    }

    /**
     * createTypedArrayList reads the count-prefixed form that writeTypedArray writes, so the items
     * come back as a new list.
     */
    protected SearchResult(Parcel in) {
        _query = in.readString();
        _startingRow = in.readInt();
        _offset = in.readInt();
        _total = in.readInt();
        this._items = in.createTypedArrayList(SearchResultItem.CREATOR);
    }

    public String getQuery() {
        return _query;
    }

    public int getStartingRow() {
        return _startingRow;
    }

    public int getOffset() {
        return _offset;
    }

    public int getTotal() {
        return _total;
    }

    public List<SearchResultItem> getItems() {
        return _items;
    }

    public static SearchResult parse(JSONObject response) throws JSONException {
        SearchResult result = new SearchResult();
        // isNull is true for both an absent key and JSON null. Inside a present criteria object,
        // all three keys are required, and a missing one throws JSONException.
        JSONObject criteria = response.isNull("criteria") ? null : response.getJSONObject("criteria");
        if (criteria != null) {
            result._query = criteria.getString("query");
            result._startingRow = criteria.getInt("startingrow");
            result._offset = criteria.getInt("offset");
        }
        JSONObject results = response.isNull("results") ? null : response.getJSONObject("results");
        if (results != null) {
            // total is required whenever results exists and is stored as reported, without being
            // checked against the number of parsed documents.
            result._total = results.getInt("total");
            JSONArray docs = results.isNull("documents") ? null : results.getJSONArray("documents");
            if (docs != null) {
                for (int i = 0; i < docs.length(); i++) {
                    // A single malformed document throws and aborts the whole parse, not just that
                    // item.
                    result._items.add(SearchResultItem.parse(docs.getJSONObject(i)));
                }
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_query);
        dest.writeInt(_startingRow);
        dest.writeInt(_offset);
        dest.writeInt(_total);
        // The list is copied into an array because writeTypedArray takes an array.
        dest.writeTypedArray(_items.toArray(new SearchResultItem[_items.size()]), flags);
    }

    public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
        public SearchResult createFromParcel(Parcel in) {
            return new SearchResult(in);
        }

        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };
}
