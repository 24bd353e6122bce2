package com.lorvalor.rainbow.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Fetches the Login-with-Amazon profile and verifies it. This build has no Amazon sign-in service,
 * so the sign-in is refused: the caller always gets RESULT_CANCELED.
 */
public class AmazonFTFetchLWAVerifyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
