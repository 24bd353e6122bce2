/*
 * Feeds a RecyclerView twelve sign cells built from two string-array resources and bundled image
 * assets, and keeps the active sign first in signList. setActiveZodiac records the previous top
 * model, moves the chosen sign to the front by sorting, and rebinds every cell. update copies each
 * sign's text from a Record, matching by order. onBindViewHolder writes the model into the
 * HoroscopeCellView, shows position 0 expanded and the others collapsed, and sends clicks on any
 * non-top cell to itemClickListener. The RecyclerView is held only between attach and detach, and
 * its context is used for inflation.
 */
package com.lorvalor.rainbow.views.horoscope;

import android.content.Context;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.horoscopes.Record;
import com.lorvalor.rainbow.text.GlobalFontAdjustmentSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class HoroscopeAdapter extends RecyclerView.Adapter {

    /**
     * Display order of the cells. The sort in setActiveZodiac reorders it in place, and
     * HoroscopeDateResizer holds this same list object.
     */
    public final ArrayList<SignModel> signList;

    /**
     * One resizer is shared by every holder, so the date text size is computed once per width for
     * all cells.
     */
    private final HoroscopeDateResizer datesResizer;

    public int cellWidth;

    /**
     * Model currently at the front; HoroscopeComparator ranks it first by identity.
     */
    SignModel topModel;

    /**
     * The model that was on top before the latest setActiveZodiac call; null until that method
     * first finds a match. HoroscopeAnimator reads it.
     */
    public SignModel lastTopModel;

    private RecyclerView recyclerView;

    public ItemClickListener itemClickListener;

    public HoroscopeAdapter(final Context context) {
        // Stable ids let RecyclerView keep holders matched to items across the
        // notifyDataSetChanged calls below.
        setHasStableIds(true);
        final String[] names = context.getResources().getStringArray(2130903042);
        final String[] texts = context.getResources().getStringArray(2130903043);

        signList = new ArrayList<>();

        // Each sign's order and its index into names and texts equal the list size before it is
        // added, so the first sign gets 0 and the last gets 11. Both arrays need at least twelve
        // entries.
        signList.add(new SignModel(names[signList.size()], signList.size(), "asset://horoscope/aries_small.jpg",
                texts[signList.size()]));
        // Two signs use the longer constructor, with a null and a RectF of fractional bounds; the
        // rest use the shorter one.
        signList.add(new SignModel(names[signList.size()], signList.size(), "asset://horoscope/taurus_small.jpg",
                texts[signList.size()], null, new RectF(0, 0.1800f, 1, 0.7578f)));
        signList.add(new SignModel(names[signList.size()], signList.size(), "asset://horoscope/gemini_small.jpg",
                texts[signList.size()]));
        signList.add(new SignModel(names[signList.size()], signList.size(), "asset://horoscope/cancer_small.jpg",
                texts[signList.size()]));
        signList.add(new SignModel(names[signList.size()], signList.size(), "asset://horoscope/leo_small.jpg",
                texts[signList.size()]));
        signList.add(new SignModel(names[signList.size()], signList.size(), "asset://horoscope/virgo_small.jpg",
                texts[signList.size()]));
        signList.add(new SignModel(names[signList.size()], signList.size(), "asset://horoscope/libra_small.jpg",
                texts[signList.size()]));
        signList.add(new SignModel(names[signList.size()], signList.size(), "asset://horoscope/scorpio_small.jpg",
                texts[signList.size()]));
        signList.add(new SignModel(names[signList.size()], signList.size(), "asset://horoscope/sagittarius_small.jpg",
                texts[signList.size()], null, new RectF(0, 0.1800f, 1, 0.7578f)));
        signList.add(new SignModel(names[signList.size()], signList.size(), "asset://horoscope/capricorn_small.jpg",
                texts[signList.size()]));
        signList.add(new SignModel(names[signList.size()], signList.size(), "asset://horoscope/aquarius_small.jpg",
                texts[signList.size()]));
        signList.add(new SignModel(names[signList.size()], signList.size(), "asset://horoscope/pisces_small.jpg",
                texts[signList.size()]));

        // The sign with order 0 starts on top, which matches the order the list is built in.
        topModel = signList.get(0);

        datesResizer = new HoroscopeDateResizer(signList);
    }

    @Override public int getItemCount() {
        return signList.size();
    }

    @Override public long getItemId(final int position) {
        // The id follows the model rather than its position, so it survives re-sorting.
        return signList.get(position).hashCode();
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflates with the context of the RecyclerView stored in onAttachedToRecyclerView.
        HoroscopeCellView v = (HoroscopeCellView) LayoutInflater
                .from(recyclerView == null ? null : recyclerView.getContext())
                .inflate(2131493059, parent, false);

        return new HoroscopeViewHolder(v, datesResizer);
    }

    @Override public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final HoroscopeViewHolder horoscopeHolder = (HoroscopeViewHolder) holder;

        final SignModel model = signList.get(position);
        // After a sort, position 0 holds topModel, so only that cell is shown expanded.
        boolean isTop = position == 0;

        horoscopeHolder.singModel = model;
        final HoroscopeCellView cellView = horoscopeHolder.view;
        // The model must be in the cell before setTransitionProgress below, which reads its image
        // regions and aspect ratios.
        cellView._model = model;
        SpannableStringBuilder text = new SpannableStringBuilder(model.text);
        // The span covers the whole sign text and is resolved from the cell's theme.
        text.setSpan(new GlobalFontAdjustmentSpan(cellView.getContext(),
                        cellView._themeHelper.resolveResource(2131886776)),
                0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        cellView._text.setText(text);
        cellView._title.setText(model.name);
        cellView._title.setContentDescription(model.name);
        cellView._dates.setText(model.datesStr);
        cellView._image.setImageUrl(model.url, RainbowApplication.getInstance().animatedImageLoader);
        // Top cell at 1 (expanded), every other cell at 0 (collapsed).
        cellView.setTransitionProgress(isTop ? 1.0f : 0.0f);

        // The top cell gets no click handling. Other cells report the position they were bound at.
        if (position == 0) {
            horoscopeHolder.setOnClickListener(null);
        } else {
            horoscopeHolder.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClicked(position);
                    }
                }
            });
        }
    }

    /**
     * Does nothing if no model has the given order. Otherwise the old top becomes lastTopModel and
     * the match becomes topModel, and the sort puts it first with the rest in ascending order;
     * e.g. order 4 gives 4,0,1,2,3,5,…,11. Choosing the current top sets lastTopModel to that same
     * model.
     */
    public void setActiveZodiac(final int order) {
        for (SignModel model : signList) {
            if (model.order == order) {
                lastTopModel = topModel;
                topModel = model;
                Collections.sort(signList, new HoroscopeComparator());
                notifyDataSetChanged();
                // The break is required: sorting an ArrayList inside a for-each changes its
                // modification count, so the next iterator step would throw
                // ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Matches by the model's order rather than its list position, so each text lands on the right
     * sign whatever the current sort. Orders outside 0 to 11 keep their old text. A single
     * notifyDataSetChanged afterwards rebinds every cell.
     */
    public void update(final Record record) {
        for (SignModel model : signList) {
            switch (model.order) {
                case 0:
                    // aries
                    model.text = record.getAries();
                    break;
                case 1:
                    // Taurus
                    model.text = record.getTaurus();
                    break;
                case 2:
                    // Gemini
                    model.text = record.getGemini();
                    break;
                case 3:
                    // Cancer
                    model.text = record.getCancer();
                    break;
                case 4:
                    // Leo
                    model.text = record.getLeo();
                    break;
                case 5:
                    // Virgo
                    model.text = record.getVirgo();
                    break;
                case 6:
                    // Libra
                    model.text = record.getLibra();
                    break;
                case 7:
                    // Scorpio
                    model.text = record.getScorpio();
                    break;
                case 8:
                    // Sagittarius
                    model.text = record.getSagittarius();
                    break;
                case 9:
                    // Capricorn
                    model.text = record.getCapricorn();
                    break;
                case 10:
                    // Aquarius
                    model.text = record.getAquarius();
                    break;
                case 11:
                    // Pisces
                    model.text = record.getPisces();
                    break;
            }
        }
        notifyDataSetChanged();
    }

    @Override public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    /**
     * Places topModel before every other model, compared by identity; the rest go in ascending
     * order, and equal orders compare as 0.
     */
    final class HoroscopeComparator implements Comparator {

        @Override public int compare(final Object l, final Object r) {
            SignModel left = (SignModel) l;
            SignModel right = (SignModel) r;
            if (left == topModel) {
                return -1;
            }
            if (right == topModel) {
                return 1;
            }
            if (left.order < right.order) {
                return -1;
            } else if (right.order == left.order) {
                return 0;
            }
            return 1;
        }
    }
}
