package com.lorvalor.rainbow.adapters;

/**
 * interface that can be used for getting
 * callbacks for image clicks
 */
public interface OnImageClickListener {

    /**
     * callback which receives
     * the url of the image which was clicked
     *
     * @param url
     */
    void onImageClicked(String url);
}
