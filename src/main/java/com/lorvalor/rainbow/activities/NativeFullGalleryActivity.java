/*
 * Full-screen gallery screen that reads a gallery URL and start position from the launching
 * intent. It closes with a toast when the URL is missing or empty, and otherwise places a
 * VerticalGalleryFragment in the main content container. A close button finishes the activity. The
 * remaining lifecycle overrides only call through to the base class.
 */
package com.lorvalor.rainbow.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.fragments.VerticalGalleryFragment;

public class NativeFullGalleryActivity extends BaseActivity {

    /**
     * Intent extra key for the gallery URL; callers must set it to a non-empty string or the
     * activity finishes at once.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String galleryUrlParam = NativeFullGalleryActivity.class.getSimpleName() + ".galleryUrl";
    /**
     * Intent extra key for the starting item position, which defaults to 0 when absent.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String galleryPositionParam = NativeFullGalleryActivity.class.getSimpleName() + ".position";


    @SuppressWarnings("unused")
    private static final String TAG = NativeFullGalleryActivity.class.getSimpleName();

    // Fragments
    private Fragment _mainContent;

    // data for sharing
    private Intent[] _shareIntents = new Intent[2];


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492901);


        ViewGroup mainContent = (RelativeLayout) findViewById(R.id.main_content);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dragView = inflater.inflate(2131493082, mainContent, false);
        // -1 is MATCH_PARENT for both width and height, so the inflated view fills the container.
        mainContent.addView(dragView, -1, -1);

        String galleryUrl = getIntent().getStringExtra(galleryUrlParam);
        int position = getIntent().getIntExtra(galleryPositionParam, 0);

        // Without a URL there is nothing to load, so the user is told and the activity finishes;
        // the return keeps the fragment transaction from running.
        if (galleryUrl == null || galleryUrl.length() <= 0) {
            Toast.makeText(this, "Problem loading gallery, please try later.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        _shareIntents[0] = new Intent(android.content.Intent.ACTION_SEND);
        _shareIntents[0].setType("message/rfc822");
        _shareIntents[1] = new Intent(android.content.Intent.ACTION_SEND);
        _shareIntents[1].setType("text/plain");

        // After re-creation the fragment manager may already hold a fragment in this container.
        // That instance is removed and added back within the same transaction instead of a new one
        // being created.
        _mainContent = fragmentManager.findFragmentById(R.id.main_content);
        if (_mainContent == null) {
            // create new fragment passing url
            _mainContent = VerticalGalleryFragment.create(galleryUrl, position);
        } else {
            ft.remove(_mainContent);
        }

        if (_mainContent instanceof VerticalGalleryFragment) {
            ((VerticalGalleryFragment) _mainContent).loadListener = new VerticalGalleryFragment.OnGalleryLoadListener() {
            };
        }

        ft.add(R.id.main_content, _mainContent);
        // commit() is asynchronous; the fragment is attached once the main thread runs the pending
        // transaction.
        ft.commit();


        ImageView close = (ImageView) findViewById(R.id.close_full_gallery);
        close.setOnClickListener(onCloseClickListener);
    }

    View.OnClickListener onCloseClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
