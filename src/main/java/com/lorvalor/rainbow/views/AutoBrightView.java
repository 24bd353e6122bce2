/*
 * Abstract frame layout holding a template number plus section and font colors, with static
 * factories that build a concrete text or image view from content items. create picks the subclass
 * by template number and the shape of the item array. It returns null when the items don't fit the
 * template or the template is unlisted. createDefault always builds a text view with template 2,
 * falling back to the given text for its title.
 */
package com.lorvalor.rainbow.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lorvalor.rainbow.model.nativecontent.DeckItem;
import com.lorvalor.rainbow.model.nativecontent.ImageItem;
import com.lorvalor.rainbow.model.nativecontent.Item;
import com.lorvalor.rainbow.model.nativecontent.TitleItem;

public abstract class AutoBrightView extends FrameLayout {
    /**
     * Template number; subclasses receive it and store it here, and getTemplate exposes it.
     */
    protected int template;

    private int sectionColor;
    private int fontColor;


    public AutoBrightView(Context context) {
        super(context);
    }

    public AutoBrightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoBrightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public AutoBrightView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public int getTemplate() {
        return template;
    }

    public void setColors(int sectionColor, int fontColor) {
        setSectionColor(sectionColor);
        setFontColor(fontColor);
    }

    public int getFontColor() {
        return fontColor;
    }

    public int getSectionColor() {
        return sectionColor;
    }

    public void setSectionColor(int sectionColor) {
        this.sectionColor = sectionColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * Templates 4, 5 and 7 need an image item followed by a title item. Templates 1, 2, 3 and 10
     * need a title item, optionally followed by a deck item. Example: [Title] with template 1
     * yields a text view with a null deck; [Title, Image] with template 1 yields null.
     */
    public static AutoBrightView create(Context context, Item[] items, int sectionColor, int fontColor, int template) {
        switch (template) {
            // image templates
            case 4:
            case 5:
            case 7:
                if (items != null && items.length >= 2 && items[0] instanceof ImageItem && items[1] instanceof TitleItem) {
                    ImageItem imageItem = (ImageItem) items[0];
                    TitleItem title = (TitleItem)items[1];
                    return new ScaledImageAutoBrightView(context, title.getContent(), imageItem, sectionColor, fontColor, template, 1);
                } else {
                    return null;
                }
            // text templates
            case 1:
            case 2:
            case 3:
            case 10:
                if (items != null && items.length > 0 && items[0] instanceof TitleItem && (items.length <= 1 || items[1] instanceof DeckItem)) {
                    String titleText = ((TitleItem) items[0]).getContent();
                    String deckText = null;
                    if (items.length > 1 && items[1] instanceof DeckItem ) {
                        deckText = ((DeckItem)items[1]).getContent();
                    }
                    return new ScaledTextAutoBrightView(context, titleText, deckText, sectionColor, fontColor, template, 1);
                } else {
                    return null;
                }
        }
        return null;
    }

    /**
     * The title comes from item 0 if it is a TitleItem, else from item 1, else "". defaultText is
     * used only when items is null or empty. Example: [Image, Title("X")] gives "X", and [Image]
     * gives "".
     */
    public static AutoBrightView createDefault(Context context, Item[] items, int sectionColor, int fontColor, String defaultText) {
        String title = defaultText;
        if (items != null && items.length > 0) {
            if (items[0] != null && items[0] instanceof TitleItem) {
                title = ((TitleItem) items[0]).getContent();
            } else if (items.length > 1 && items[1] != null && items[1] instanceof TitleItem) {
                title = ((TitleItem) items[1]).getContent();
            } else {
                title = "";
            }
        }
        return new ScaledTextAutoBrightView(context, title, null, sectionColor, fontColor, 2, 1);
    }

    /**
     * Each concrete view reports whether it draws its own background.
     */
    public abstract boolean hasCustomBackground();
}
