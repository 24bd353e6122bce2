package com.lorvalor.rainbow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** A filled triangle whose head points up (0), right (1), down (2) or left (3). */
public class TriangleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int headPos;

    public TriangleView(Context context) {
        this(context, null);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setTriangleHeadPos(int headPos) {
        this.headPos = headPos;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        path.reset();
        switch (headPos) {
            case 1: path.moveTo(0, 0); path.lineTo(w, h / 2); path.lineTo(0, h); break;
            case 2: path.moveTo(0, 0); path.lineTo(w, 0); path.lineTo(w / 2, h); break;
            case 3: path.moveTo(w, 0); path.lineTo(0, h / 2); path.lineTo(w, h); break;
            default: path.moveTo(0, h); path.lineTo(w / 2, 0); path.lineTo(w, h); break;
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
