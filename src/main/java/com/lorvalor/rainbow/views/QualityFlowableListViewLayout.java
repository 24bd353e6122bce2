package com.lorvalor.rainbow.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lorvalor.flowout.FlowableListAdapter;
import com.lorvalor.flowout.FlowableListViewLayout;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Flowable list layout that passes its quality level down to the {@link QualityAdjustableView} views it contains.
 */
public class QualityFlowableListViewLayout extends FlowableListViewLayout implements QualityAdjustableView
{
    /**
     * setQuality skips unchanged values, so children are updated only on a change. Views created
     * later get the value in obtainView.
     */
    private int quality = 100;

    public QualityFlowableListViewLayout(final Context context)
    {
        super(context);
    }

    public QualityFlowableListViewLayout(final Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public QualityFlowableListViewLayout(final Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Every view handed out, new or reused, gets the current quality, because setQuality only
     * reaches children that are attached at that time.
     */
    @Override
    public View obtainView(int position, boolean[] isScrap)
    {
        // Get the view from the base class
        View view = super.obtainView(position, isScrap);

        // Scan it, the children, the grandchildren, etc, and set the current quality of the layout.
        updateQuality(view);

        return view;
    }

    @Override
    public void setAdapter(FlowableListAdapter adapter)
    {
        // Call base class
        super.setAdapter(adapter);
    }

    @Override
    public void setQuality(int newQuality)
    {
        // If the same, then we don't need to notify
        if(quality == newQuality)
        {
            return;
        }

        // Keep it
        quality = newQuality;

        // Send this down to the children.
        updateQuality(this);
    }

    /**
     * Breadth-first walk. The children of a QualityAdjustableView are not visited, so that view
     * must pass the value on itself. This layout's own children are queued instead of the layout
     * itself, because the walk would stop at once on this QualityAdjustableView.
     */
    private void updateQuality(View subject)
    {
        Queue<View> offeringQuality = new LinkedList<View>();

        if(subject == this)
        {
            // Offer up this's direct children.
            for(int i = 0, l = getChildCount(); i < l; ++i)
            {
                offeringQuality.offer(getChildAt(i));
            }
        }
        else {
            offeringQuality.offer(subject);
        }

        while(!offeringQuality.isEmpty())
        {
            // Get the current view that might be quality adjustable
            subject = offeringQuality.poll();

            // See if it's a quality adjustable so we can tell it.
            if(subject instanceof QualityAdjustableView)
            {
                ((QualityAdjustableView)subject).setQuality(quality);
            }
            // Otherwise, see if it's a ViewGroup so we can scan its children.
            else if(subject instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup)subject;
                for(int i = 0, l = viewGroup.getChildCount(); i < l; ++i)
                {
                    offeringQuality.offer(viewGroup.getChildAt(i));
                }
            }
        }
    }
}
