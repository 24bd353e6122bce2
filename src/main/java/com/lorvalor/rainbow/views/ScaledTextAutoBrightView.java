/*
 * Builds a headline card whose title and deck text are laid out by one of the templates 1, 2, 3 or
 * 10, with a colored line and a triangle along the bottom. The texts are stored first, then
 * setTemplateData runs one builder, which adds the text group, then adds the bottom strip through
 * addLineAndTriangle. While they build, the builders record which views follow the section color
 * and which follow the font color, so setColors can recolor them later. onMeasure sizes the view
 * from the first child and, when that child is too tall, shrinks the tracked title and deck text
 * 5% per pass until it fits. setTexts puts the template font sizes back before it swaps the
 * strings.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvalor.rainbow.text.WpTextAppearanceSpan;
import com.lorvalor.rainbow.util.ThemeHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ScaledTextAutoBrightView extends AutoBrightView {

    /**
     * Views that setColors repaints with the section color: a TriangleView through setColor, a
     * LineColoredTextView through setLineColor, and any other view through its background.
     */
    private LinkedList<View> sectionColoredViews = new LinkedList<>();
    /**
     * Views that setColors repaints with the font color: a LineColoredTextView through its text
     * color, and any other view through its background.
     */
    private LinkedList<View> fontColoredViews = new LinkedList<>();

    private String title;
    private Resources res;
    /**
     * Multiplier for most margins and spacings. Triangle-sized values use a factor of 1 when scale
     * is exactly 1.0 and 2*scale otherwise, so scale 0.5 also gives 1.0 and scale 1.5 gives 3.0.
     */
    private float scale;
    private String deck;
    private LineColoredTextView titleTextView;
    private LineColoredTextView deckTextView;

    public ScaledTextAutoBrightView(Context context) {
        super(context);
    }

    public ScaledTextAutoBrightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaledTextAutoBrightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The title and deck are stored before setTemplateData because the builders read them while
     * they create the text views.
     */
    public ScaledTextAutoBrightView(Context context, String title, String deck, int
            sectionColor, int fontColor, int template, float scale) {
        super(context);
        this.title = title;
        this.deck = deck;
        setTemplateData(sectionColor, fontColor, template, scale);
    }

    /**
     * res is assigned first because every builder and addLineAndTriangle read dimensions from it,
     * and the colors are stored before building because the builders read them back through
     * getSectionColor and getFontColor.
     */
    public final void setTemplateData(int sectionColor, int fontColor, int template, float scale) {
        res = getResources();
        setFontColor(fontColor);
        setSectionColor(sectionColor);
        this.template = template;
        this.scale = scale;

        // Templates 1 to 3 go through the switch and template 10 through the separate check. Any
        // other value builds nothing, which leaves the view without children, and onMeasure then
        // reports zero unless a size is exact.
        switch (template) {
            case 1:
                initTemplate1();
                break;
            case 2:
                initTemplate2();
                break;
            case 3:
                initTemplate3();
        }

        if (template == 10) {
            initTemplate10();
        }
    }

    private void initTemplate3() {
        addTextViews3();
        addLineAndTriangle(Gravity.BOTTOM, getSectionColor(), this);
    }

    private void initTemplate2() {
        addTextViews2();
        addLineAndTriangle(Gravity.BOTTOM, getSectionColor(), this);
    }

    private void initTemplate1() {
        addTextViews1();
        addLineAndTriangle(Gravity.BOTTOM, getSectionColor(), this);
    }

    private void initTemplate10() {
        addTextViews10();
        addLineAndTriangle(Gravity.BOTTOM, getSectionColor(), this);
    }

    /**
     * Template 10 is a centered column of title, a section-colored bar and deck. Both texts are
     * black and are not tracked, so setColors only repaints the bar and the bottom strip.
     */
    private void addTextViews10() {
        FrameLayout layout = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout
                .LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin keeps the text clear of the strip added later: the scaled triangle
        // height plus the line height. For example, a 20px triangle, a 4px line and scale 1.5 give
        // 20*3+4 = 64px.
        int bottomMargin = (int) (res.getDimensionPixelSize(2131165437) * (scale == 1.0f ?
                1.0f : scale * 2) + res.getDimensionPixelSize(2131165408));

        params.setMargins(0, 0, 0, bottomMargin);

        layout.setLayoutParams(params);

        LinearLayout innerLayout = new LinearLayout(getContext());

        innerLayout.setOrientation(LinearLayout.VERTICAL);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                .MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        int margin = (int) (res.getDimensionPixelSize(2131165421) * scale);
        params.setMargins(margin, margin, margin, margin);
        innerLayout.setLayoutParams(params);
        innerLayout.setGravity(Gravity.CENTER_VERTICAL);

        LineColoredTextView textView = new LineColoredTextView(getContext());

        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER_HORIZONTAL;

        textView.setLayoutParams(textViewParams);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        textView.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf",
                getContext()));

        textView.setTextColor(Color.BLACK);
        TypedValue outValue = new TypedValue();

        // With resolveRefs set, this reads a float resource that serves as the line-spacing
        // multiplier. The extra spacing is scaled, but the text size set below is not.
        res.getValue(2131165424, outValue, true);
        float lineSpacingMult = outValue.getFloat();

        textView.setLineSpacing(res.getDimensionPixelSize(2131165423)
                * scale, lineSpacingMult);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(2131165422));
        textView.setText(title);

        View view = new View(getContext());

        // The bar's width and height use the same 1 or 2*scale factor as the triangle, so the bar
        // grows with the triangle rather than with the margins.
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams((int) (res.getDimensionPixelSize(
                2131165420) * (scale == 1.0f ? 1.0f : scale * 2)), (int) (res
                .getDimensionPixelSize(2131165418) * (scale == 1.0f ?
                1.0f : 2 * scale)));

        viewParams.gravity = Gravity.CENTER_HORIZONTAL;
        viewParams.topMargin = (int) (scale * res.getDimensionPixelSize(2131165419));

        view.setBackgroundColor(getSectionColor());
        view.setLayoutParams(viewParams);
        sectionColoredViews.add(view);

        LineColoredTextView deckTextView = new LineColoredTextView(getContext());

        LinearLayout.LayoutParams deckTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        deckTextViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        deckTextViewParams.topMargin = (int) (scale * res.getDimensionPixelSize(2131165417));

        deckTextView.setLayoutParams(deckTextViewParams);
        deckTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

        deckTextView.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf",
                getContext()));

        deckTextView.setTextColor(Color.BLACK);
        deckTextView.setLineSpacing(res.getDimensionPixelSize(2131165416) *
                scale, 1.0f);
        deckTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(2131165415));
        deckTextView.setText(deck);

        innerLayout.addView(textView);
        innerLayout.addView(view);
        innerLayout.addView(deckTextView);

        layout.addView(innerLayout);
        addView(layout);

        // The fields are kept for setTexts and for getListTextView, which onMeasure shrinks.
        this.titleTextView = textView;
        this.deckTextView = deckTextView;
    }

    /**
     * Template 3 fills the whole text frame with the section color and stacks title, rule and deck
     * in the font color. All three are tracked in fontColoredViews, so recoloring swaps text and
     * rule together.
     */
    private void addTextViews3() {
        FrameLayout layout = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout
                .LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int bottomMargin = (int) (res.getDimensionPixelSize(2131165437) * (scale == 1.0f ?
                1.0f : scale * 2) + res.getDimensionPixelSize(2131165408));

        params.setMargins(0, 0, 0, bottomMargin);

        layout.setLayoutParams(params);

        layout.setBackgroundColor(getSectionColor());
        sectionColoredViews.add(layout);

        LinearLayout innerLayout = new LinearLayout(getContext());

        innerLayout.setOrientation(LinearLayout.VERTICAL);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                .MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        int margin = (int) (res.getDimensionPixelSize(2131165439) * scale);
        params.setMargins(margin, margin, margin, margin);
        innerLayout.setLayoutParams(params);
        innerLayout.setGravity(Gravity.CENTER_VERTICAL);

        LineColoredTextView textView = new LineColoredTextView(getContext());

        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER_HORIZONTAL;

        textView.setLayoutParams(textViewParams);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        textView.setTypeface(WpTextAppearanceSpan.getTypeface("Postoni-Bold.otf", getContext()));

        textView.setTextColor(getFontColor());

        fontColoredViews.add(textView);

        TypedValue outValue = new TypedValue();

        res.getValue(2131165434, outValue, true);
        float lineSpacingMult = outValue.getFloat();

        textView.setLineSpacing(res.getDimensionPixelSize(2131165433),
                lineSpacingMult);

        textView.setText(title);

        View view = new View(getContext());

        // The rule's width follows scale, but its height is the raw dimension.
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams((int) (res.getDimensionPixelSize(
                2131165430) * scale), res.getDimensionPixelSize(2131165428));

        viewParams.gravity = Gravity.CENTER_HORIZONTAL;
        viewParams.topMargin = (int) (scale * res.getDimensionPixelSize(2131165429));

        view.setBackgroundColor(getFontColor());
        view.setLayoutParams(viewParams);
        fontColoredViews.add(view);

        LineColoredTextView deckTextView = new LineColoredTextView(getContext());

        LinearLayout.LayoutParams deckTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        deckTextViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        deckTextViewParams.topMargin = (int) (scale * res.getDimensionPixelSize(2131165427));

        deckTextView.setLayoutParams(deckTextViewParams);
        deckTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

        deckTextView.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf",
                getContext()));

        deckTextView.setTextColor(getFontColor());
        deckTextView.setLineSpacing(res.getDimensionPixelSize(2131165426) *
                scale, 1.0f);
        deckTextView.setText(deck);
        fontColoredViews.add(deckTextView);

        innerLayout.addView(textView);
        innerLayout.addView(view);
        innerLayout.addView(deckTextView);

        layout.addView(innerLayout);
        addView(layout);

        // Both fields must be set before setFontSize3, which dereferences them.
        this.titleTextView = textView;
        this.deckTextView = deckTextView;
        setFontSize3();
    }

    /**
     * Template 2 shows only the title, placed directly in this view. deckTextView is never
     * assigned here, which is why getListTextView leaves the deck out for this template.
     */
    private void addTextViews2() {
        LineColoredTextView textView = new LineColoredTextView(getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                .MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Bottom margin is the side margin plus the scaled triangle height plus the line height.
        // With a 16px margin, a 20px triangle, a 4px line and scale 1.5, that is 24 + 60 + 4 =
        // 88px.
        int bottomMargin = (int) (res.getDimensionPixelSize(2131165439) * scale);
        bottomMargin = (int) (bottomMargin + res.getDimensionPixelSize(2131165437) * (scale != 1.0f ?
                2.0f * scale : 1.0f) +
                res.getDimensionPixelSize(2131165408));
        params.setMargins((int) (res.getDimensionPixelSize(2131165439) * scale),
                (int) (res.getDimensionPixelSize(2131165439) * scale), (int) (res
                        .getDimensionPixelSize(2131165439) * scale),
                bottomMargin);
        params.gravity = Gravity.TOP;
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        textView.setText(title);
        textView.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf",
                getContext()));

        textView.setTextColor(getFontColor());
        textView.setLineColor(getSectionColor());

        TypedValue outValue = new TypedValue();

        res.getValue(2131165442, outValue, true);
        float lineSpacingMult = outValue.getFloat();

        textView.setLineSpacing(res.getDimensionPixelSize(2131165441) *
                scale, lineSpacingMult);
        // The same scaled padding on both sides is handed to LineColoredTextView for its colored
        // line.
        textView.setLeftColorPadding((int) (res.getDimensionPixelSize(2131165393) * scale));
        textView.setRightColorPadding((int) (res.getDimensionPixelSize(2131165393) * scale));
        // The view is in both lists, so setColors sets its line color from the section color and
        // its text color from the font color.
        sectionColoredViews.add(textView);
        fontColoredViews.add(textView);

        addView(textView);

        this.titleTextView = textView;
        setFontSize2();
    }

    /**
     * In template 1 the title is colored from the theme rather than from fontColor and is not
     * tracked, so setColors never changes it. The deck follows both colors.
     */
    private void addTextViews1() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout
                .LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity
                .CENTER_HORIZONTAL);

        TypedValue outVal = new TypedValue();

        int margin = (int) (this.res.getDimensionPixelSize(2131165409) * scale);
        // The three sides get the scaled margin. The bottom also reserves the triangle and line
        // heights, for example 16 + 20 + 4 = 40px at scale 1.0.
        params.setMargins(margin, margin, margin, (int) (margin
                + this.res.getDimensionPixelSize(2131165437) * (scale == 1.0f ? 1.0f : scale * 2)
                + res.getDimensionPixelSize(2131165408)));
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.TOP);

        LineColoredTextView titleTextView = new LineColoredTextView(getContext());
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;

        titleTextView.setLayoutParams(titleParams);
        titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleTextView.setTypeface(WpTextAppearanceSpan.getTypeface("Postoni-Bold.otf",
                getContext()));
        ThemeHelper themeHelper = new ThemeHelper(getContext());
        // nightModeEnabled chooses between two color resources, and the value returned by
        // resolveResource becomes the title color.
        int color = themeHelper.nightModeEnabled ? res.getColor(2131100065) :
                res.getColor(2131099734);
        color = themeHelper.resolveResource(color);
        titleTextView.setTextColor(color);
        this.res.getValue(2131165412, outVal, true);
        titleTextView.setLineSpacing(this.res.getDimensionPixelSize(2131165411), outVal.getFloat());
        titleTextView.setText(title);

        LineColoredTextView deckTextView = new LineColoredTextView(getContext());
        LinearLayout.LayoutParams deckTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        deckTextParams.topMargin = (int) (this.res.getDimensionPixelSize(2131165407) * scale);

        deckTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        deckTextView.setLayoutParams(deckTextParams);
        deckTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        deckTextView.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf",
                getContext()));
        deckTextView.setTextColor(getFontColor());
        deckTextView.setLineColor(getSectionColor());
        deckTextView.setLineSpacing(this.res.getDimensionPixelSize(2131165406) * scale, 1.0f);
        deckTextView.setLeftColorPadding((int) (res.getDimensionPixelSize(2131165393) * scale));
        deckTextView.setRightColorPadding((int) (res.getDimensionPixelSize(2131165393) * scale));
        deckTextView.setText(deck);
        sectionColoredViews.add(deckTextView);
        fontColoredViews.add(deckTextView);

        layout.addView(titleTextView);
        layout.addView(deckTextView);
        addView(layout);

        this.titleTextView = titleTextView;
        this.deckTextView = deckTextView;
        // Sizes come from setFontSize1 rather than inline, so setTexts can apply the same values
        // again.
        setFontSize1();
    }

    /**
     * Builds a full-width vertical strip pinned to the given gravity: a line as tall as the line
     * dimension, then a centered triangle under it. Both are section-colored and tracked, and the
     * strip is added after the text group, so onMeasure never treats it as the child that drives
     * the size.
     */
    private void addLineAndTriangle(int gravity, int color, ViewGroup layout) {
        LinearLayout vl = new LinearLayout(getContext());

        vl.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
        vl.setLayoutParams(params);

        View line = new View(getContext());
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .MATCH_PARENT, res.getDimensionPixelSize(2131165408));

        line.setLayoutParams(viewParams);
        line.setBackgroundColor(color);
        sectionColoredViews.add(line);

        TriangleView triangleView = new TriangleView(getContext());

        triangleView.setColor(color);
        triangleView.setTriangleHeadPos(2);

        // The triangle's width and height both use the 1 or 2*scale factor. The height is the same
        // dimension the builders reserve in their bottom margins.
        LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams((int) (res
                .getDimensionPixelSize(2131165438) * (scale == 1.0f ? 1.0f :
                2 * scale)), (int) (res.getDimensionPixelSize(2131165437)
                * (scale != 1.0f ? 2 * scale : 1.0F)));

        tParams.gravity = Gravity.CENTER_HORIZONTAL;

        triangleView.setLayoutParams(tParams);
        sectionColoredViews.add(triangleView);

        vl.addView(line);
        vl.addView(triangleView);

        layout.addView(vl);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // The height limit defaults to the width, so under UNSPECIFIED the content is capped at a
        // square. AT_MOST takes the smaller of the two: width 400 and at-most 300 gives 300.
        int maxHeight = widthSize;
        if (heightMode == MeasureSpec.EXACTLY) {
            maxHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            maxHeight = Math.min(maxHeight, heightSize);
        }

        int childCount = getChildCount();

        // With no template built, the view takes the exact sizes where they are given and zero
        // otherwise.
        if (childCount == 0) {
            setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? widthSize : 0,
                    heightMode == MeasureSpec.EXACTLY ? heightSize : 0);
            return;
        }

        View child = getChildAt(0);

        // The cast holds for the children the builders add, because FrameLayout and LinearLayout
        // layout params are both MarginLayoutParams.
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        int childGroupVerticalPadding = getPaddingTop() + getPaddingBottom();
        int childGroupHorizontalPadding = getPaddingLeft() + getPaddingRight();
        int childVerticalMargins = lp.topMargin + lp.bottomMargin;
        int childHorizontalMargins = lp.leftMargin + lp.rightMargin;

        int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, childGroupHorizontalPadding
                + childHorizontalMargins, lp.width);
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, childGroupVerticalPadding
                + childVerticalMargins, lp.height);

        child.measure(childWidthSpec, childHeightSpec);

        // An exact height is used as given, so no shrinking is tried.
        if (heightMode == MeasureSpec.EXACTLY) {
            //nothing to do
        } else if (child.getMeasuredHeight() + (childGroupVerticalPadding + childVerticalMargins) > maxHeight) {
            // shrink the texts by 5% until the content fits into the available height or the
            // texts cannot shrink further
            while (child.getMeasuredHeight() +
                    (childGroupVerticalPadding + childVerticalMargins) > maxHeight) {
                // Each pass floors 95% of each nonzero text size, so integer sizes drop by at
                // least 1px per pass: 40 becomes 38, then 36. A size of 1 falls to 0, and once
                // every size is 0 the loop ends even if the content still doesn't fit.
                boolean shrunk = false;
                for (LineColoredTextView textView : getListTextView()) {
                    if (textView.getTextSize() > 0) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (float) Math.floor(textView.getTextSize() * 0.95));
                        shrunk = true;
                    }
                }
                if (!shrunk) {
                    break;
                }
                // The child is measured again with the unchanged specs so the while condition sees
                // the new height.
                child.measure(childWidthSpec, childHeightSpec);
            }
        }

        for (int index = 1; index < childCount; ++index) {
            View otherChild = getChildAt(index);
            MarginLayoutParams otherLp = (MarginLayoutParams) otherChild.getLayoutParams();

            int otherVerticalMargins = otherLp.topMargin + otherLp.bottomMargin;
            int otherHorizontalMargins = otherLp.leftMargin + otherLp.rightMargin;

            otherChild.measure(getChildMeasureSpec(widthMeasureSpec,
                    childGroupHorizontalPadding + otherHorizontalMargins, otherLp.width),
                    getChildMeasureSpec(heightMeasureSpec,
                    childGroupVerticalPadding + otherVerticalMargins, otherLp.height));
        }

        // Non-exact sides come from the first child's measured size plus padding and margins,
        // after any shrinking.
        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? widthSize :
                        child.getMeasuredWidth() + childGroupHorizontalPadding + childHorizontalMargins,
                heightMode == MeasureSpec.EXACTLY ? heightSize :
                        child.getMeasuredHeight() + childGroupVerticalPadding + childVerticalMargins);
    }

    /**
     * The text views onMeasure may shrink. The list is filled on first use and kept from then on.
     */
    private final List<LineColoredTextView> textViews = new ArrayList<>();

    private List<LineColoredTextView> getListTextView() {
        if (!textViews.isEmpty()) {
            return textViews;
        }

        // Template 2 assigns no deckTextView, so only the title is added for it.
        textViews.add(titleTextView);

        if (template != 2) {
            textViews.add(deckTextView);
        }

        return textViews;
    }

    /**
     * The template's font sizes are reapplied before the strings change, which undoes any
     * shrinking onMeasure did for the previous texts.
     */
    public final void setTexts(String title, String deck) {
        switch (template){
            case 1:
                setFontSize1();
                break;
            case 2:
                setFontSize2();
                break;
            case 3:
                setFontSize3();
        }

        this.title = title;
        this.deck = deck;

        // The null checks cover templates that built no title or deck view.
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        if (deckTextView != null) {
            deckTextView.setText(deck);
        }
    }

    /**
     * Sizes are raw pixel dimensions, not multiplied by scale. The deck is set first, so this
     * needs both views, as template 1 builds them.
     */
    private void setFontSize1() {
        deckTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131165405));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131165410));
    }

    /**
     * Template 2 has only a title, so only its size is set.
     */
    private void setFontSize2() {
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131165440));
    }

    private void setFontSize3() {
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131165432));
        deckTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131165425));
    }

    @Override
    public final void setColors(int sectionColor, int fontColor) {
        super.setColors(sectionColor, fontColor);

        // A view can appear here and in fontColoredViews, as the LineColoredTextViews of templates
        // 1 and 2 do. Here only their line color changes.
        for (View v : sectionColoredViews) {
            if (v instanceof TriangleView) {
                ((TriangleView) v).setColor(sectionColor);
            } else if (v instanceof LineColoredTextView) {
                ((LineColoredTextView) v).setLineColor(sectionColor);
            } else {
                v.setBackgroundColor(sectionColor);
            }
        }

        for (View v : fontColoredViews) {
            if (v instanceof LineColoredTextView) {
                ((TextView) v).setTextColor(fontColor);
            } else {
                v.setBackgroundColor(fontColor);
            }
        }
    }

    @Override
    public final boolean hasCustomBackground() {
        return true;
    }
}
