package com.lorvalor.rainbow.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.adapters.ArticleContentAdapter;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.rainbow.model.TextToSpeechUtterance;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.services.TextToSpeechService;
import com.lorvalor.rainbow.views.TextToSpeechControlsView;

import java.util.ArrayList;

/**
 * The TextToSpeechController is responsible for managing text-to-speech playback of articles, and
 * also handles the display and interaction with the {@link TextToSpeechControlsView} UI element.<br>
 * <br>
 * This class only stores information about the currently-loaded {@link NativeContent} object. To
 * start playback, pass the desired {@link NativeContent} article to the {@link #startPlayback(NativeContent,
 * ArrayList)} method. Playback is then controlled by calling the proper methods.
 */

public class TextToSpeechController implements TextToSpeechControlsView.OnTextToSpeechControlClickListener {

    private static final String TAG = TextToSpeechController.class.getSimpleName();

    private Context context;
    public String contentUrl = "";
    public ArrayList<TextToSpeechUtterance> textToSpeechItems = null;
    private String sessionTitleOrHeadline = "";
    public NativeContent article;
    public TextToSpeechControlsView controlsView;
    public OnPlayRequestListener onPlayRequestListener = null;
    public ArticleContentAdapter adapter;
    public String nextPageKey = null;
    public boolean isPlaying;
    private boolean inPreview = true;
    private int lastControlClickedId;

    /**
     * When the stored service status is 0 the saved playing flag is restored; any other status
     * clears both the field and the stored flag so they agree.
     */
    public TextToSpeechController(Context context, TextToSpeechControlsView controlsView) {
        this.context = context;
        this.controlsView = controlsView;
        if (PrefUtils.getTextToSpeechServiceStatus(context) == 0) {
            isPlaying = PrefUtils.getTextToSpeechPlayerIsPlaying(context);
        } else {
            isPlaying = false;
            PrefUtils.setTextToSpeechPlayerIsPlaying(context, false);
        }
    }

    /**
     * Passes the items already loaded, so when none are loaded the adapter's items are used.
     */
    private void startPlayback(NativeContent article) {
        startPlayback(article, textToSpeechItems);
    }

    /**
     * Dispatches the text of the article to the TTS service to start playback. The TTS service is
     * started first.
     *
     * @param article                The article to be played. If this article differs from the one
     *                               already loaded, the current state is reset first.
     * @param textToSpeechItems      An {@link ArrayList} containing the {@link TextToSpeechUtterance}
     *                               objects to be read. It is only used when no items are loaded yet
     *                               or the article has changed. If this parameter is null, the
     *                               adapter's {@link TextToSpeechUtterance}s will be used instead.
     */
    public final void startPlayback(NativeContent article, ArrayList<TextToSpeechUtterance> textToSpeechItems) {

        // Assigned before the null check, so passing null also clears the held article.
        this.article = article;
        if (this.article == null) {
            return;
        }

        // Checked after the article is stored but before the service is started, so a disabled
        // setting leaves the service untouched.
        if (!PrefUtils.isTextToSpeechEnabled(context.getApplicationContext())) {
            return;
        }

        // Start the service
        startTtsService();

        // A null contentUrl never counts as a new article, so no reset happens in that case.
        boolean newArticle = contentUrl != null && !contentUrl.equals(this.article.getContentUrl());
        // Items are only replaced when none are loaded or the article changed; otherwise the
        // textToSpeechItems argument is ignored and the loaded items are queued again.
        if (this.textToSpeechItems == null || newArticle) {
            if (newArticle) {
                // If the article is different, reset the state and over-ride the text to speech items.
                reset(article, adapter, true);
            }

            // Stored after reset so later newArticle checks and isCurrentArticle compare against
            // this article.
            contentUrl = this.article.getContentUrl();

            if (textToSpeechItems == null) {
                // If no textToSpeechItems were provided, then try to pull them from the adapter.
                textToSpeechItems = adapter != null ? adapter.getTextToSpeechItems() : null;
            }
            this.textToSpeechItems = textToSpeechItems;
        }

        // Reached when neither the caller nor the adapter supplied items; the service has already
        // been started, but nothing is queued and the player is not marked as playing.
        if (this.textToSpeechItems == null) {
            isPlaying = false;
            return;
        }

        // With an empty item list the player is still marked as playing and the controls are
        // shown, though the loop below sends nothing.
        isPlaying = true;
        PrefUtils.setTextToSpeechPlayerIsPlaying(context, true);

        // Update the button resource and show the controls
        if (controlsView != null) {
            controlsView.setResForTTSPlay();
            controlsView.setVisibility(true, true);
        }

        // Store the "session title" that will be associated with this text to speech session.
        sessionTitleOrHeadline = this.article.getTitle() == null ? "(untitled)" : this.article.getTitle();

        // Post the text to the service
        for (TextToSpeechUtterance utterance : this.textToSpeechItems) {
            // One Intent per utterance; items reach the service in list order, one startService call each.
            Intent speechIntent = new Intent(context, TextToSpeechService.class);
            speechIntent.setAction("com.lorvalor.rainbow.action_tts_speech");
            speechIntent.setData(Uri.parse(this.article.getContentUrl()));
            speechIntent.putExtra("utteranceId", utterance.getUniqueId());
            speechIntent.putExtra("com.lorvalor.rainbow.action_tts_speech.extra_string_text_to_read",
                    utterance.getItemText());
            speechIntent.putExtra("com.lorvalor.rainbow.action_tts_speech.extra_command_flags",
                    "1");
            speechIntent.putExtra("com.lorvalor.rainbow.action_tts_speech.extra_session_title",
                    sessionTitleOrHeadline);

            // Queue the item in the TTS service
            context.startService(speechIntent);
        }
    }

    /**
     * Start the {@link TextToSpeechService} if it isn't already started
     */
    private void startTtsService() {
        Intent ttsInitIntent = new Intent(context, TextToSpeechService.class);
        ttsInitIntent.setAction("com.lorvalor.rainbow.action_tts_initialize");
        context.startService(ttsInitIntent);
    }

    /**
     * Pause the currently-playing article.
     *
     * @param restorePlayingState If true, then the playing state of the player is retained and the
     *                            player is shown (e.g., calls to {@link #onPause()} when switching
     *                            between activities). If false, then playback is paused and the
     *                            playing state is cleared.
     */
    public final void pause(boolean restorePlayingState) {
        // With text to speech disabled, the stored flag is cleared and the controls are hidden
        // whatever isPlaying holds, and no pause action is sent.
        if (!PrefUtils.isTextToSpeechEnabled(context)) {
            PrefUtils.setTextToSpeechPlayerIsPlaying(context, false);
            if (controlsView != null) {
                controlsView.setVisibility(View.GONE);
            }
            return;
        }
        if (isPlaying) {

            // Used by onPause: no pause action is sent, the stored flag stays true, and the
            // service is asked to show the player with the article title.
            if (restorePlayingState) {
                PrefUtils.setTextToSpeechPlayerIsPlaying(context, true);
                // " - " stands in as the title when no article is held.
                showPlayer(article == null ? " - " : article.getTitle());
            } else {
                Intent pauseIntent = new Intent(context,
                        TextToSpeechService.class);
                pauseIntent.setAction("com.lorvalor.rainbow.action_tts_pause");

                if (controlsView != null) {
                    controlsView.setResForTTSPlay();
                }
                isPlaying = false;
                PrefUtils.setTextToSpeechPlayerIsPlaying(context, false);
                if (controlsView != null) {
                    controlsView.refreshTTSVisibility(enabled());
                }
                if (context != null) {
                    context.startService(pauseIntent);
                }
            }
        } else {
            // Already stopped: only the button and the stored flag are brought back in line.
            if (controlsView != null) {
                controlsView.setResForTTSPlay();
            }
            PrefUtils.setTextToSpeechPlayerIsPlaying(context, false);
        }
    }

    /**
     * Plays back the currently-playing text to speech article. Note that the article, textToSpeechItems,
     * and text to speech contentUrl variables need to be set in order for playback to occur.
     */
    public final void play() {
        // -999 is the status that shutdown writes; in that case, or with no items loaded, playback
        // starts over from the article, which may come from the cache.
        boolean ttsInactive = -999 == PrefUtils.getTextToSpeechServiceStatus(context);
        // if the TTS service is active and text to speech items are already set...
        if (!ttsInactive && textToSpeechItems != null) {
            // Send a message to the TTS service to resume playback
            play("com.lorvalor.rainbow.action_tts_speech");
        } else {
            startPlayback(getArticle());
        }
    }


    /**
     * Notified when the user requests playback from the {@link TextToSpeechControlsView}.
     */
    public interface OnPlayRequestListener {
        void onPlayRequested(String nextPageKey);
    }


    @Override
    public final void onTextToSpeechControlClicked(int controlId) {
        lastControlClickedId = controlId;

        switch (controlId) {
            case R.id.tts_play_pause:
                // The play branch does not start playback itself; it relies on
                // onPlayRequestListener. Without one, only inline videos are paused and visibility
                // is refreshed.
                if (isPlaying) {
                    pause(false);
                } else {
                    // If we don't have an onPlayRequestListener, then we don't know what to do
                    if (onPlayRequestListener != null) {
                        onPlayRequestListener.onPlayRequested(nextPageKey);
                    }

                    if (adapter != null) {
                        // Pause any inline videos that may be playing
                        adapter.pauseAllInlineVideoContent();
                    }

                    if (controlsView != null) {
                        controlsView.refreshTTSVisibility(enabled());
                    }

                }
                break;
            case R.id.tts_play_prev:
                play("com.lorvalor.rainbow.action_tts_speech.handle_play_previous");
                break;
            case R.id.tts_play_next:
                play("com.lorvalor.rainbow.action_tts_speech.handle_play_next");
                break;
            case R.id.tts_stop_playback_reset_to_beginning:
                // Stop only resets when the article in hand matches the loaded contentUrl.
                if (getArticle() != null && contentUrl.equals(getArticle().getContentUrl())) {
                    reset(getArticle(), adapter, true);
                }
                break;
            default:
        }
    }

    /**
     * The playing state and the pause icon are set as soon as the action is sent, without waiting
     * for the service.
     */
    private void play(String action) {
        isPlaying = true;
        PrefUtils.setTextToSpeechPlayerIsPlaying(context, isPlaying);
        if (controlsView != null) {
            controlsView.setResForTTSPause();
        }

        Intent playNextIntent = new Intent(context,
                TextToSpeechService.class);
        playNextIntent.setAction(action);
        playNextIntent.putExtra("com.lorvalor.rainbow.action_tts_speech.extra_string_start_at_index",
                Integer.MIN_VALUE);
        context.startService(playNextIntent);
    }

    private NativeContent getArticle() {
        CacheManager cacheManager = RainbowApplication.getInstance().getCacheManager();
        // The cache lookup by contentUrl is used only when no article is held; callers treat a
        // null result as nothing to play.
        return (article == null)
                && contentUrl != null
                ? cacheManager.alc.get(contentUrl)
                : article;
    }

    public final void showPlayer(String content) {
        Intent remoteViewIntent = TextToSpeechService.getIntentShowRemoteView(context, null);
        remoteViewIntent.putExtra("com.lorvalor.rainbow.action_tts_speech.extra_session_title", content);
        context.startService(remoteViewIntent);
    }


    /**
     * Reset all of the variables, including the play/pause button resource.
     */
    public final void reset(NativeContent article, ArticleContentAdapter adapter, boolean makeVisible) {
        // Null arguments keep the current article and adapter, so reset(null, null, ...) only
        // clears the playback state.
        if (article != null) {
            this.article = article;
            contentUrl = article.getContentUrl();
        }

        if (adapter != null) {
            this.adapter = adapter;
            // Clears the utterance key held by the adapter.
            this.adapter.currentUtteranceKey = null;
        }

        if (controlsView != null) {
            controlsView.setResForTTSPlay();
        }
        isPlaying = false;
        PrefUtils.setTextToSpeechPlayerIsPlaying(context, isPlaying);
        if (controlsView != null) {
            // The second argument is false here, unlike the calls in startPlayback and
            // handleStateChange.
            controlsView.setVisibility(makeVisible, false);
        }
        textToSpeechItems = null;
        // The stop action is always sent, even when nothing is playing.
        Intent pauseIntent = new Intent(context,
                TextToSpeechService.class);
        pauseIntent.setAction("com.lorvalor.rainbow.action_tts_stop");
        pauseIntent.putExtra("com.lorvalor.rainbow.action_tts_speech.extra_command_flags",
                "0");
        context.startService(pauseIntent);
    }

    public final boolean isCurrentArticle(String url) {
        // A null URL never matches, even when contentUrl is null.
        return url != null && url.equals(contentUrl);
    }

    public final boolean enabled() {
        // Both the remote config flag and the user preference must be on.
        return RainbowApplication.getInstance().getConfig().getTextToSpeechConfig().getActive()
                && PrefUtils.isTextToSpeechEnabled(context);
    }

    private static void cancelPlayerNotification() {
        NotificationManager notificationManager =
                (NotificationManager) RainbowApplication.getInstance()
                        .getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // 1001 has to match the ID the player notification is posted with, or this cancel has
            // no effect.
            notificationManager.cancel(1001);
        }
        Log.d(TAG, "cancelPlayerNotification");
    }

    public final void shutdown(Context context, boolean immediate) {
        // The parameter shadows the field; enabled() inside refreshControlsView still reads the
        // field.
        if (context == null) {
            // Lookup the application context
            context = RainbowApplication.getInstance().getApplicationContext();
        }

        // Only shut down when the player is not playing, unless forced
        if (!PrefUtils.getTextToSpeechPlayerIsPlaying(context) || immediate) {
            cancelPlayerNotification();
            isPlaying = false;
            PrefUtils.setTextToSpeechPlayerIsPlaying(context, false);
            // Written before the service is stopped; play() treats -999 as inactive, and the
            // constructor clears the stored playing flag for any status other than 0.
            PrefUtils.setTextToSpeechServiceStatus(-999,
                    context);
            refreshControlsView();
            context.stopService(
                    new Intent(context, TextToSpeechService.class));
        }

    }

    /**
     * Attach the given {@link TextToSpeechControlsView} to the shared controller and restore its state.
     * The label is only shown on tablets.
     *
     * @param view                  The view holding the text to speech controls.
     * @param onPlayRequestListener The listener notified when playback is requested.
     */
    public static void onResume(View view, OnPlayRequestListener onPlayRequestListener) {
        // Static: it configures the controller shared through RainbowApplication, replacing its
        // controls view and listener.
        final Context context = RainbowApplication.getInstance().getApplicationContext();
        if (PrefUtils.isTextToSpeechEnabled(context)) {
            TextToSpeechController textToSpeechController =
                    RainbowApplication.getInstance().getTextToSpeechController();
            textToSpeechController.onPlayRequestListener = onPlayRequestListener;

            // load the state of the playing status
            textToSpeechController.restorePlayerState();
            boolean showLabel = !Utils.isPhone(context);

            if (view instanceof TextToSpeechControlsView) {
                TextToSpeechControlsView controlsView = (TextToSpeechControlsView) view;
                textToSpeechController.controlsView = controlsView;
                textToSpeechController.controlsView
                        .setOnTextToSpeechControlClickListener(textToSpeechController);

                // initialize the controls view
                boolean enabled = textToSpeechController.enabled();
                // A view that was marked visible stays visible only while text to speech is
                // enabled.
                controlsView.playerIsVisible = controlsView.playerIsVisible && enabled;
                controlsView.ttsIsPlaying = textToSpeechController.isPlaying;
                controlsView.ttsLayout = (LinearLayout) controlsView.findViewById(R.id.tts_buttons_layout);
                controlsView.ttsPlayBtn = (ImageButton) controlsView.findViewById(R.id.tts_play_pause);
                controlsView.ttsNextBtn = (ImageButton) controlsView.findViewById(R.id.tts_play_next);
                controlsView.ttsPreviousBtn = (ImageButton) controlsView.findViewById(R.id.tts_play_prev);
                controlsView.ttsStopBtn = (ImageButton) controlsView.findViewById(R.id.tts_stop_playback_reset_to_beginning);
                // Buttons missing from the layout are skipped.
                if (controlsView.ttsPlayBtn != null) {
                    controlsView.ttsPlayBtn.setOnClickListener(controlsView.controlClickListener);
                }
                if (controlsView.ttsNextBtn != null) {
                    controlsView.ttsNextBtn.setOnClickListener(controlsView.controlClickListener);
                }
                if (controlsView.ttsPreviousBtn != null) {
                    controlsView.ttsPreviousBtn.setOnClickListener(controlsView.controlClickListener);
                }
                if (controlsView.ttsStopBtn != null) {
                    controlsView.ttsStopBtn.setOnClickListener(controlsView.controlClickListener);
                }

                // show the play or pause button according to the playing state
                if (controlsView.playerIsVisible
                        && textToSpeechController.enabled()) {
                    if (controlsView.ttsIsPlaying) {
                        controlsView.setResForTTSPause();
                    } else {
                        controlsView.setResForTTSPlay();
                    }
                } else {
                    controlsView.ttsLayout.setVisibility(View.GONE);
                }

                // Do we want to display the label?
                controlsView.ttsLabel = (TextView) controlsView.findViewById(R.id.tts_label);
                controlsView.labelVisible = showLabel;
                if (controlsView.ttsLabel != null) {
                    controlsView.ttsLabel.setVisibility(controlsView.labelVisible ? View.VISIBLE : View.GONE);
                }

                // refresh the controls according to the current state
                textToSpeechController.refreshControlsView();
            }
        }
    }

    public final void handleStateChange(boolean preview, boolean animate) {
        // Stored so that refreshControlsView also keeps the controls hidden while in preview.
        inPreview = preview;
        if (controlsView != null) {
            controlsView.setVisibility(!inPreview && enabled(), animate);
            controlsView.refreshTTSVisibility(enabled());
        } else {
            Log.w(TAG, "Unable to change state - controls view == NULL");
        }

    }

    public final void restorePlayerState() {
        isPlaying = PrefUtils.getTextToSpeechPlayerIsPlaying(context);
    }

    /**
     * Refresh the button UI based upon the current state variables.
     */
    private void refreshControlsView() {
        if (controlsView != null) {
            // Immediately show or hide the view
            controlsView.setVisibility(!inPreview, isPlaying);
            controlsView.refreshTTSVisibility(enabled());
        }
    }

    public static void onPause() {
        if (PrefUtils.isTextToSpeechEnabled(RainbowApplication.getInstance().getApplicationContext())) {
            // Detached before pause(true) so the paused activity's view is not updated; onResume
            // attaches the next one.
            RainbowApplication.getInstance().getTextToSpeechController().controlsView = null;

            // Keep the playing state and show the player while the activity is paused
            RainbowApplication.getInstance().getTextToSpeechController().pause(true);

            // Clear the play request listener
            RainbowApplication.getInstance().getTextToSpeechController().onPlayRequestListener = null;
        }
    }

}
