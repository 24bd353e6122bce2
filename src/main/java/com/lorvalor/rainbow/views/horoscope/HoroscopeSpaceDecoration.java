package com.lorvalor.rainbow.views.horoscope;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Space around each horoscope cell: vImg before it (left and top), hImg after it (right and bottom). */
public class HoroscopeSpaceDecoration extends RecyclerView.ItemDecoration {
    private final int vImg;
    private final int hImg;

    public HoroscopeSpaceDecoration(int vImg, int hImg) {
        this.vImg = vImg;
        this.hImg = hImg;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(vImg, vImg, hImg, hImg);
    }
}
