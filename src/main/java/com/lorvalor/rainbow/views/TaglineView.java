package com.lorvalor.rainbow.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorvalor.rainbow.R;

/** The closing tagline row of an article, coloured for day or night reading. */
public class TaglineView extends TextView {

    public TaglineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNightMode(boolean nightMode) {
        setTextColor(getResources().getColor(nightMode ? R.color.night_mode_text_color : R.color.text_color));
    }
}
