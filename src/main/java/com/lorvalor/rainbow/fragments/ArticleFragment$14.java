package com.lorvalor.rainbow.fragments;

import android.view.View;

import com.lorvalor.rainbow.views.selection.SelectionCallback;

/**
 * Selection callback help to listen for start selection and end selection to show the copy button and swap the share action.
 */
final class ArticleFragment$14 implements SelectionCallback {
    final ArticleFragment fragment;

    ArticleFragment$14(ArticleFragment articlefragment) {
        fragment = articlefragment;
    }

    /**
     * While text is selected, the copy button is visible and share sends the selection instead of
     * the article.
     */
    public void startSelection() {
        fragment.tag.copyTextBtn.setVisibility(View.VISIBLE);
        fragment.tag.shareBtn.setOnClickListener(fragment._shareTextClickListener);
    }

    /**
     * Reverses startSelection: the copy button is removed from layout and share goes back to
     * sharing the article.
     */
    public void stopSelection() {
        fragment.tag.copyTextBtn.setVisibility(View.GONE);
        fragment.tag.shareBtn.setOnClickListener(fragment._shareArticleClickListener);
    }
}
