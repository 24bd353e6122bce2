package com.lorvalor.rainbow;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;

/** Context whose layout inflater is one ViewCacheInflater, so pooled card views are handed out again. */
public class ViewCacheContext extends ContextWrapper {
    private ViewCacheInflater inflater;

    public ViewCacheContext(Context base) {
        super(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                inflater = new ViewCacheInflater(LayoutInflater.from(getBaseContext()).cloneInContext(this), this);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }
}
