/*
 * Builds a non-focusable popup that shows a message from a string template, with the given name in
 * bold, plus a pointer arrow. After the popup's first layout it slides the arrow horizontally
 * toward _viewCenterX, clamped inside the rounded corners. Its update methods are disabled, so the
 * window keeps the position and size it was shown with.
 */
package com.lorvalor.rainbow.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.text.WpTextAppearanceSpan;
import com.lorvalor.rainbow.util.Utils;

public final class NoSectionPopupWindow implements View.OnLayoutChangeListener {

    final PopupWindow _window;
    /**
     * Reused buffer for getLocationOnScreen.
     */
    final int[] _tempLocation = new int[2];
    private final View _arrowView;
    private final int _cornerRadius;
    /**
     * Screen x coordinate the arrow should point at, measured against the popup's screen position.
     */
    int _viewCenterX;
    String _accessibilityText = null;

    public NoSectionPopupWindow(Context context, String message) {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, 2131886315);
        LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(2131493100, null);
        Animation animation = new ScaleAnimation(0f, 1f, 0f, 1f);
        popupView.setAnimation(animation);

        TextView textMessageView = (TextView) popupView.findViewById(R.id.message);
        _arrowView = popupView.findViewById(R.id.arrow);

        try {
            Typeface typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", themedContext);
            textMessageView.setTypeface(typeface);
        } catch (Exception e) {
            Log.e(themedContext.getPackageName(), "Unable to load typeface Franklin Std Light");
        }
        // capitalize the section name and show it in bold
        String templateText = themedContext.getString(2131821000);
        // The bold span starts at the placeholder's index, because the formatted message begins
        // there when nothing before it is expanded. Example: "No %s here" gives 3, so "Sports" is
        // bolded from 3 to 9.
        int count = templateText.indexOf("%s");
        message = Utils.capitalize(message);
        _accessibilityText = String.format(templateText, message);
        SpannableStringBuilder styledMessage = new SpannableStringBuilder(_accessibilityText);
        if (count >= 0) {
            styledMessage.setSpan(new StyleSpan(Typeface.BOLD),
                    count, (count + message.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        textMessageView.setText(styledMessage);

        popupView.addOnLayoutChangeListener(this);

        // The overridden update methods do nothing, so later update calls cannot move or resize
        // the shown popup.
        _window = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false) {
            @Override
            public void update(int x, int y, int width, int height) {
                // no-op
            }

            @Override
            public void update(int x, int y, int width, int height, boolean force) {
                // no-op
            }
        };

        _cornerRadius = context.getResources().getDimensionPixelSize(2131165825);
    }


    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The listener is removed first, so the arrow is placed only once, on the first layout
        // change.
        view.removeOnLayoutChangeListener(this);

        // Set TranslationX of _arrowView so that it remains correctly located in middle
        // unless it would have been pushed beyond popup border
        // in which case it is placed to remain visible within popup
        view.getLocationOnScreen(_tempLocation);
        int width = view.getWidth();
        int arrowWidth = _arrowView.getWidth();

        // Example: a popup at screen x 100 with width 300, arrow width 20, radius 8 and
        // _viewCenterX 500 gives 400-10 = 390, which the max keeps. The upper bound 300-10-10-8 =
        // 272 then caps it at 272. A centre at 105 gives -5, which is raised to 8.
        int arrowX = (_viewCenterX - _tempLocation[0]) - (arrowWidth / 2);
        arrowX = Math.max(_cornerRadius, arrowX);
        arrowX = Math.min(arrowX, width - (arrowWidth / 2) - (arrowWidth / 2) - _cornerRadius);
        if (_arrowView.getTranslationX() != arrowX) {
            _arrowView.setTranslationX(arrowX);
        }
    }
}
