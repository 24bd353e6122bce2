package com.lorvalor.rainbow.model.nativecontent;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.lorvalor.rainbow.text.GlobalFontAdjustmentSpan;

import java.util.List;

/** A list (type "list"); subType tells the kind of list, content holds its entries as HTML. */
public class ListItem extends BaseItem {
    public static final String JSON_NAME = "list";

    private List<String> content;
    private String subType;

    public List<String> getContent() {
        return content;
    }

    public String getSubType() {
        return subType;
    }

    /** Entry i with its bullet (or number for an ordered list), styled with the span, ending in a newline but the last. */
    public CharSequence getFormattedItem(int i, GlobalFontAdjustmentSpan span) {
        SpannableStringBuilder sb = new SpannableStringBuilder("ordered".equals(subType) ? (i + 1) + ". " : "\u2022 ");
        sb.append(Html.fromHtml(content.get(i)));
        if (i < content.size() - 1) sb.append("\n");
        if (span != null) sb.setSpan(span, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }
}
