/*
 * Opens article 1 in the native content activity with text-to-speech enabled, then drives the TTS
 * control buttons. It checks what Robolectric's TextToSpeech shadow was asked to speak. Service
 * starts from each button are captured by the shadow application and replayed into one
 * TextToSpeechService built on first use. The engine is fetched right after play, and its init
 * callback is fired by hand with SUCCESS. Utterances come in the order title, byline, first
 * paragraph, and the main looper is stepped to deliver their completions.
 */
package com.lorvalor.rainbow.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CompoundButton;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.activities.SettingsActivity;
import com.lorvalor.rainbow.activities.SingleNativeContentActivity;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.stubserver.WithContentServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Listening to an article: the play button in its TTS controls makes TextToSpeechService speak it. */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechTest extends WithContentServer {
    /**
     * Expected text of article 1's first three utterances, in speaking order.
     */
    private static final String TITLE = "City opens new river park", BYLINE = "By Staff Writer",
            FIRST = "The city opened a new park along the river on Saturday, after three years of work.";
    /**
     * Built by click on the first started service and reused afterwards, so every start reaches
     * the same service instance.
     */
    private ServiceController<TextToSpeechService> service;
    private SingleNativeContentActivity activity;
    private TextToSpeech tts;

    /** The setting on, article 1 open, play pressed and the engine ready. */
    @Before
    public void play() throws Exception {
        PrefUtils.setTextToSpeechEnabled(RainbowApplication.getInstance(), true);
        Intent intent = new Intent(RainbowApplication.getInstance(), SingleNativeContentActivity.class)
                .putExtra(SingleNativeContentActivity.ContentURLExtraParam, server.articleUrl("1"));
        activity = Robolectric.buildActivity(SingleNativeContentActivity.class, intent).setup().get();
        // Polls for up to 20 seconds until the article list is visible, idling the main looper so
        // loading callbacks run. The TTS controls are checked only after that.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline && !loaded()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tts_buttons_layout).getVisibility());
        // Play starts the service, and the engine it created is the last TextToSpeech instance.
        // Calling its init listener with SUCCESS lets speaking begin.
        click(R.id.tts_play_pause);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private boolean loaded() {
        View list = activity.findViewById(R.id.flowable_list);
        return list != null && list.getVisibility() == View.VISIBLE;
    }

    /** A tap on a control, then the service starts it asked for, delivered as the system would. */
    private void click(int id) {
        activity.findViewById(id).performClick();
        Application app = RainbowApplication.getInstance();
        // Drains every start the click queued, in order, delivering each with start id 1. The
        // service is built once, on the first start, and later starts go to that instance.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(TextToSpeechService.class).create();
            service.get().onStartCommand(i, 0, 1);
        }
    }

    private List<String> spoken() {
        return shadowOf(tts).getSpokenTextList();
    }

    private String last() {
        // Throws an index error if nothing has been spoken yet.
        return spoken().get(spoken().size() - 1);
    }

    @Test
    public void playSpeaksTheFirstUtteranceThenTheNextAfterCompletion() {
        // Right after init only the title is spoken. Running one main-looper task at a time until
        // a second entry appears stops exactly at the byline.
        assertEquals(List.of(TITLE), spoken());
        while (spoken().size() < 2) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(List.of(TITLE, BYLINE), spoken());
        // While the byline plays, the adapter's current key is "1" and the controller reports
        // playing.
        assertEquals("1", RainbowApplication.getInstance().getTextToSpeechController().adapter.currentUtteranceKey);
        assertTrue(RainbowApplication.getInstance().getTextToSpeechController().isPlaying);
        // Idling runs all remaining completions, so the article is read through. The first
        // paragraph is third, more than six utterances are spoken in all, and playing ends false.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FIRST, spoken().get(2));
        assertTrue(spoken().size() > 6);
        assertFalse(RainbowApplication.getInstance().getTextToSpeechController().isPlaying);
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        // Pressing play/pause while speaking stops the engine, and idling afterwards speaks
        // nothing more.
        click(R.id.tts_play_pause);
        assertTrue(shadowOf(tts).isStopped());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(TITLE), spoken());
        // Pressing it again respeaks the current utterance, so the title appears twice.
        click(R.id.tts_play_pause);
        assertEquals(List.of(TITLE, TITLE), spoken());
        // Next and previous each move one utterance from the current one: title to byline, then to
        // the first paragraph, then back to the byline.
        click(R.id.tts_play_next);
        assertEquals(BYLINE, last());
        click(R.id.tts_play_next);
        assertEquals(FIRST, last());
        click(R.id.tts_play_prev);
        assertEquals(BYLINE, last());
        // Stop resets playback. The spoken count is taken before idling, so an unchanged count
        // proves nothing more was spoken.
        click(R.id.tts_stop_playback_reset_to_beginning);
        int size = spoken().size();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(size, spoken().size());
        assertFalse(RainbowApplication.getInstance().getTextToSpeechController().isPlaying);
    }

    @Test
    public void turningTheSettingOffShutsTheServiceDown() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CompoundButton toggle = settings.findViewById(R.id.text_to_speech_switch);
        // The switch starts checked because play() enabled the setting.
        assertTrue(toggle.isChecked());
        toggle.setChecked(false);
        // The stop is only recorded by the shadow application, so the service is destroyed by hand
        // to run its teardown and shut the engine down.
        Intent stopped = shadowOf(RainbowApplication.getInstance()).getNextStoppedService();
        assertEquals(TextToSpeechService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertTrue(shadowOf(tts).isShutdown());
        assertFalse(PrefUtils.isTextToSpeechEnabled(settings));
    }
}
