/*
 * Holds one read-history entry (title, URL, description, and last-read time in milliseconds) and
 * turns it into a NativeContentStub in the history section. saveArticleDescription fills
 * description from an article's first item whose enumerated type is 3. getLastRead turns a
 * last-read timestamp into a relative label.
 */
package com.lorvalor.rainbow.model;

import android.content.Context;
import android.text.Html;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.model.nativecontent.Item;
import com.lorvalor.rainbow.model.nativecontent.ItemEnumirator;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.model.nativecontent.SanatizedHtmlItem;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryItemNativeContentStub {
    public String mTitle;
    public String mUrl;
    public String description;
    public long mLastReadDate;

    /**
     * Copies only the title and URL and takes the history section id from resources, which is why
     * a Context is needed; other stub fields keep their defaults.
     */
    public NativeContentStub getNativeContentStub(Context context) {
        NativeContentStub mContentStub = new NativeContentStub();
        mContentStub.setTitle(mTitle);
        mContentStub.setContentUrl(mUrl);
        mContentStub.setSectionId(context.getString(R.string.history_section_id));
        return mContentStub;
    }

    public void saveArticleDescription(NativeContent pieceContent) {
        String value = "";
        ItemEnumirator enumirator = new ItemEnumirator();
        // Reset first, so an article with no items, or no type-3 item, leaves description empty.
        description = "";
        Item[] items = pieceContent.getItems();
        int len = items != null ? items.length : 0;
        for (int i = 0; i < len; i++) {
            if (items[i] != null) {
                int type = enumirator.getTypeForItem(items[i]);
                // Type 3 is a sanitized HTML item; the first one becomes the description
                if (type == 3) {
                    SanatizedHtmlItem item = (SanatizedHtmlItem) items[i];

                    String content = item.getContent();
                    // Plain text is kept as is, and anything else is stripped to text by
                    // Html.fromHtml; a text/plain item with null content sets description to null,
                    // while null HTML content leaves it "".
                    if ("text/plain".equals(item.getMime())) {
                        value = item.getContent();
                    } else if (null != content) {
                        value = Html.fromHtml(content).toString();
                    }
                    description = value;
                    break;
                }
            }
        }
    }

    public static String getLastRead(long lastReadDate) {
        long diff = System.currentTimeMillis() - lastReadDate;

        // Integer division truncates, so 119 seconds is 1 minute and 47 hours is 1 day.
        long diffMinutes = diff / (60 * 1000);
        long diffHours = diff / (60 * 60 * 1000);
        long diffDays = diff / (24 * 60 * 60 * 1000);
        String lastMod = "";
        // Under an hour, 30 s gives the few-seconds label, 90 s gives "Read a minute ago" and 5
        // minutes gives "Read 5 minutes ago".
        if (diffHours == 0 && diffDays == 0) {
            if (diffMinutes < 1) {
                lastMod = "Read a few seconds ago";
            } else if (diffMinutes == 1) {
                lastMod = "Read a minute ago";
            } else {
                lastMod = "Read " + diffMinutes + " minutes ago";
            }
        } else if(diffDays == 0 && diffHours > 0){
            lastMod = "Read " + diffHours + " hour ago";
        } else if(diffDays > 1){
            if(diffDays < 365){
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd 'at' hh:mm a");
                lastMod = sdf.format(new Date(lastReadDate));
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd yyyy");
                lastMod = sdf.format(new Date(lastReadDate));
            }
        } else {
            lastMod = "Read a day ago";
        }
        return lastMod;
    }

}
