/*
 * Shows one article inside a host screen, built from intent extras. It reads a content URL, an
 * optional headline and a back-story flag, fills the headline and the back-story label, then adds
 * an ArticleFragment for that URL into the fragment_article container. The fragment is created in
 * embedded mode and flagged as an embedded story before the transaction commits. The close button
 * goes through back navigation, and the share button hands off to the fragment's own share
 * handling once the fragment exists.
 */
package com.lorvalor.rainbow.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.fragments.ArticleFragment;

public class EmbededContentActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extra keys are prefixed with the class's simple name, so callers must use these constants;
     * ContentUrlParam resolves to "EmbededContentActivity.contentUrlParam".
     */
    public final static String ContentUrlParam = EmbededContentActivity.class.getSimpleName() + ".contentUrlParam";
    public final static String HeadlineParam = EmbededContentActivity.class.getSimpleName() + ".headlineParam";
    public final static String BackStoryParam = EmbededContentActivity.class.getSimpleName() + ".backstoryParam";

    private ArticleFragment articleFragment;

    private View errorCurtain;
    private TextView headlineTextView;
    private TextView backStoryLabel;
    private Button closeButton;
    private Button shareButton;

    private String contentUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492899);

        errorCurtain = findViewById(R.id.gallery_error_curtain);
        // The error curtain starts hidden, and nothing in this activity shows it again.
        errorCurtain.setVisibility(View.GONE);
        headlineTextView = findViewById(R.id.headline_text);
        backStoryLabel = findViewById(R.id.backstory_label);

        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);

        contentUrl = getIntent().getExtras().getString(ContentUrlParam);
        String headline = getIntent().getExtras().getString(HeadlineParam);
        // A missing flag reads as false, which hides the back-story label below.
        boolean backStory = getIntent().getExtras().getBoolean(BackStoryParam);

        if (contentUrl == null) {
            Toast.makeText(this, "Unable to load article, invalid url", Toast.LENGTH_LONG).show();
            finish();
        }

        if (headline != null) {
            headlineTextView.setText(headline);
        } else {
            // A null headline clears any text the layout supplied.
            headlineTextView.setText(null);
        }

        if (!backStory) {
            backStoryLabel.setVisibility(View.GONE);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        articleFragment =  ArticleFragment.getInstance(contentUrl, null, true, "embedded");
        // The flag is set after creation but before the transaction commits, so it is already true
        // when the fragment is attached.
        articleFragment.isEmbeddedStory = true;
        ft.add(R.id.fragment_article, articleFragment);
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        // Close calls onBackPressed rather than finish, so it behaves like the system back key.
        if (v.getId() == R.id.close_button) {
            onBackPressed();
        }
        if (v.getId() == R.id.share_button) {
            // Share is skipped if the fragment was never created.
            if (articleFragment != null) {
                articleFragment.onShareButtonClick(false);
            }
        }
    }
}
