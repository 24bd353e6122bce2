/*
 * Shows the onboarding screens as one dialog fragment and afterwards always moves on to the main
 * screen. The fragment calls back through the provider methods. signinClick starts the
 * fetch-and-verify activity for a result, and maybeLater goes straight on. Both paths end in
 * startMainActivity, which also finishes this activity.
 */
package com.lorvalor.rainbow.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.lorvalor.rainbow.AmazonOnboardingEvents;
import com.lorvalor.rainbow.amazon.lwa.AmazonLwaProvider;
import com.lorvalor.rainbow.amazon.lwa.config.AmazonFTScreenType;
import com.lorvalor.rainbow.amazon.lwa.fragment.AmazonOnbordingFragment;
import com.lorvalor.rainbow.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * First-run onboarding of Amazon builds: the welcome and sign-in screens, then the main screen.
 * Sign-in goes through the Login-with-Amazon step; whatever it answers, the main screen follows.
 */
public class AmazonOnBoardingActivity extends FragmentActivity implements AmazonLwaProvider {

    private static final String TAG = AmazonOnBoardingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown only on a fresh start. After recreation the fragment manager restores the dialog
        // itself, so showing it again would stack a second copy.
        if (savedInstanceState == null) {
            AmazonOnbordingFragment.newInstance(
                    new ArrayList<>(Arrays.asList(AmazonFTScreenType.ONBOARDING_WELCOME, AmazonFTScreenType.ONBOARDING_SIGN_IN)),
                    this, AmazonOnboardingEvents.newInstance(getApplicationContext()))
                    .show(getSupportFragmentManager(), TAG);
        }
    }

    @Override
    public void signinClick() {
        // Request code 9898 is the one onActivityResult matches.
        startActivityForResult(new Intent(this, AmazonFTFetchLWAVerifyActivity.class), 9898);
    }

    @Override
    public void maybeLater() {
        startMainActivity();
    }

    @Override
    public void sendException(Throwable exception) {
        Log.e(TAG, "onboarding", exception);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code and data are ignored, so a cancelled or failed verification also leads
        // to the main screen.
        if (requestCode == 9898) {
            startMainActivity();
        }
    }

    private void startMainActivity() {
        // The main activity class is resolved at run time by Utils.getMainActivityClass.
        startActivity(new Intent(this, Utils.getMainActivityClass(this)));
        // Finishing removes onboarding from the back stack, so pressing back on the main screen
        // does not return here.
        finish();
    }
}
