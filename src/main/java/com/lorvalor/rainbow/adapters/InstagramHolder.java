/*
 * Binds one Instagram-style content item into a card view, and leaves the media itself to
 * subclasses. bindHolder stores the theme helper and position, then fills the optional username
 * and caption views, and last calls setMediaContentView, whose boolean result shows or hides the
 * photo slot. Subclasses supply the caption text through getCaption and can read position and
 * photoSlot while setting up media, because both are set before that call. The username and
 * caption views may be missing from a layout, but photoSlot is used without a null check.
 */
package com.lorvalor.rainbow.adapters;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.text.TextAppearanceFabric;
import com.lorvalor.rainbow.util.ThemeHelper;

public abstract class InstagramHolder {
    protected final FrameLayout photoSlot;

    /**
     * Stays -1 until the first bindHolder call, and is then set before setMediaContentView so
     * subclasses see the current adapter position.
     */
    protected int position = -1;

    /**
     * Replaced on each bind, and needed for the caption span, so getCaption's text is styled with
     * the helper passed for this bind.
     */
    private ThemeHelper themeHelper;
    private final View rootView;

    private final TextView userNameView;
    private final TextView captionView;

    public InstagramHolder(final View rootView) {
        this.rootView = rootView;
        photoSlot = (FrameLayout) rootView.findViewById(R.id.photo_slot);
        userNameView = (TextView) rootView.findViewById(R.id.username);
        captionView = (TextView) rootView.findViewById(R.id.article_media_caption);
    }

    public final void bindHolder(ArticleContentAdapter.InstagramContentItem contentItem, int position, ThemeHelper themeHelper) {
        // A null item returns early, so the views keep whatever an earlier bind put in them.
        if (null == contentItem) {
            return;
        }

        this.themeHelper = themeHelper;
        this.position = position;

        String userName = null;
        // Only the content's presence is checked, so instagramItem itself must be non-null. A
        // missing content or author leaves userName null and hides the view.
        if (contentItem.instagramItem.getContent() != null) {
            userName = contentItem.instagramItem.getContent().getAuthorName();
        }
        if (this.userNameView != null) {
            // Names that are empty or only spaces count as absent, so the view is removed from
            // layout instead of showing blank.
            if (userName != null && userName.trim().length() > 0) {
                SpannableString spannableString = SpannableString.valueOf(userName);
                userNameView.setText(spannableString);
                userNameView.setVisibility(View.VISIBLE);
            } else {
                userNameView.setVisibility(View.GONE);
            }
        }

        CharSequence caption = getCaption(contentItem);
        if (captionView != null) {
            // Set on every bind so any link spans in the caption respond to taps.
            captionView.setMovementMethod(LinkMovementMethod.getInstance());
            if (caption != null && caption.toString().trim().length() > 0) {
                SpannableString spannableString = SpannableString.valueOf(caption);
                // One text appearance span covers the whole caption, from index 0 to its length.
                // Its style comes from a resource resolved through themeHelper, so a null helper
                // would fail here only when a caption is present.
                spannableString.setSpan(TextAppearanceFabric.initWpTextAppearanceSpan(captionView.getContext().getApplicationContext(), this.themeHelper.resolveResource(2131886740)), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                captionView.setText(spannableString);
                captionView.setVisibility(View.VISIBLE);
            } else {
                captionView.setVisibility(View.GONE);
            }
        }
        // Hides the slot when no media is set up and shows it otherwise.
        photoSlot.setVisibility(setMediaContentView(contentItem) ? View.VISIBLE : View.GONE);


    }

    /**
     * Start the media View's loading for this holder
     *
     * @param contentItem data to load
     * @return true if the media view was set up
     */
    protected abstract boolean setMediaContentView(ArticleContentAdapter.InstagramContentItem contentItem);

    /**
     * Returning empty or whitespace-only text makes bindHolder hide the caption view.
     */
    protected abstract CharSequence getCaption(ArticleContentAdapter.InstagramContentItem contentItem);
}
