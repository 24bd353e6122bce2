/*
 * Binds a saved-article list row: the title, day or night background and text colors, a row click
 * that goes to the adapter's listener, favorite and share buttons, and the article body text when
 * an article is given. Clicks do nothing useful until bind has stored the adapter, stub and
 * article. unbind clears those references and the row listener, and the null check on _adapter
 * turns later row clicks into no-ops. Subclasses supply setArticleLeftItem, which bind calls only
 * when an article is present, with section and font colors parsed from the article or taken from
 * the defaults.
 */
package com.lorvalor.rainbow.views.phlick;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.nativecontent.Item;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.model.nativecontent.SanatizedHtmlItem;
import com.lorvalor.rainbow.text.TextAppearanceFabric;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.rainbow.util.Utils;

abstract class SavedArticleListAbstractVH extends SavedArticleListEmptyVH {

    protected NativeContent _article;
    private final TextView _title;
    private final ImageView _favButton;
    private final ImageView _shareButton;
    private SavedArticlesListAdapter _adapter;
    private NativeContentStub _item;
    private View _view;
    private final View _contentView;
    private final View articleSavedControls;

    /**
     * Forwards the stub and the position stored by bindPosition in the base class; nothing happens
     * when the row is unbound or the adapter has no listener.
     */
    private final View.OnClickListener _clickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (_adapter == null)
                return;

            if (_adapter._listener != null)
                _adapter._listener.onItemClick(_item, _pos);
        }
    };

    public SavedArticleListAbstractVH(final View view) {
        super(view);

        _contentView = view.findViewById(R.id.saved_list_item_container);
        _title = (TextView) view.findViewById(R.id.saved_list_item_title);
        articleSavedControls = view.findViewById(R.id.controls_horizontal_container);
        _favButton = (ImageView) view.findViewById(R.id.favorite);
        _shareButton = (ImageView) view.findViewById(R.id.share);
        _view = view;
    }

    protected abstract void setArticleLeftItem(int color, int fontColor);

    public final void bind(@NonNull final NativeContentStub item, NativeContent article, @NonNull final SavedArticlesListAdapter adapter, @Nullable final PhlickSavedSliderAdapter.ControlsClickListener clickListener, final int defColor,
        final int defSectionFontColor) {

        // The stub title is shown first and is replaced by the article's body text when an article
        // is present.
        _title.setText(item.getTitle());

        _adapter = adapter;
        _item = item;
        _article = article;

        _view.setOnClickListener(_clickListener);
        final ThemeHelper tch = new ThemeHelper(_view.getContext());
        // The night flag picks the day or night color resource, which resolveResource maps before
        // the color is looked up.
        _view.setBackgroundColor(_view.getContext().getResources().getColor(tch.resolveResource(tch.nightModeEnabled ? R.color.menu_bg_color_night :
                R.color.menu_bg_color)));
        _title.setTextColor(_view.getContext().getResources().getColor(tch.resolveResource(tch.nightModeEnabled ? R.color.phlick_title_color_night :
                R.color.phlick_title_color)));

        // Without an article, the content container becomes INVISIBLE rather than GONE, so the row
        // keeps its layout space.
        if (_article != null) {
            // Each parse falls back to the matching default passed to bind.
            int color = Utils.parseColor(article.getSectionColor(), defColor);
            int fontColor = Utils.parseColor(article.getFontColor(), defSectionFontColor);
            _contentView.setVisibility(View.VISIBLE);
            CharSequence text = getText(_article.getItems());
            _title.setText(text);
            setArticleLeftItem(color,fontColor);
        } else
            _contentView.setVisibility(View.INVISIBLE);

        articleSavedControls.setBackgroundColor(_view.getContext().getResources().getColor(tch.resolveResource(!tch.nightModeEnabled ? R.color.menu_bg_color : R.color.menu_bg_color_night)));
        // The button listeners are recreated on every bind, capture clickListener, and read
        // _article and _item at click time, so they see whatever the latest bind or unbind left
        // there.
        _favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (clickListener != null)
                    clickListener.onFavorites(_article, _item);
            }
        });

        _shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (clickListener != null)
                    clickListener.onShare(_article, _item);
            }
        });
    }

    /**
     * Joins the content of each SanatizedHtmlItem, each followed by a newline, and skips other
     * item types. Plain-text mime content is kept as is, other content is parsed as HTML, and null
     * content becomes an empty string; for example, "A" and "<b>B</b>" give "A\nB\n" with B in
     * bold.
     */
    private CharSequence getText(Item[] items) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (items != null)
            for (Item item : items) {
                if (item != null && item instanceof SanatizedHtmlItem) {
                    final SanatizedHtmlItem articleTextItem = (SanatizedHtmlItem) item;
                    String value = articleTextItem.getContent();
                    CharSequence text = ("text/plain".equals(articleTextItem.getMime()) ? value :
                            (value == null ? "" : Html.fromHtml(value)));
                    out.append(text);
                    out.append("\n");
                }
            }
        // One font-adjustment span, resolved from the theme's body style, covers the whole text.
        out.setSpan(TextAppearanceFabric.initGlobalFontAdjustmentSpan(_view.getContext(), new ThemeHelper(_view.getContext()).resolveResource(R.style.article_body_font_r2)), 0, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    /**
     * Besides the base reset of position and last flag, this drops the bound references and the
     * row click listener.
     */
    @Override
    public final void unbind() {
        super.unbind();
        _adapter = null;
        _item = null;
        _article = null;
        _view.setOnClickListener(null);
    }
}
