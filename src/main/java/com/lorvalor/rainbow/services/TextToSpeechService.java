/*
 * A started Android service that reads queued text aloud through the platform TextToSpeech engine
 * and keeps an ongoing notification player in step with it. Callers send intents whose action
 * selects initialize, speak, pause, next, previous, show player, stop or shutdown, and
 * onStartCommand turns each speak request into a parameter map appended to requestList, with
 * ttsCursor indexing the map being read. The engine's completion and error callbacks advance the
 * cursor and speak the next map, posting EventBus events so the app can follow progress, and after
 * the last item they post a finished event and cancel the notification. Engine status is a static
 * field mirrored into preferences, with negative sentinel values for not-yet-initialized and
 * failed states. The engine is created only through ACTION_TTS_INITIALIZE, and speech starts only
 * once its status is SUCCESS. shutdownCleanup releases the engine and audio focus and stops the
 * service.
 */
package com.lorvalor.rainbow.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.flowout.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.rainbow.database.FileEntry;
import com.lorvalor.rainbow.event.TextToSpeechPlayerEvent;
import com.lorvalor.rainbow.event.TextToSpeechUtteranceEvent;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Events;
import com.lorvalor.rainbow.util.tracking.Measurement;
import com.lorvalor.util.NamedPoolThreadFactory;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextToSpeechService extends Service {

    static final String TAG = "TextToSpeechService";
    /**
     * A single background-priority thread that trackEvent uses to run analytics lookups off the
     * calling thread, so tracking never delays speech handling.
     */
    private static ExecutorService backgroundExecutor =
            Executors.newSingleThreadExecutor(new NamedPoolThreadFactory("TextToSpeechService", Process.THREAD_PRIORITY_BACKGROUND));

    /**
     * Static, so the engine outlives any one service instance. Only initTextToSpeech creates it,
     * and shutdownCleanup sets it to null.
     */
    private static TextToSpeech tts;
    /**
     * -999 means no running engine: it is set in onCreate and after a clean shutdown. -1 is set
     * while initialization is pending, and onInit stores TextToSpeech.SUCCESS (0) or ERROR. -111,
     * -222, -333 and -444 mark failures in an utterance callback, in onStartCommand, in engine
     * stop or shutdown, and in saving state during shutdownCleanup. The value is mirrored into
     * PrefUtils, and the callbacks re-read it from there.
     */
    private static int ttsStatus = -999;
    /**
     * Holds the layout that textToSpeechShowRemoteView posted most recently.
     */
    private static RemoteViews ttsPlayerRemoteView;
    /**
     * Records the cursor at which a callback found the player pausing or the engine not in
     * SUCCESS.
     */
    private static int itemPlaying = -1;
    /**
     * Title shown on the notification. Speak requests replace it with the title stored in the
     * current map, and show-player requests replace it with the title extra.
     */
    private static String sessionTitle = "The Washington Post article player";
    /**
     * Taken from the data URI of incoming intents. It is attached to every posted event and
     * analytics task, and to the notification tap intent.
     */
    private String contentUrl;
    /**
     * Set by pause. While it is true, the next utterance callback does not advance the queue; that
     * callback records the cursor and clears the flag, so one callback is absorbed per pause.
     */
    boolean isPausing;
    /**
     * Queue of speak requests. Each map holds a session id, utterance id, text, queue-mode flags
     * and title, and is passed directly as the engine's speak params, so its utterance id tags the
     * engine callbacks. Only stop clears it; 25 is just the initial capacity.
     */
    final ArrayList<HashMap<String, String>> requestList = new ArrayList<>(25);
    /**
     * Index into requestList of the item being read. It can equal the list size after the last
     * item finishes, and readTextFromIntentMap sets it to -1 for a map that is not in the list.
     */
    private int ttsCursor;

    /**
     * The platform manager creates the channel and cancels the notification, while the compat
     * manager posts it. Both are set in onCreate.
     */
    private NotificationManager platformNotificationManager;
    private NotificationManagerCompat platformNotificationManagerCompat;
    private boolean showPlayerNotification = false;

    /**
     * Built once in onCreate. The same instance goes to both requestAudioFocus and
     * abandonAudioFocus, so the system can match the abandon to the earlier request.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = null;

    public TextToSpeechService() {
        super();
    }

    /**
     * The service is driven only by started intents, so binding returns null.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates a new engine and installs its progress listener. onInit stores the status, and on
     * SUCCESS it immediately reads the item at ttsCursor, so requests queued before the engine was
     * ready start playing. From API 15 (ICE_CREAM_SANDWICH_MR1) an UtteranceProgressListener is
     * used, and below that only a completion listener. Each callback that advances the queue runs
     * the same logic.
     */
    private void initTextToSpeech() {

        isPausing = false;

        // The constructor returns before the engine is ready; onInit is called later with the
        // result.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
                ttsStatus = status;
                PrefUtils.setTextToSpeechServiceStatus(ttsStatus, getApplicationContext());

                if (ttsStatus == TextToSpeech.SUCCESS) {
                    if (TextToSpeechService.this.requestList != null) {
                        HashMap<String, String> intentMap = null;

                        // This matches the resume logic in onStartCommand. With 3 items and the
                        // cursor at 3 (all finished), reading restarts at index 0; with an empty
                        // list, intentMap stays null and nothing is read.
                        if (ttsCursor >= requestList.size()) {
                            if (requestList.size() > 0) {
                                intentMap = requestList.get(0);
                            }
                        } else {
                            intentMap = requestList.get(ttsCursor);
                        }

                        if (intentMap != null) {
                            readTextFromIntentMap(intentMap);
                        }
                    }
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onStart(String utteranceId) {
                    // Reaching -999 while an engine object still exists means the status was reset
                    // underneath it, so a fresh engine is built.
                    if (tts != null && ttsStatus == -999) {
                        initTextToSpeech();  // status -999 means .shutdown() called and we should
                        // re-initialize if tts still needed
                    }
                }

                @Override
                public void onDone(String utteranceId) {

                    // Locks the same monitor as the synchronized onStartCommand, so engine
                    // callbacks and incoming commands never change requestList and ttsCursor at
                    // the same time.
                    synchronized (TextToSpeechService.this) {
                    try {
                        boolean enabled = PrefUtils.isTextToSpeechEnabled(getApplicationContext());

                        int size = requestList.size();
                        // Wraps a cursor that ran past the end. With 4 items and the cursor at 4
                        // it becomes 0; with an empty list it is left unchanged.
                        ttsCursor = (ttsCursor >= size && size != 0) ? 0 : ttsCursor;
                        // The status is re-read from preferences, the copy that onInit and
                        // shutdownCleanup keep up to date.
                        ttsStatus = PrefUtils.getTextToSpeechServiceStatus(getApplicationContext());

                        if (!isPausing && ttsStatus == TextToSpeech.SUCCESS) {

                            HashMap<String, String> item = (size == 0) ? null : requestList.get(ttsCursor);
                            String uttId = (item == null) ? null : item.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);

                            // The queue advances only when the finished utterance id matches,
                            // ignoring case, the id of the item at the cursor, and TTS is still
                            // enabled. Callbacks for other items are ignored, and an item stored
                            // without an utterance id never advances the queue.
                            if (uttId != null && enabled && utteranceId.equalsIgnoreCase(uttId)) {

                                // read the next item if there is one.
                                ttsCursor++;
                                item = (ttsCursor >= requestList.size()) ? null : requestList.get(ttsCursor);

                                if (item != null) {

                                    String newUterranceId = item.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
                                    item.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, newUterranceId);

                                    String textToRead = item.get(TextToSpeechService.ACTION_SPEECH_EXTRA_STRING_TEXT_TO_READ);
                                    String flags =
                                            item.get(TextToSpeechService.ACTION_SPEECH_EXTRA_COMMAND_FLAGS);

                                    if (textToRead != null) {
                                        if (tts == null) {
                                            Log.e(TAG, "Attempt to read text after tts has been set to null");
                                            return;
                                        }
                                        requestAudioFocus();

                                        // Queue mode comes from the item's flags: an all-digit
                                        // string is parsed, so "0" gives QUEUE_FLUSH, while null
                                        // or text like "abc" gives QUEUE_ADD. A digit string too
                                        // large for an int throws, which ends in the catch below.
                                        tts.speak(textToRead,
                                                (flags == null || !flags.matches("\\d+")) ? TextToSpeech.QUEUE_ADD : Integer.parseInt(flags),
                                                item);

                                        // register for the next successful read
                                        EventBus.getDefault().post(new TextToSpeechUtteranceEvent(contentUrl, uttId, newUterranceId));
                                    }
                                } else {
                                    // Last item done: the event's next id is null, the
                                    // notification is cancelled and the player is marked stopped.
                                    // The engine and the service stay alive.
                                    trackEvent(Events.EVENT_SPEECH_COMPLETE);
                                    EventBus.getDefault().post(new TextToSpeechUtteranceEvent(contentUrl, utteranceId, null));// completely finished
                                    cancelPlayerNotification();
                                    PrefUtils.setTextToSpeechPlayerIsPlaying(getApplicationContext(), false);
                                }
                            }
                        } else {
                            // The callback is absorbed without advancing, so a later resume
                            // re-reads the item at the cursor.
                            itemPlaying = ttsCursor;
                            isPausing = false;
                        }
                    } catch (Exception e) {
                        RemoteLog.v(e.toString(), getApplicationContext());
                        Log.e(TAG, e.toString());
                        // Marks the failure with -111 and tears down. Since the status is no
                        // longer SUCCESS, shutdownCleanup skips stop and shuts the engine down
                        // before clearing the reference.
                        ttsStatus = -111;
                        PrefUtils.setTextToSpeechServiceStatus(-111, getApplicationContext());
                        Log.e(TAG, String.format("STATUS_UTTERANCE_EXCEPTION"));
                        shutdownCleanup();
                    }
                    }
                }

                @Override
                public void onError(String utteranceId) {

                    Log.e(TAG, String.format("onError: utteranceId %s ttsCursor %d ttsStatus %d", utteranceId, ttsCursor, ttsStatus));

                    synchronized (TextToSpeechService.this) {
                    try {
                        boolean enabled = PrefUtils.isTextToSpeechEnabled(getApplicationContext());

                        int size = requestList.size();
                        ttsCursor = (ttsCursor >= size && size != 0) ? 0 : ttsCursor;
                        ttsStatus = PrefUtils.getTextToSpeechServiceStatus(getApplicationContext());

                        if (!isPausing && ttsStatus == TextToSpeech.SUCCESS) {

                            HashMap<String, String> item = (size == 0) ? null : requestList.get(ttsCursor);
                            String uttId = (item == null) ? null : item.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);

                            if (uttId != null && enabled && utteranceId.equalsIgnoreCase(uttId)) {

                                // read the next item if there is one.
                                ttsCursor++;
                                item = (ttsCursor >= requestList.size()) ? null : requestList.get(ttsCursor);

                                if (item != null) {

                                    String newUterranceId = item.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
                                    item.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, newUterranceId);

                                    String textToRead = item.get(TextToSpeechService.ACTION_SPEECH_EXTRA_STRING_TEXT_TO_READ);
                                    String flags =
                                            item.get(TextToSpeechService.ACTION_SPEECH_EXTRA_COMMAND_FLAGS);

                                    if (textToRead != null) {
                                        if (tts == null) {
                                            Log.e(TAG, "Attempt to read text after tts has been set to null");
                                            return;
                                        }
                                        requestAudioFocus();

                                        tts.speak(textToRead,
                                                (flags == null || !flags.matches("\\d+")) ? TextToSpeech.QUEUE_ADD : Integer.parseInt(flags),
                                                item);

                                        // register for the next successful read
                                        EventBus.getDefault().post(new TextToSpeechUtteranceEvent(contentUrl, uttId, newUterranceId));
                                    }
                                } else {
                                    trackEvent(Events.EVENT_SPEECH_COMPLETE);
                                    EventBus.getDefault().post(new TextToSpeechUtteranceEvent(contentUrl, utteranceId, null));// completely finished
                                    cancelPlayerNotification();
                                    PrefUtils.setTextToSpeechPlayerIsPlaying(getApplicationContext(), false);
                                }
                            }
                        } else {
                            itemPlaying = ttsCursor;
                            isPausing = false;
                        }
                    } catch (Exception e) {
                        RemoteLog.v(e.toString(), getApplicationContext());
                        Log.e(TAG, e.toString());
                        ttsStatus = -111;
                        PrefUtils.setTextToSpeechServiceStatus(-111, getApplicationContext());
                        Log.e(TAG, String.format("STATUS_UTTERANCE_EXCEPTION"));
                        shutdownCleanup();
                    }
                    }
                }
            });
        } else {
            // On older API levels there is no error or start callback; only completion advances
            // the queue.
            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

                @Override
                public void onUtteranceCompleted(String utteranceId) {

                    synchronized (TextToSpeechService.this) {
                    try {
                        boolean enabled = PrefUtils.isTextToSpeechEnabled(getApplicationContext());

                        int size = requestList.size();
                        ttsCursor = (ttsCursor >= size && size != 0) ? 0 : ttsCursor;
                        ttsStatus = PrefUtils.getTextToSpeechServiceStatus(getApplicationContext());

                        if (!isPausing && ttsStatus == TextToSpeech.SUCCESS) {

                            HashMap<String, String> item = (size == 0) ? null : requestList.get(ttsCursor);
                            String uttId = (item == null) ? null : item.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);

                            if (uttId != null && enabled && utteranceId.equalsIgnoreCase(uttId)) {

                                // read the next item if there is one.
                                ttsCursor++;
                                item = (ttsCursor >= requestList.size()) ? null : requestList.get(ttsCursor);

                                if (item != null) {

                                    String newUterranceId = item.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
                                    item.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, newUterranceId);

                                    String textToRead = item.get(TextToSpeechService.ACTION_SPEECH_EXTRA_STRING_TEXT_TO_READ);
                                    String flags =
                                            item.get(TextToSpeechService.ACTION_SPEECH_EXTRA_COMMAND_FLAGS);

                                    if (textToRead != null) {
                                        if (tts == null) {
                                            Log.e(TAG, "Attempt to read text after tts has been set to null");
                                            return;
                                        }
                                        requestAudioFocus();

                                        tts.speak(textToRead,
                                                (flags == null || !flags.matches("\\d+")) ? TextToSpeech.QUEUE_ADD : Integer.parseInt(flags),
                                                item);

                                        // register for the next successful read
                                        EventBus.getDefault().post(new TextToSpeechUtteranceEvent(contentUrl, uttId, newUterranceId));
                                    }
                                } else {
                                    trackEvent(Events.EVENT_SPEECH_COMPLETE);
                                    EventBus.getDefault().post(new TextToSpeechUtteranceEvent(contentUrl, utteranceId, null));// completely finished
                                    cancelPlayerNotification();
                                    PrefUtils.setTextToSpeechPlayerIsPlaying(getApplicationContext(), false);
                                }
                            }
                        } else {
                            itemPlaying = ttsCursor;
                            isPausing = false;
                        }
                    } catch (Exception e) {
                        RemoteLog.v(e.toString(), getApplicationContext());
                        Log.e(TAG, e.toString());
                        ttsStatus = -111;
                        PrefUtils.setTextToSpeechServiceStatus(-111, getApplicationContext());
                        Log.e(TAG, String.format("STATUS_UTTERANCE_EXCEPTION"));
                        shutdownCleanup();
                    }
                    }
                }
            });
        }
    }

    /**
     * The static status can survive from an earlier instance. Any value other than -999 is reset,
     * and the player is marked not playing because no engine from this instance is running yet.
     * Audio focus is requested as soon as the service is created.
     */
    @Override public void onCreate() {
        super.onCreate();

        platformNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        platformNotificationManagerCompat = NotificationManagerCompat.from(this);

        isPausing = false;
        if (ttsStatus != -999) {
            Log.w(TAG, String.format("onCreate ttsStatus = %d re-initializing", ttsStatus));

            ttsStatus = -999;
            PrefUtils.setTextToSpeechPlayerIsPlaying(getApplicationContext(), false);
        }
        PrefUtils.setTextToSpeechServiceStatus(ttsStatus, getApplicationContext());
        if (audioFocusChangeListener == null) {
            // Built only once per instance, so requests and abandons keep referring to the same
            // listener.
            audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.e(TAG, "Focus onAudioFocusChange");
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            Log.i(TAG, "Focus gained");
                            // Gaining focus only clears the pause flag. Playback does not restart
                            // until a speak or resume intent arrives.
                            isPausing = false;
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            // Lost focus for an unbounded amount of time
                            // fall through
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Lost focus for a short time, fall through
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            Log.i(TAG, "Focus lost: pause the player if active");
                            Context context = getApplicationContext();
                            // Only SUCCESS (0) among the status values is >= 0, so pausing is
                            // requested only while TTS is enabled, the player flag is set and the
                            // engine is running.
                            boolean isPlaying =
                                    PrefUtils.isTextToSpeechEnabled(context) && PrefUtils.getTextToSpeechPlayerIsPlaying(context) &&
                                            PrefUtils.getTextToSpeechServiceStatus(context) >= 0;
                            if (isPlaying) {
                                Log.i(TAG, "Pause the player");
                                // Pausing goes through a pause intent to this service, so it takes
                                // the same path as the notification's pause button.
                                startService(getIntentPause(context));
                            }
                            break;
                    }
                }
            };
        }
        requestAudioFocus();
    }

    /**
     * Called before every speak call. It asks for full focus on the music stream and ignores the
     * result, so speech goes ahead even if focus is denied.
     */
    private void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }

    /**
     * Sets the cursor with indexOf. HashMap equality compares contents, so of two identical maps
     * the first wins, and a map that is not in the list gives -1. Speech happens only when the
     * status is SUCCESS, an engine exists and the map has text. The default mode 1 is QUEUE_ADD.
     */
    public final void readTextFromIntentMap(HashMap<String, String> intentMap) {
        ttsCursor = this.requestList.indexOf(intentMap);
        if (intentMap != null && ttsStatus == TextToSpeech.SUCCESS) {
            String textToRead = intentMap.get(TextToSpeechService.ACTION_SPEECH_EXTRA_STRING_TEXT_TO_READ);
            String flags = intentMap.get(TextToSpeechService.ACTION_SPEECH_EXTRA_COMMAND_FLAGS);
            Integer queueMode = 1;

            if (flags != null && flags.matches("\\d+")) {
                queueMode = Integer.parseInt(flags);
            }
            if (tts != null && textToRead != null) {
                requestAudioFocus();
                tts.speak(textToRead, queueMode, intentMap);
            }
        }
    }

    /**
     * The cleanup runs again when the system destroys the service. By then tts is usually null, so
     * only the state and focus steps repeat.
     */
    @Override public void onDestroy() {
        shutdownCleanup();
        super.onDestroy();
    }

    /**
     * Synchronized with the engine callbacks. When TTS is disabled in preferences, the service
     * stops itself and ignores the intent. Any exception sets status -222 and shuts everything
     * down. The base implementation returns START_STICKY on current targets, so a restart can
     * deliver a null intent, which falls through every branch.
     */
    @Override public synchronized int onStartCommand(Intent intent, int flags, int startId) {

        Context context = getApplicationContext();
        if (!PrefUtils.isTextToSpeechEnabled(getApplicationContext())) {
            stopSelf();
        } else {
            try {
                // "1" is QUEUE_ADD. A speak intent's command-flags extra overrides it.
                String extraFlags = "1";
                HashMap<String, String> intentMap = null;
                String cmdAction = null;

                if (intent != null) {
                    cmdAction = intent.getAction();

                    // check to see if the notification and service starts have the content url as data.
                    Uri data = intent.getData();
                    // Any command that carries a data URI replaces contentUrl, so later events and
                    // the notification tap point to that content.
                    if (data != null) {
                        contentUrl = data.toString();
                    }

                    // for TTS action processing, get the extra command flags for
                    // action queue/ float plus others
                    if (intent.getAction().equalsIgnoreCase(ACTION_SPEECH)) {
                        String extraCmdFlags = intent.getStringExtra(ACTION_SPEECH_EXTRA_COMMAND_FLAGS);

                        if (extraCmdFlags != null) {
                            extraFlags = extraCmdFlags;
                        }
                    }
                }

                if (intent != null && cmdAction != null) {

                    if (cmdAction.equalsIgnoreCase(ACTION_TTS_INITIALIZE)) {

                        // -1 marks initialization as pending until onInit reports the real status.
                        ttsStatus = -1;
                        PrefUtils.setTextToSpeechServiceStatus(ttsStatus, getApplicationContext());

                        initTextToSpeech();

                        if (ttsStatus == -999)
                            Log.d(TextToSpeechService.class.getSimpleName(), "TTSService is initializing");
                    } else if (cmdAction.equalsIgnoreCase(ACTION_TTS_PAUSE)) {

                        // Pause redraws the notification in its paused state, sets the flag that
                        // absorbs the next callback, stops the engine and marks the player not
                        // playing. The queue and cursor are kept for resume.
                        if (tts != null) {
                            ttsPlayerRemoteView = textToSpeechShowRemoteView(false, sessionTitle, null);// pause

                            isPausing = true;

                            // stop the player
                            tts.stop();
                            handlePlayerEventChange(context, false);
                        } else {
                            isPausing = false;
                        }
                    } else if (cmdAction.equalsIgnoreCase(ACTION_SPEECH_PLAY_NEXT) || cmdAction.equalsIgnoreCase(ACTION_SPEECH_PLAY_PREVIOUS)) {

                        // Next and previous clamp the cursor instead of wrapping. With 3 items,
                        // next from 2 stays at 2 and re-reads the last item, previous from 0 stays
                        // at 0, and next from -1 goes to 0.
                        boolean playNext = cmdAction.equalsIgnoreCase(ACTION_SPEECH_PLAY_NEXT);
                        if (playNext) {
                            trackEvent(Events.EVENT_SPEECH_NEXT);
                        } else {
                            trackEvent(Events.EVENT_SPEECH_PREV);
                        }
                        if (tts != null) {
                            tts.stop();
                        }

                        if (requestList.size() > 0) {

                            // The old id is read before the cursor moves, so the event can pair
                            // the old and new items.
                            HashMap<String, String> previousItem = (this.ttsCursor < 0 || this.ttsCursor >= requestList.size()) ? null : requestList.get(this.ttsCursor);
                            String previousUttId = (previousItem == null) ? null : previousItem.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);

                            ttsCursor = (playNext) ? Math.min(requestList.size() - 1, this.ttsCursor + 1) :
                                    Math.max(0, this.ttsCursor - 1);

                            intentMap = (this.ttsCursor >= requestList.size()) ? requestList.get(0) : requestList.get(this.ttsCursor);
                            String newUterranceId = (intentMap == null) ? null : intentMap.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
                            String textToRead = (intentMap == null) ? null : intentMap.get(TextToSpeechService.ACTION_SPEECH_EXTRA_STRING_TEXT_TO_READ);

                            // register for the next
                            EventBus.getDefault().post(new TextToSpeechUtteranceEvent(contentUrl, previousUttId, newUterranceId));

                            // if found, now speak it
                            if (textToRead != null) {
                                // This recomputes the cursor with indexOf, which can move it to an
                                // earlier map with identical contents.
                                readTextFromIntentMap(intentMap);
                            }
                        }
                    } else if (cmdAction.equalsIgnoreCase(ACTION_SPEECH)) {

                        // a new string is queued for reading; without one, the current queue is resumed
                        String stringToRead = intent.getStringExtra(ACTION_SPEECH_EXTRA_STRING_TEXT_TO_READ);

                        // Without text, this resumes the item at the cursor, or index 0 once the
                        // queue has finished.
                        if (stringToRead == null) {
                            isPausing = false;

                            if (ttsCursor >= requestList.size()) {
                                if (requestList.size() > 0) {
                                    intentMap = requestList.get(0);
                                }
                            } else {
                                intentMap = requestList.get(ttsCursor);
                            }

                            if (intentMap != null) {
                                readTextFromIntentMap(intentMap);
                            }
                        } else {
                            // Analytics records a start only when the queue was empty before this
                            // request.
                            if (requestList.isEmpty()) {
                                // starting brand new speech
                                trackEvent(Events.EVENT_SPEECH_START);
                            }
                            isPausing = false;

                            String sessionId = intent.getDataString();
                            // The utterance id is what the engine callbacks match against.
                            String uttId = intent.getStringExtra(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);

                            intentMap = new HashMap<>();
                            intentMap.put(TextToSpeech.Engine.KEY_PARAM_SESSION_ID, sessionId);
                            intentMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uttId);
                            intentMap.put(TextToSpeechService.ACTION_SPEECH_EXTRA_STRING_TEXT_TO_READ, stringToRead == null ? "empty" : stringToRead);
                            intentMap.put(TextToSpeechService.ACTION_SPEECH_EXTRA_COMMAND_FLAGS, extraFlags);
                            intentMap.put(TextToSpeechService.ACTION_SPEECH_EXTRA_SESSION_TITLE, intent.getStringExtra(TextToSpeechService.ACTION_SPEECH_EXTRA_SESSION_TITLE));
                            // The request is always queued, even when the engine is not ready, so
                            // onInit or the callbacks can read it later.
                            requestList.add(intentMap);

                            // if no error report, execute the read
                            if (ttsStatus == TextToSpeech.SUCCESS) {

                                // The item at the cursor is spoken only if the engine is idle;
                                // otherwise the new item waits for the callbacks. After two items
                                // have finished the cursor is 2, so appending a third makes index
                                // 2 valid and it is read at once.
                                HashMap<String, String> intentMapTemp = (ttsCursor >= requestList.size()) ? null : requestList.get(ttsCursor);

                                if (intentMapTemp != null) {
                                    String textToRead = intentMapTemp.get(TextToSpeechService.ACTION_SPEECH_EXTRA_STRING_TEXT_TO_READ);
                                    String tempFlags =
                                            intentMapTemp.get(TextToSpeechService.ACTION_SPEECH_EXTRA_COMMAND_FLAGS);
                                    Integer queueMode = 1;

                                    if (tempFlags != null && tempFlags.matches("\\d+")) {
                                        queueMode = Integer.parseInt(tempFlags);
                                    }
                                    if (textToRead != null && tts != null && !tts.isSpeaking()) {
                                        requestAudioFocus();
                                        tts.speak(textToRead, queueMode, intentMapTemp);
                                        handlePlayerEventChange(getApplicationContext(), true);
                                    }
                                }
                            }
                        }
                        // Marks the player as playing whenever a map was found or queued, even if
                        // speech has not begun. A resume with an empty queue marks it stopped.
                        handlePlayerEventChange(context, intentMap != null);
                        sessionTitle = intentMap == null ? null : intentMap.get(TextToSpeechService.ACTION_SPEECH_EXTRA_SESSION_TITLE);
                        // The notification is always redrawn in the playing state, using the
                        // current item's title.
                        ttsPlayerRemoteView = textToSpeechShowRemoteView(true, sessionTitle, null);// play

                        // -999 and -1 are normal states before initialization completes, so only
                        // other statuses are logged as failures.
                        if (ttsStatus != TextToSpeech.SUCCESS && ttsStatus != -999 && ttsStatus != -1) {
                            Log.e(TextToSpeechService.class.getSimpleName(), String.format("validateEngine failed status = %d", ttsStatus));
                        }
                    } else if (cmdAction.equalsIgnoreCase(ACTION_TTS_SHOW_PLAYER)) {
                        // Redraws the player from the stored playing flag. Without a title extra,
                        // a fixed default title is used, and a paused player shows "player
                        // paused".
                        showPlayerNotification = true;

                        sessionTitle = intent.getStringExtra(ACTION_SPEECH_EXTRA_SESSION_TITLE);
                        boolean playerIsPlaying = PrefUtils.getTextToSpeechPlayerIsPlaying(context);
                        ttsPlayerRemoteView = textToSpeechShowRemoteView(playerIsPlaying,
                                                                         (sessionTitle == null) ? "Washington Post article reader" : sessionTitle, playerIsPlaying ? null : "player paused");
                    } else if (cmdAction.equalsIgnoreCase(ACTION_TTS_STOP)) {

                        // Stop resets the queue and cursor and silences the engine but keeps it
                        // for reuse, unlike shutdown. It also gives up audio focus.
                        isPausing = false;
                        ttsCursor = 0;
                        showPlayerNotification = false;
                        requestList.clear();

                        if (tts != null) {
                            tts.stop();
                        }
                        abandonAudioFocus();

                        boolean notifyAppListenerOnStop = intent.getBooleanExtra(ACTION_SPEECH_EXTRA_NOTIFY_APP_ON_STOP, false);
                        Log.d(TAG, String.valueOf(notifyAppListenerOnStop));

                        // An event whose ids are both null tells listeners that playback was
                        // stopped instead of finishing.
                        if (notifyAppListenerOnStop) {
                            // notification is stop
                            EventBus.getDefault().post(new TextToSpeechUtteranceEvent(contentUrl, null, null));
                        }
                        handlePlayerEventChange(context, false);
                    } else if (cmdAction.equalsIgnoreCase(ACTION_TTS_SHUTDOWN)) {
                        // Shutdown marks the player stopped before the engine is released and the
                        // service stops.
                        handlePlayerEventChange(getApplicationContext(), false);
                        shutdownCleanup();
                    }
                }
            } catch (Exception ex) {
                // The error is marked in the static status; shutdownCleanup writes it to
                // preferences.
                TextToSpeechService.ttsStatus = -222;
                RemoteLog.v(String.format("%d: tts server exception %s", ttsStatus, ex.toString()), getApplicationContext());
                Log.e(TAG, String.format("%d: tts server exception %s", ttsStatus, ex.toString()));
                shutdownCleanup();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * contentUrl is captured when the task is submitted, so a later change does not affect an
     * event that is already queued.
     */
    private void trackEvent(Events event) {
        backgroundExecutor.submit(new TrackEventRunnable(event, TextToSpeechService.this, contentUrl));
    }

    /**
     * Resolves the content for an analytics event on the background thread. It looks in the cache
     * manager's alc by URL, falls back to the database entry's binary, and still tracks the event
     * if neither yields content.
     */
    static final class TrackEventRunnable implements Runnable {
        private final WeakReference<Context> reference;
        private final String contentUrl;
        private final Events events;

        TrackEventRunnable(Events events, Context context, String contentUrl) {
            this.events = events;
            // A weak reference, so a queued task does not keep a destroyed service alive; if the
            // service has been collected, the event is dropped.
            reference = new WeakReference<>(context);
            this.contentUrl = contentUrl;
        }

        @Override
        public void run() {
            Context context = reference.get();
            if (context != null) {
                NativeContent content = RainbowApplication.getInstance().getCacheManager().alc.get(contentUrl);
                if (content == null) {
                    FileEntry entry = Utils.getFileEntry(contentUrl, CacheManager.getDb(context));
                    if (entry != null && entry.getBinary() instanceof NativeContent) {
                        content = (NativeContent) entry.getBinary();
                    }
                }
                Measurement.trackSpeechEvent(content, events);
            }
        }
    }

    /**
     * Ends the engine and the service. stop runs only while the status is SUCCESS, shutdown always. Either
     * way the engine reference is cleared, the player is marked stopped, the notification is
     * cancelled and stopSelf is called. Exceptions are caught so the later steps still run.
     */
    private void shutdownCleanup() {
        try {
            if (tts != null) {
                if (ttsStatus == TextToSpeech.SUCCESS) {
                    tts.stop();
                    tts.shutdown();
                    tts = null;
                    // Only a clean stop and shutdown returns the status to -999. After a failure
                    // the status stays negative, and the next onCreate resets it.
                    ttsStatus = -999;
                } else {
                    RemoteLog.v(String.format(":%d TTS warning shutdownCleanup=%s", ttsStatus, "non-running status prevented stop/shutdown"),
                                RainbowApplication.getInstance().getApplicationContext());
                    Log.e(TAG, String.format(":%d shutdownCleanup=%s", ttsStatus, "non-running status prevented stop/shutdown"));
                    tts.shutdown();
                }
            }
        } catch (Exception exStop) {
            // A failure here is recorded, but the later steps still run.
            TextToSpeechService.ttsStatus = -333;
            RemoteLog.v(String.format(":%d shutdownCleanup Stop or Shutdown failed msg=%s", ttsStatus, exStop.toString()),
                        RainbowApplication.getInstance().getApplicationContext());
            Log.e(TAG, String.format(":%d shutdownCleanup Stop or Shutdown failed  msg=%s", ttsStatus, exStop.toString()));
        }
        try {
            handlePlayerEventChange(getApplicationContext(), false);
            PrefUtils.setTextToSpeechServiceStatus(ttsStatus, getApplicationContext());
        } catch (Exception e) {
            TextToSpeechService.ttsStatus = -444;
            RemoteLog.v(String.format(":%d shutdownCleanup:cancelRemoteViewSaveState failed msg=%s", ttsStatus, e.toString()),
                        RainbowApplication.getInstance().getApplicationContext());
            Log.e(TAG, String.format(":%d shutdownCleanup:cancelRemoteViewSaveState failed msg=%s", ttsStatus, e.toString()));
        }

        // Cleared unconditionally, so later commands find no engine until the next initialize.
        tts = null;

        cancelPlayerNotification();

        abandonAudioFocus();

        // stopSelf leads to onDestroy, which calls this method again; with tts already null, the
        // engine block is skipped.
        stopSelf();
    }

    /**
     * Stores the playing flag that the focus listener and the show-player command read, and posts
     * a player event always tagged ACTION_SPEECH.
     */
    private void handlePlayerEventChange(Context context, boolean isPlaying) {
        PrefUtils.setTextToSpeechPlayerIsPlaying(context, isPlaying);
        EventBus.getDefault().post(new TextToSpeechPlayerEvent(ACTION_SPEECH, contentUrl, isPlaying));
    }

    /**
     * Id of the notification channel used for the player notification.
     */
    private static final String NOW_PLAYING = "com.lorvalor.rainbow.services.NOW_PLAYING";

    /**
     * Extra keys and actions for the intents this service handles. onStartCommand compares actions
     * ignoring case.
     */
    private static final String ACTION_SPEECH_EXTRA_NOTIFY_APP_ON_STOP = "com.lorvalor.rainbow.action_tts_speech.extra_notify_app_on_stop";
    private static final String ACTION_SPEECH_EXTRA_SESSION_TITLE = "com.lorvalor.rainbow.action_tts_speech.extra_session_title";
    public static final String ACTION_SPEECH_EXTRA_STRING_TEXT_TO_READ = "com.lorvalor.rainbow.action_tts_speech.extra_string_text_to_read";
    private static final String ACTION_SPEECH_EXTRA_COMMAND_FLAGS = "com.lorvalor.rainbow.action_tts_speech.extra_command_flags";

    private static final String ACTION_SPEECH_PLAY_NEXT = "com.lorvalor.rainbow.action_tts_speech.handle_play_next";
    private static final String ACTION_SPEECH_PLAY_PREVIOUS = "com.lorvalor.rainbow.action_tts_speech.handle_play_previous";

    public static final String ACTION_TTS_PAUSE = "com.lorvalor.rainbow.action_tts_pause";
    public static final String ACTION_SPEECH = "com.lorvalor.rainbow.action_tts_speech";
    public static final String ACTION_TTS_INITIALIZE = "com.lorvalor.rainbow.action_tts_initialize";
    public static final String ACTION_TTS_SHUTDOWN = "com.lorvalor.rainbow.action_tts_shutdown";
    private static final String ACTION_TTS_SHOW_PLAYER = "com.lorvalor.rainbow.action_tts_show_player";
    private static final String ACTION_TTS_STOP = "com.lorvalor.rainbow.action_tts_stop";

    /**
     * Builds and posts the player notification, creating the channel first on API 26 and above.
     * Every button sends an intent back to this service. All the pending intents share request
     * code 100 but have different actions, so the system keeps them distinct, and
     * FLAG_UPDATE_CURRENT refreshes their extras. The notification is ongoing and posted under id
     * 1001, the id that cancelPlayerNotification removes.
     */
    private RemoteViews textToSpeechShowRemoteView(boolean isPlaying, String title, String text) {
        if (shouldCreateNowPlayingChannel()) {
            createNowPlayingChannel();
        }
        Context context = getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOW_PLAYING).setSmallIcon(R.drawable.ic_launcher);

        final int layoutId = 2131493155;
        RemoteViews ttsNotificationLayout = new RemoteViews(context.getPackageName(), layoutId);
        // The icon resource depends on whether the player is playing.
        ttsNotificationLayout.setImageViewResource(com.lorvalor.rainbow.R.id.image, isPlaying ? 2131231026 : 2131231028);

        if (title != null) {
            ttsNotificationLayout.setTextViewText(com.lorvalor.rainbow.R.id.title, title);
        }

        if (text != null) {
            ttsNotificationLayout.setTextViewText(com.lorvalor.rainbow.R.id.text, text);
        }

        // now set the button pending intents
        ttsNotificationLayout.setOnClickPendingIntent(com.lorvalor.rainbow.R.id.tts_play_next, PendingIntent.getService(context.getApplicationContext(),
                                                                                                   100,
                                                                                                   getIntentPlayNext(this), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        ttsNotificationLayout.setOnClickPendingIntent(com.lorvalor.rainbow.R.id.tts_play_pause, PendingIntent.getService(context.getApplicationContext(),
                                                                                                    100,
                                                                                                    getIntentPause(this), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Replay sends a speak intent with no text, which resumes from the cursor, or from the
        // first item once the queue has finished.
        ttsNotificationLayout.setOnClickPendingIntent(com.lorvalor.rainbow.R.id.tts_replay, PendingIntent.getService(context.getApplicationContext(),
                                                                                                100,
                                                                                                getIntentPlayExtras(this, null), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        ttsNotificationLayout.setOnClickPendingIntent(com.lorvalor.rainbow.R.id.tts_play_prev, PendingIntent.getService(context.getApplicationContext(),
                                                                                                   100,
                                                                                                   getIntentPlayPrevious(this), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Bundle extras = new Bundle();
        // The stop button sends this extra, so a stop from the notification posts the stop event
        // to the app.
        extras.putBoolean(ACTION_SPEECH_EXTRA_NOTIFY_APP_ON_STOP, true);
        ttsNotificationLayout.setOnClickPendingIntent(com.lorvalor.rainbow.R.id.tts_stop_playback_reset_to_beginning,
                                                      PendingIntent.getService(context.getApplicationContext(), 100,
                                                                               getIntentStop(this, extras), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        ttsNotificationLayout.setOnClickPendingIntent(com.lorvalor.rainbow.R.id.tts_close, PendingIntent.getService(context.getApplicationContext(),
                                                                                               100,
                                                                                               getIntentShutdown(this, extras), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // replay and close are shown only while not playing, pause only while playing
        ttsNotificationLayout.setViewVisibility(com.lorvalor.rainbow.R.id.tts_replay, isPlaying ? View.GONE : View.VISIBLE);
        ttsNotificationLayout.setViewVisibility(com.lorvalor.rainbow.R.id.tts_play_pause, isPlaying ? View.VISIBLE : View.GONE);
        ttsNotificationLayout.setViewVisibility(com.lorvalor.rainbow.R.id.tts_close, isPlaying ? View.GONE : View.VISIBLE);

        builder.setContent(ttsNotificationLayout);
        // Ongoing, so the user cannot swipe it away; it goes away only when cancelled.
        builder.setOngoing(true);

        builder.setSmallIcon(R.drawable.ic_launcher);

        Intent notificationBarIntent = new Intent(this, Utils.getMainActivityClass(this));
        notificationBarIntent.setAction(Intent.ACTION_VIEW);
        // When no content URL is known, a URI built from nanoTime is used instead.
        String activityUrl = (this.contentUrl == null) ? String.format("dummyurl://%d", System.nanoTime()) : this.contentUrl;
        Uri contentUri = Uri.parse(activityUrl);
        notificationBarIntent.setData(contentUri);

        PendingIntent notificationBarPendingIntent =
                PendingIntent.getActivity(context, 1001, notificationBarIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(notificationBarPendingIntent);
        // The compat manager posts the notification; id 1001 matches the cancel call below.
        platformNotificationManagerCompat.notify(null, 1001, builder.build());
        return ttsNotificationLayout;
    }

    private boolean shouldCreateNowPlayingChannel() {
        // Channels exist only on API 26 (O) and above, and an existing channel is left unchanged.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !nowPlayingChannelExists();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private boolean nowPlayingChannelExists() {
        return platformNotificationManager.getNotificationChannel(NOW_PLAYING) != null;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNowPlayingChannel() {
        NotificationChannel notificationChannel =
                new NotificationChannel(NOW_PLAYING, getApplicationContext().getString(2131820873), NotificationManager.IMPORTANCE_LOW);
        platformNotificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Removes notification 1001 through the platform manager. If that manager was never obtained,
     * the failure is only logged.
     */
    private void cancelPlayerNotification() {

        if (this.platformNotificationManager != null) {
            this.platformNotificationManager.cancel(1001);
        } else {
            String msg = "getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE) failed";
            RemoteLog.v(msg, getApplicationContext());
            Log.e(TAG, msg);
        }
    }

    /**
     * With a null bundle, this builds a resume intent. With text, flags and utterance id extras,
     * it queues a new item.
     */
    private static Intent getIntentPlayExtras(Context context, Bundle extras) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_SPEECH);
        if (extras != null) {
            intent.putExtras(extras);
        }

        return intent;
    }

    /**
     * Used by the focus listener and by the notification's pause button.
     */
    public static Intent getIntentPause(Context context) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_TTS_PAUSE);
        return intent;
    }

    private static Intent getIntentPlayNext(Context context) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_SPEECH_PLAY_NEXT);
        return intent;
    }

    private static Intent getIntentPlayPrevious(Context context) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_SPEECH_PLAY_PREVIOUS);
        return intent;
    }

    private static Intent getIntentStop(Context context, Bundle extras) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_TTS_STOP);
        if (extras != null) {
            intent.putExtras(extras);
        }

        return intent;
    }

    private static Intent getIntentShutdown(Context context, Bundle extras) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_TTS_SHUTDOWN);
        if (extras != null) {
            intent.putExtras(extras);
        }

        return intent;
    }

    /**
     * The public entry point for posting the player; the extras may carry a session title.
     */
    public static Intent getIntentShowRemoteView(Context context, Bundle extras) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_TTS_SHOW_PLAYER);
        if (extras != null) {
            intent.putExtras(extras);
        }

        return intent;
    }
}
