/*
 * Decides what the user sees at startup and when to hand off to the next screen. onCreate shows a
 * consent wall when GDPRUtil reports the EU and no consent is stored; otherwise it calls
 * normalFlow directly, and the consent button calls it later. normalFlow either shows the tagline
 * and posts a delayed start of the main activity, or builds one of three intro layouts: a video on
 * non-phones, an animated cover letter with swipe on phones where Utils.IS_AMAZON_BUILD is set,
 * and a cover letter with a button on other phones. Video state (videoPlayed, videoPosition)
 * survives recreation through the saved bundle, and the retained non-configuration object marks
 * that a swipe layout was built. Video failures go through processCoverVideoError, which marks the
 * cover letter as shown and moves on.
 */
package com.lorvalor.rainbow.activities;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.android.gdpr.ConsentWallFragment;
import com.lorvalor.android.gdpr.util.GDPRUtil;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.rainbow.GDPRConsentWallBypassActivity;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.text.TextAppearanceFabric;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.ViewSwipeDetector;
import com.lorvalor.rainbow.util.tracking.Measurement;

import java.io.IOException;

/**
 * Listens for TextureView surface events to drive intro video playback, and receives the four
 * swipe callbacks from ViewSwipeDetector on the gradient container.
 */
public class SplashScreenActivity extends BaseActivity implements TextureView.SurfaceTextureListener, GDPRConsentWallBypassActivity, ViewSwipeDetector.SwipeInterface {

    private static final String TAG = "SplashScreenActivity";

    private final String FIRST_LAUNCH = "first_launch_";

    /**
     * Assigned only by the video layout and the swipe cover layout; whether it is non-null is what
     * onRetainCustomNonConfigurationInstance hands to the next instance.
     */
    private LinearLayout swipeContainer;
    /**
     * Receives the ViewSwipeDetector touch listener, so swipes anywhere on it trigger
     * startNextActivity.
     */
    private View gradContainer;

    /**
     * Looked up only in initIntroVideoViews, so it is null on the other layouts; every use checks
     * for null first.
     */
    private FrameLayout rootView;

    /**
     * Created lazily by startMainActivityIfReady and cleared in onDestroy, so it is non-null only
     * while the tagline path is active.
     */
    private Handler handler;

    /**
     * Created each time the texture surface becomes available. The surface-destroyed callback and
     * onDestroy release it and set it back to null through stopPlayback.
     */
    private MediaPlayer mMediaPlayer;
    private TextureView mTextureView;
    /**
     * Video pixel sizes read by calculateVideoSize; onPrepared uses them to compute the crop
     * ratio.
     */
    private float mVideoHeight;
    private float mVideoWidth;

    private ImageView logo;
    private LinearLayout coverContainer;
    TextView letterP1Text;
    TextView letterP2Text;
    /**
     * Read from the launching intent's extras. When true, the cover letter shows without animation
     * and startMainActivity only finishes instead of opening the main activity.
     */
    private boolean forceShowCoverLetter = false;
    /**
     * Restored from the saved bundle. Once true, recreating the video layout skips playback and
     * goes straight to the post-video state.
     */
    private boolean videoPlayed = false;
    /**
     * Playback position in milliseconds, restored from the saved bundle so onPrepared can seek
     * back to it after a rotation; 0 on a fresh start.
     */
    private int videoPosition = 0;
    /**
     * Set when the delayed main-activity start fires while the app is in the background, so
     * onResume can post it again.
     */
    private boolean mainAcitvityTimeoutAlreadyPassed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the launch source to ICON on every creation, including recreations after a
        // configuration change.
        Measurement.resetAppLaunchSource(Measurement.APP_LAUNCH_SOURCE.ICON);
        if (savedInstanceState != null) {
            videoPosition = savedInstanceState.getInt("VideoPosition");
            videoPlayed = savedInstanceState.getBoolean("VideoPlayed");
        }

        // The consent wall replaces the content view. The rest of startup is deferred until the
        // consent button runs normalFlow.
        if (GDPRUtil.isInEU() && !PrefUtils.isConsentGiven(this)) {
            //GDPR enabled ensure consent is given before user is allowed to use the app.
            setContentView(com.lorvalor.android.gdpr.R.layout.gdpr_wall_container);
            ConsentWallFragment consentWallFragment = new ConsentWallFragment();
            Bundle bundle = new Bundle();
            /**
             * Typefaces used by the consent wall
             */
            bundle.putString("header_typeface", "PostoniWide-Bold.otf");
            bundle.putString("button_typeface", "Franklin-ITC-Pro-Bold.otf");
            consentWallFragment.setArguments(bundle);
            // Records consent and then runs the same flow as a user who had already consented,
            // which swaps the wall layout for the splash or intro layout.
            consentWallFragment.consentButtonClickListener = v -> {
                //handle consent!
                RainbowApplication.getInstance().handleGDPRConsent();
                normalFlow();
            };
            // The three link buttons each open SimpleWebViewActivity with a URL from the app
            // config. This activity stays open underneath, so the wall is still there on return.
            consentWallFragment.privacyPolicyButtonClickListener = v -> {
                Intent simpleWebViewIntent = new Intent(this, SimpleWebViewActivity.class);
                simpleWebViewIntent.putExtra(SimpleWebViewActivity.URL_PARAM, RainbowApplication.getInstance().getConfig().getPrivacyPolicyURL());
                startActivity(simpleWebViewIntent);
            };
            consentWallFragment.termsOfServiceButtonClickListener = v -> {
                Intent simpleWebViewIntent = new Intent(this, SimpleWebViewActivity.class);
                simpleWebViewIntent.putExtra(SimpleWebViewActivity.URL_PARAM, RainbowApplication.getInstance().getConfig().getTermsOfServiceURL());
                startActivity(simpleWebViewIntent);
            };
            consentWallFragment.thirdPartyPartnersButtonClickListener = v -> {
                Intent simpleWebViewIntent = new Intent(this, SimpleWebViewActivity.class);
                simpleWebViewIntent.putExtra(SimpleWebViewActivity.URL_PARAM, RainbowApplication.getInstance().getConfig().getThirdPartyPartnersURL());
                startActivity(simpleWebViewIntent);
            };
            // Places the consent fragment into the container from the wall layout set above.
            getSupportFragmentManager().beginTransaction().add(com.lorvalor.rainbow.R.id.fl_gdpr_fragmnet_container, consentWallFragment).commit();
        } else {
            normalFlow();
        }

    }

    final void normalFlow() {
        // Holds the Boolean returned by onRetainCustomNonConfigurationInstance from the previous
        // instance, or null on a fresh launch.
        Object retained = getLastCustomNonConfigurationInstance();
        boolean isCoverShown = retained != null && (boolean) retained;
        /**
         * Check if SplashActivity is being called from the Intro View on Amazon Phones,
         * to avoid showing the animation.
         */
        if (getIntent() != null && getIntent().getExtras() != null) {
            // getBoolean yields false when the extra is absent, so only an explicit true forces
            // the cover letter.
            forceShowCoverLetter = getIntent().getExtras().getBoolean("force_show_cover_letter_no_anim");
        }

        // Runs before any branching, so it logs even when the tagline path is taken.
        trackFirstLaunch();

        /**
         * Cover letter already shown (or Samsung build): show the tagline
         * and continue to the main activity.
         */
        if ((PrefUtils.isCoverLetterShown(this) && !isCoverShown && !forceShowCoverLetter) || Utils.IS_SAMSUNG_BUILD) {
            startMainActivityIfReady();
            return;
        }

        // Non-phones get the video intro; phones get a static cover letter, with the
        // swipe-and-animation variant only when IS_AMAZON_BUILD is set.
        if (Utils.isPhone(this)) {
            if (Utils.IS_AMAZON_BUILD) {
                initIntroNoVideoViewsAmazon(isCoverShown);

            } else {
                initIntroNoVideoViewsGoogle();
            }
        } else {
            initIntroVideoViews();
        }
    }

    /**
     * Note: This method will NOT track "first" launch if the cover
     * letter has been ALREADY shown.
     */
    private void trackFirstLaunch() {
        // Once the cover letter pref is set, no first-launch event is logged.
        if (PrefUtils.isCoverLetterShown(this)) {
            return;
        }

        /**
         * Track first launch on Amazon builds, only once.
         */

        if (Utils.IS_AMAZON_BUILD) {
            // A separate pref ensures the event is sent at most once, even across launches where
            // the cover letter was never marked shown.
            if (!PrefUtils.isFirstLaunchTracked(this)) {
                RemoteLog.d(TAG, "message=first_launch_playstore", this, "first_launch");
                PrefUtils.setFirstLaunchTracked(this, true);
            }
        }

    }

    /**
     * Runs a three-stage chain. The logo slides in from the top after a one-second offset. When
     * that ends, the cover and gradient fade in over one second. Then the swipe container slides
     * in from the bottom. setFillAfter keeps each view at its end state.
     */
    private void startCoverAnimation() {
        Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.translate_slide_in_top);
        slideIn.setFillEnabled(true);
        slideIn.setFillAfter(true);
        slideIn.setStartOffset(1000L);

        slideIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                coverContainer.setVisibility(View.VISIBLE);
                gradContainer.setVisibility(View.VISIBLE);
                Animation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(1000L);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        swipeContainer.setVisibility(View.VISIBLE);
                        Animation slideIn = AnimationUtils.loadAnimation(SplashScreenActivity.this, R.anim.translate_slide_in_bottom);
                        slideIn.setFillEnabled(true);
                        slideIn.setFillAfter(true);
                        swipeContainer.startAnimation(slideIn);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                coverContainer.startAnimation(fadeIn);
                gradContainer.startAnimation(fadeIn);

            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        logo.startAnimation(slideIn);
        // The pref is set when the animation starts, not when it ends, so leaving mid-animation
        // still sends the next launch down the tagline path.
        PrefUtils.setCoverLetterShown(this, true);
    }

    /**
     * Jumps straight to the final state of startCoverAnimation. Used when the layout is rebuilt
     * after a configuration change or when the cover is forced.
     */
    private void coverViewWithOutAnimation() {
        coverContainer.setVisibility(View.VISIBLE);
        gradContainer.setVisibility(View.VISIBLE);
        swipeContainer.setVisibility(View.VISIBLE);
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
        PrefUtils.setCoverLetterShown(this, true);
    }

    /**
     * Post-video state: the video view is hidden and the white background with the swipe prompt is
     * shown, leaving a swipe as the only way forward.
     */
    private void setupSwipeView() {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.splash_container);
        if (container != null) {
            container.setBackgroundColor(getResources().getColor(R.color.white));
        }
        mTextureView.setVisibility(View.GONE);
        gradContainer.setVisibility(View.VISIBLE);
        swipeContainer.setVisibility(View.VISIBLE);
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
        PrefUtils.setCoverLetterShown(this, true);
    }

    /* *********************************************************************************************
     *
     * Intro View Code
     *
     * ******************************************************************************************** */

    private void initIntroVideoViews() {
        setContentView(R.layout.intro_video_layout);

        gradContainer = findViewById(R.id.gradient_container);
        swipeContainer = (LinearLayout) findViewById(R.id.swipe_container);

        rootView = (FrameLayout) findViewById(R.id.rootView);

        // The swipe button may be absent from the layout; when IS_AMAZON_BUILD is set it gets a
        // different drawable.
        ImageView swipeButton = (ImageView) findViewById(R.id.intro_swipe_button);
        if (swipeButton != null) {
            swipeButton.setContentDescription(getString(R.string.cd_swipe_up));
            if (Utils.IS_AMAZON_BUILD) {
                swipeButton.setImageResource(R.drawable.swipe_2_up);
            }
        }

        // The detector reports swipe direction back to this activity's four swipe methods.
        ViewSwipeDetector swipeDetector = new ViewSwipeDetector(this);
        gradContainer.setOnTouchListener(swipeDetector);

        mTextureView = (TextureView) findViewById(R.id.splash_video_view);

        if (!videoPlayed) {
            // only calculate the video size and set listener if the video hasn't played
            // prevents swiping issue when we rotate, then swipe and then return to a normal flow
            calculateVideoSize();
            mTextureView.setSurfaceTextureListener(this);
        } else {
            // The video already finished in a previous instance, so the post-video state is
            // restored without registering the surface listener.
            handleIntroVideoPlayed();
        }
    }

    /**
     * Reads the intro video's width and height from the packaged asset so onPrepared can preserve
     * its aspect ratio. Any failure goes to processCoverVideoError, which leaves this screen.
     */
    private void calculateVideoSize() {
        AssetFileDescriptor afd = null;
        MediaMetadataRetriever metaRetriever = null;
        try {
            afd = getAssets().openFd("rain_android_intro.mp4");
            metaRetriever = new MediaMetadataRetriever();
            // Offset and length are needed because the asset is a slice of a larger file, not a
            // standalone file.
            metaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (height != null && width != null) {
                mVideoHeight = Float.parseFloat(height);
                mVideoWidth = Float.parseFloat(width);
            } else {
                processCoverVideoError("Height or weight is null");
            }
        } catch (Exception e) {
            processCoverVideoError(e.getMessage());
        } finally {
            // The retriever and descriptor are released on every path, and failures while closing
            // are ignored so they cannot replace the original error.
            if (metaRetriever != null) {
                try {
                    metaRetriever.release();
                } catch (Exception ignored) {
                }
            }
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Called once the TextureView's surface exists, which is only after initIntroVideoViews
     * registers this activity as its listener. It builds and prepares the player for that surface.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {

        Surface surface = new Surface(surfaceTexture);
        AssetFileDescriptor afd = null;
        try {
            afd = getAssets().openFd("rain_android_intro.mp4");

            // Setup the MotionPlayer
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mMediaPlayer.setSurface(surface);
            mMediaPlayer.setLooping(false);
            // Ensure layouts have correct intrinsic ratio
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    int hollowBottomAxe = 0;
                    int hollowRightAxe = 0;
                    FrameLayout.LayoutParams scaledTextureViewLP = (FrameLayout.LayoutParams) mTextureView.getLayoutParams();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int screenHeight = displaymetrics.heightPixels;
                    int screenWidth = displaymetrics.widthPixels;
                    int textureScaledHeight = screenHeight;
                    int textureScaledWidth = screenWidth;
                    // Compares how much each screen axis must scale to fit the video; 1 means the
                    // aspect ratios match and the screen size is used unchanged.
                    double displayRatio = (screenHeight * 1.0 / mVideoHeight) / (screenWidth * 1.0 / mVideoWidth);

                    //Start from the screen size, then grow one axis past the screen edges
                    //(negative hollowBottomAxe / hollowRightAxe) so the video keeps its ratio, centered and cropped.
                    if (displayRatio > 1) {
                        //Fixed height, auto width
                        hollowRightAxe = (int) Math.round(-(displayRatio - 1) / 2.0 * screenWidth);
                        // Example: a 1080x1920 screen with a 1280x720 video gives a ratio of about
                        // 3.16, so hollowRightAxe is -1167 and the width becomes 3414. That
                        // matches 1920 * 1280 / 720, about 3413, so the overflow is cropped
                        // equally on both sides.
                        textureScaledWidth = screenWidth - hollowRightAxe - hollowRightAxe;
                    } else if (displayRatio < 1) {
                        //Fixed Width, Auto Height
                        hollowBottomAxe = (int) Math.round((-1 / displayRatio + 1) / 2.0 * screenHeight);
                        // Example: a ratio of 0.5 gives hollowBottomAxe = -0.5 * screenHeight, so
                        // the view becomes twice the screen height and is centered.
                        textureScaledHeight = screenHeight - hollowBottomAxe - hollowBottomAxe;
                    }
                    scaledTextureViewLP.width = textureScaledWidth;
                    scaledTextureViewLP.height = textureScaledHeight;
                    scaledTextureViewLP.gravity = Gravity.CENTER;
                    mTextureView.setScaleX(1.00001f);
                    mTextureView.requestLayout();
                    mTextureView.invalidate();
                    // Resumes from the position saved before recreation, or from the start on a
                    // fresh launch.
                    mediaPlayer.seekTo(videoPosition);
                    mediaPlayer.start();
                    // Announces the cover letter text and tagline to accessibility services while
                    // the video plays.
                    UIUtils.sendAccessibilityMessage(mTextureView, getString(R.string.cover_letter_text_p1) + " " + getString(R.string.cover_letter_text_p2_bold) + " " + getString(R.string.accessibility_tagline));
                }
            });
            // The extra codes are checked before what == 100. For example, what 1 with extra -1004
            // picks the file or network message and leaves the screen. Returning true marks the
            // error as handled. Returning false for an unrecognized code lets MediaPlayer call the
            // completion listener, which leads to the post-video state.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    String playingError;
                    if (extra == -1010) {
                        playingError = "Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.";
                    } else if (extra == -1007) {
                        playingError = "Bitstream is not conforming to the related coding standard or file spec.";
                    } else if (extra == -1004) {
                        playingError = "File or network related operation errors.";
                    } else if (extra == -110) {
                        playingError = "Some operation takes too long to complete, usually more than 3-5 seconds.";
                    } else if (what == 100) {
                        playingError = "Media server died.";
                    } else {
                        playingError = "";
                    }
                    if (!playingError.isEmpty()) {
                        //Intro video fails to start correctly;
                        //So lets just skip video and start main activity
                        videoPlayed = true;
                        processCoverVideoError(playingError);
                        RemoteLog.e(TAG, "ERROR playing video skip to main" + playingError, getApplicationContext(), "app_error");
                        return true;
                    } else {
                        //otherwise, do log
                        RemoteLog.e(TAG, String.format("onError what %d extra %d playing video skip to main", what, extra), getApplicationContext(), "app_error");
                    }

                    return false;
                }
            });

            // After a full play the player is released, and the user either sees the swipe view or
            // is sent straight on by handleIntroVideoPlayed.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopPlayback(mediaPlayer);
                    videoPlayed = true;
                    handleIntroVideoPlayed();
                }
            });
            // Synchronous prepare; any exception from setup or prepare below goes to the error
            // path instead of leaving a blank video screen.
            mMediaPlayer.prepare();
        } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
            processCoverVideoError(e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // The wrapper Surface and the asset descriptor are released whether or not preparation
            // succeeded.
            surface.release();
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * When IS_AMAZON_BUILD is set and the paywall connector reports a free trial subscription, the
     * swipe view is skipped. Otherwise the swipe view waits for a gesture.
     */
    private void handleIntroVideoPlayed() {
        /**
         * On Amazon builds with a free trial subscription, skip the swipe view
         * and go straight to the next activity.
         */
        if (Utils.IS_AMAZON_BUILD && PaywallService.getConnector().getFreeTrialSub() != null) {
            PrefUtils.setCoverLetterShown(SplashScreenActivity.this, true);
            startNextActivity();
        } else {
            setupSwipeView();
        }
    }

    /**
     * Null-safe reset and release. It always returns null so callers can write field =
     * stopPlayback(field) to drop the reference.
     */
    private static MediaPlayer stopPlayback(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                Log.w(TAG, "IllegalStateException in Stop Playback ");
            }
        }
        return null;

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true tells the TextureView it may release the SurfaceTexture itself. A new
        // player is built with the saved position when the surface comes back.
        mMediaPlayer = stopPlayback(mMediaPlayer);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }


    /**
     * Logs the error, marks the cover letter as shown so the next launch takes the tagline path,
     * and leaves this screen.
     */
    private void processCoverVideoError(String error) {
        RemoteLog.e(TAG, error, this, "app_error");
        PrefUtils.setCoverLetterShown(this, true);
        startNextActivity();
    }

    private void initIntroNoVideoViewsAmazon(boolean isCoverShown) {
        setContentView(R.layout.intro_no_video_layout);

        logo = (ImageView) findViewById(R.id.wp_logo);
        coverContainer = (LinearLayout) findViewById(R.id.cover_container);
        gradContainer = findViewById(R.id.gradient_container);
        swipeContainer = (LinearLayout) findViewById(R.id.swipe_container);

        ViewSwipeDetector swipeDetector = new ViewSwipeDetector(this);
        gradContainer.setOnTouchListener(swipeDetector);

        Typeface mainFontLight = Typeface.createFromAsset(getAssets(), "FranklinITCStd-Light.otf");
        TextView welcomeTextView = (TextView) findViewById(R.id.welcome_text);
        welcomeTextView.setTypeface(mainFontLight);

        letterP1Text = (TextView) findViewById(R.id.letter_text_p1);
        letterP2Text = (TextView) findViewById(R.id.letter_text_p2);
        setP1Text();
        setP2Text();

        // A recreated instance or a forced cover skips the animation to avoid replaying it.
        if (isCoverShown || forceShowCoverLetter) {
            coverViewWithOutAnimation();
        } else {
            startCoverAnimation();
        }
    }

    /**
     * Cover letter variant without swipe detection. The button goes straight to startMainActivity,
     * bypassing startNextActivity, and the pref is marked as soon as the layout is shown.
     */
    private void initIntroNoVideoViewsGoogle() {
        setContentView(R.layout.intro_no_video_google);

        coverContainer = (LinearLayout) findViewById(R.id.cover_container);

        Typeface mainFontLight = Typeface.createFromAsset(getAssets(), "FranklinITCStd-Light.otf");
        TextView welcomeTextView = (TextView) findViewById(R.id.welcome_text);
        welcomeTextView.setTypeface(mainFontLight);

        letterP1Text = (TextView) findViewById(R.id.letter_text_p1);
        setP1Text();


        Button thanksButton = (Button) findViewById(R.id.thanks_button);
        thanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMainActivity();
            }
        });
        coverContainer.setVisibility(View.VISIBLE);
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
        PrefUtils.setCoverLetterShown(this, true);
    }

    private void setP1Text() {
        String mainTextP1 = getString(R.string.cover_letter_text_p1);
        letterP1Text.setContentDescription(mainTextP1);
        letterP1Text.setText(mainTextP1);
        Typeface mainFontLight = Typeface.createFromAsset(getAssets(), "FranklinITCStd-Light.otf");
        letterP1Text.setTypeface(mainFontLight);
    }

    /**
     * Builds one string with two text-appearance spans. Example: a bold part of 3 chars and a
     * light part of 2 gives a bold span over [0,3) and a light span over [3,5).
     */
    private void setP2Text() {
        String mainTextBold = getString(R.string.cover_letter_text_p2_bold);
        String mainTextLight = getString(R.string.cover_letter_text_p2_light);
        Spannable mainText = new SpannableString(mainTextBold + mainTextLight);
        mainText.setSpan(TextAppearanceFabric.initWpTextAppearanceSpan(this, R.style.MainLargeBold), 0, mainTextBold.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mainText.setSpan(TextAppearanceFabric.initWpTextAppearanceSpan(this, R.style.MainLargeLight), mainTextBold.length(), mainTextBold.length() + mainTextLight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        letterP2Text.setContentDescription(mainText);
        letterP2Text.setText(mainText);
    }

    /* ********************************************************************************************
     *
     * Next Activity
     *
     * ******************************************************************************************* */


    private void startNextActivity() {
        // With IS_AMAZON_BUILD set, the next screen is the onboarding activity; otherwise it is
        // the main activity. Either way this screen finishes.
        if (Utils.IS_AMAZON_BUILD) {
            startActivity(new Intent(this, AmazonOnBoardingActivity.class));
            overridePendingTransition(R.anim.start_next_activity, R.anim.fade_out);
            finish();
        } else {
            startMainActivity();
        }
    }

    final void startMainActivity() {
        // When the cover was forced, this screen only finishes and starts nothing new.
        if (!forceShowCoverLetter) {
            startActivity(getMainActivityIntent());
            overridePendingTransition(R.anim.start_next_activity, R.anim.fade_out);
        }
        finish();
    }

    /**
     * Shows the tagline and starts the main activity after a short delay.
     */
    private void startMainActivityIfReady() {
        initTaglineViews();
        if (handler == null) {
            handler = new Handler();
        }
        // Removing the callback first keeps a second call from queuing two starts. Only the latest
        // 2000 ms delay applies.
        handler.removeCallbacks(startMainActivityRunnable);
        handler.postDelayed(startMainActivityRunnable, 2000L);
    }

    /**
     * Starts the minimized splash screen view
     * consisting of a logo and the tagline
     */
    private void initTaglineViews() {
        setContentView(R.layout.activity_splash_screen);
        TextView tagline = (TextView) findViewById(R.id.tagline);
        Typeface georgiaItalic = Typeface.createFromAsset(getAssets(), "Georgia-Italic.otf");
        tagline.setTypeface(georgiaItalic);
    }

    /**
     * Starts the main activity only while the app is in the foreground. Otherwise it sets a flag
     * so onResume runs it again as soon as the user returns.
     */
    private Runnable startMainActivityRunnable = new Runnable() {
        @Override
        public void run() {
            if (RainbowApplication.getInstance() == null) return;
            if (RainbowApplication.getInstance().mIsAppForeground) {
                startActivity(getMainActivityIntent());
                finish();
            } else {
                mainAcitvityTimeoutAlreadyPassed = true;
            }
        }
    };

    final Intent getMainActivityIntent() {
        // The target class is resolved at runtime by Utils, so this screen does not fix which main
        // activity opens.
        return new Intent(this, Utils.getMainActivityClass(this));
    }

    @Override
    public void bottom2top(View v) {
        // All four swipe directions lead to the same next screen.
        startNextActivity();
    }

    @Override
    public void left2right(View v) {
        startNextActivity();
    }

    @Override
    public void right2left(View v) {
        startNextActivity();
    }

    @Override
    public void top2bottom(View v) {
        startNextActivity();
    }

    @Override
    public void onDestroy() {
        // Cancel any pending start of the main activity
        if (handler != null) {
            // Cancels a pending delayed start so the main activity does not open after this screen
            // is gone.
            handler.removeCallbacks(startMainActivityRunnable);
            handler = null;
        }
        mMediaPlayer = stopPlayback(mMediaPlayer);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // handler exists only on the tagline path, so the re-post happens only there.
        if (mainAcitvityTimeoutAlreadyPassed) {
            if (handler != null) {
                handler.post(startMainActivityRunnable);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Position is saved only while a player exists. getCurrentPosition can fail in some player
        // states, and the finally block ensures a value, 0 on failure, is still stored.
        if (mMediaPlayer != null) {
            int currentPosition = 0;
            try {
                //This will throw IllegalStateException if mediaPlayer is in wrong state
                currentPosition = mMediaPlayer.getCurrentPosition();
            } catch (IllegalStateException ignored) {
                currentPosition = 0;
            } finally {
                outState.putInt("VideoPosition", currentPosition);
            }
        }
        // Always saved, so a recreated video layout knows whether to replay.
        outState.putBoolean("VideoPlayed", videoPlayed);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        // The returned Boolean is what normalFlow reads as isCoverShown in the next instance.
        super.onRetainCustomNonConfigurationInstance();
        // Check for cover letter screen.
        return swipeContainer != null;
    }

}
