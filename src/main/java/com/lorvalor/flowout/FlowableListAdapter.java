package com.lorvalor.flowout;

import android.widget.ListAdapter;

/**
 * FlowableListAdapters supply both data and flow information about the data.
 */
public interface FlowableListAdapter extends ListAdapter {
    /**
     * Get the max width available at the given row position. The {@code textBlockHeight} parameter
     * enables you to reserve space on the screen for other views. The height of those views should
     * be as many text line heights as you indicate.
     *
     * @param rowPosition     The row position for getting the width
     * @param textBlockHeight After an image sticks out, this field is the number of rows
     *                        it is after that reserves that text-width for (the by-line
     *                        or timestamp block, for example).
     * @return The maximum width value available at that row position.
     */
    int getMaxWidth(int rowPosition, int textBlockHeight);

    /**
     * Get the float type for a given view type.
     *
     * @param viewType The view type querying against.
     * @return The float type.
     */
    int getFloatType(int viewType);

    /**
     * This is used when we should flow out text on an image situation but {@link #getCount()}
     * returns headers. This means we don't want to include header count when flowing out but
     * we also don't want {@code getCount()} to return minus a header count. So here we can
     * expose the position in {@code getCount()} that represents where the headers end.
     *
     * @return The position where header counts end and the content positions begin.
     */
    int getHeaderBreakPosition();

}
