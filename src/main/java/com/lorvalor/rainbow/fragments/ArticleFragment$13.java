package com.lorvalor.rainbow.fragments;

import android.view.View;

import com.lorvalor.rainbow.views.selection.SelectionController;

/**
 * Listen for the copy button click, do copy the text to clip board
 */
final class ArticleFragment$13 implements View.OnClickListener {
    final ArticleFragment fragment;

    ArticleFragment$13(ArticleFragment articlefragment) {
        fragment = articlefragment;
    }

    /**
     * stopSelection() runs first and ends the selection. Its result's text is what goes to the
     * clipboard.
     */
    public void onClick(View view) {
        SelectionController selectionController = fragment.root.list.sh;
        selectionController.copyToClipBoard(selectionController.stopSelection().toString());
    }
}
