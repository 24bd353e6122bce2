/*
 * Binds a list of SectionLayout entries to rows that show each section's friendly name, gives the
 * row at activeSection its own text color, and passes row taps with their position to an optional
 * OnSectionClickListener. Callers set the public sections, activeSection, updatedItems and
 * listener fields directly. Because rows read these fields only when bound, a change shows up only
 * after the affected rows are bound again.
 */
package com.lorvalor.rainbow.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.SectionLayout;

import java.util.List;

/**
 * Adapter responsible for managing a list of SectionLayout
 */
public final class SectionsListAdapter extends RecyclerView.Adapter {

    private int activeSectionTextColor;
    /**
     * Position in sections of the highlighted row; the default 0 highlights the first row.
     */
    public int activeSection = 0;
    public List<SectionLayout> sections;
    private int sectionTextColor;
    /**
     * Binding a row removes that section's name from this list, so each name is taken out once its
     * row has been shown.
     */
    public List<String> updatedItems;
    public OnSectionClickListener onSectionClickListener;

    public SectionsListAdapter(Context context) {
        // Both colors are resolved once here, so binding only has to choose between them.
        activeSectionTextColor = context.getResources().getColor(2131100020);
        sectionTextColor = context.getResources().getColor(2131100019);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(2131493148, viewGroup, false);
        return new SectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        SectionViewHolder viewHolderCasted = (SectionViewHolder) viewHolder;
        final SectionLayout item = sections.get(i);

        viewHolderCasted.textView.setText(RainbowApplication.getFriendlySectionName(item.getName()));
        // The match is by position, so after activeSection changes, both the old and the new row
        // must be rebound before their colors change.
        if (i == activeSection) {
            viewHolderCasted.textView.setTextColor(activeSectionTextColor);
        } else {
            viewHolderCasted.textView.setTextColor(sectionTextColor);
        }

        if(updatedItems != null && updatedItems.contains( item.getName()) ) {
            updatedItems.remove(item.getName());
        }

        // A new listener is made on every bind and keeps the position from that bind.
        viewHolder.itemView.setOnClickListener(new InternalClickListener(i));

    }

    @Override
    public int getItemCount() {
        return (null == sections ? 0 : sections.size());
    }

    /**
     * Based on the position of an item in the list, returns the section
     *
     * @param position the position to calculate in the list
     * @return the section at position, or null if the position is out of range
     */
    public SectionLayout getItem(int position) {
        // Returns null out of range, and also when sections is null, since getItemCount then
        // returns 0.
        if (position >= 0 && position < getItemCount()) {
            return sections.get(position);
        }
        return null;
    }

    final static class SectionViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.section_list_item_text);
        }
    }

    public interface OnSectionClickListener {

        void onSectionClicked(int position, View view);

    }

    /**
     * As an inner class it reads onSectionClickListener at click time, so a listener set after
     * binding still gets clicks, and clicks are ignored while it is null.
     */
    final class InternalClickListener implements View.OnClickListener {

        private final int position;

        public InternalClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            if (onSectionClickListener != null) {
                onSectionClickListener.onSectionClicked(position, view);
            }
        }
    }

}
