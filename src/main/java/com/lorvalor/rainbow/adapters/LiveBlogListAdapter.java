/*
 * Supplies the live-blog rows for the holder's ListView. The row count is the MAX_ENTRIES field
 * rather than the list size; it starts at 1 and the holder updates it. getView reuses a view
 * holder stored in the row's plain tag, renders a blank row for an entry without a title, and
 * otherwise shows the HTML title, a formatted time and a theme color, and stores the entry's link
 * under view_cache_tag for the holder's click listener.
 */
package com.lorvalor.rainbow.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.model.LiveBlogFeed;
import com.lorvalor.rainbow.text.WpTextAppearanceSpan;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.rainbow.util.Utils;

import java.util.List;

public final class LiveBlogListAdapter extends ArrayAdapter<LiveBlogFeed.LiveBlogFeedItem> {
    /**
     * The same list passed to the ArrayAdapter constructor, so the holder edits rows by changing
     * this list.
     */
    List<LiveBlogFeed.LiveBlogFeedItem> result;
    int MAX_ENTRIES;
    private Context context;

    public LiveBlogListAdapter(Context context, int resource, List<LiveBlogFeed.LiveBlogFeedItem> result,
                        ThemeHelper helper) {
        super(context, resource, result);
        MAX_ENTRIES = 1;
        this.context = context;
        this.result = result;
    }

    /**
     * getItem is called for each position below this count, so it must not exceed the size of
     * result; the holder keeps it at or below that size.
     */
    public int getCount() {
        return MAX_ENTRIES;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final LiveBlogFeed.LiveBlogFeedItem feedItem = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.live_blog_list_item, parent, false);

            viewHolder.title = (TextView) convertView.findViewById(R.id.live_blog_headline);
            viewHolder.date = (TextView) convertView.findViewById(R.id.live_blog_time);
            // The view holder uses the plain tag; the link uses the keyed view_cache_tag tag, so
            // the two never overwrite each other.
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A blank-title entry gets an empty title, an empty date and no link tag.
        if (TextUtils.isEmpty(feedItem.getTitle())) {
            viewHolder.title.setText("");
            viewHolder.date.setText("");
            convertView.setTag(R.id.view_cache_tag, null);
        } else {
            viewHolder.title.setText(Html.fromHtml(feedItem.getTitle()));
            viewHolder.title.setTypeface(
                    WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", context));
            viewHolder.date.setText(Utils.getDateStringInHoursMinutesFormat(Utils.getDateISOFormat(feedItem.getDate())));
            viewHolder.date.setTypeface(
                    WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", context));
            if (context != null && context.getResources() != null) {
                // A new ThemeHelper is read for each row, so notifyDataSetChanged after a theme
                // change recolors titles.
                ThemeHelper helper = new ThemeHelper(context);
                if (helper != null && helper.nightModeEnabled) {
                    viewHolder.title.setTextColor(context.getResources().getColor(R.color.night_mode_text_color));
                } else {
                    viewHolder.title.setTextColor(context.getResources().getColor(R.color.text_color));
                }
            }
            // A null link stores a null tag, which the click listener treats as a row with nowhere
            // to go.
            convertView.setTag(R.id.view_cache_tag, feedItem.getLink());
        }
        return convertView;
    }

    class ViewHolder {
        TextView title;
        TextView date;
    }


}
