package com.evrerel.flagship.features.posttv.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public final class VideoFrameLayout extends FrameLayout {
  public VideoFrameLayout(final Context context) {
    super(context);
  }

  @Override
  public final boolean onInterceptTouchEvent(final MotionEvent ev) {
    if (this.hasOnClickListeners()) {
      // with a click listener set, this view takes the whole gesture
      // rather than letting its children receive it
      return true;
    }

    if (this.getParent() != null) {
      // An ACTION_DOWN stops ancestors from intercepting the rest of this gesture; any
      // later action lets them intercept again.
      this.getParent().requestDisallowInterceptTouchEvent(ev.getAction() == MotionEvent.ACTION_DOWN);
    }

    return super.onInterceptTouchEvent(ev);
  }
}
