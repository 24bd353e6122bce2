/*
 * Runs one Vimeo lookup off the main thread. doInBackground first points VimeoApiManager at the
 * app's Vimeo base URL when the Application supplies one. It then fetches the player config for
 * videoId and returns the first quality in QUALITIES that has a stream. Each failure path leaves a
 * message in error, which onPostExecute hands to the listener's onError when no URL came back.
 */
package com.lorvalor.network.async;

import android.app.Application;
import android.os.AsyncTask;

import com.evrerel.flagship.features.posttv.listeners.PostTvApplication;
import com.evrerel.flagship.features.posttv.vimeo.VimeoApiManager;
import com.evrerel.flagship.features.posttv.vimeo.VimeoVideo;
import com.lorvalor.rainbow.RainbowApplication;

import java.io.IOException;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Resolves a Vimeo video id to the URL of its best progressive stream (1080p down to 270p) from the
 * player config at the configured Vimeo base URL, and reports it to the listener on the main thread.
 */
public class VimeoTokenTask extends AsyncTask<Void, Void, String> {
    /**
     * Searched in this order, so the first key present wins; a config with only 360p and 270p
     * streams yields the 360p URL.
     */
    private static final String[] QUALITIES = {"1080p", "720p", "480p", "360p", "270p"};
    private final String videoId;
    private final AsyncTaskCompleteListener<String> listener;
    /**
     * Set only on the failure paths of doInBackground, and read by onPostExecute when the result
     * is null.
     */
    private String error;

    public VimeoTokenTask(String videoId, AsyncTaskCompleteListener<String> listener) {
        this.videoId = videoId;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        Application application = RainbowApplication.getInstance();
        if (application instanceof PostTvApplication && ((PostTvApplication) application).getVimeoBaseUrl() != null) {
            VimeoApiManager.setBaseUrl(((PostTvApplication) application).getVimeoBaseUrl());
        }
        // try-with-resources closes the response, and with it the body, on every path, including
        // the early returns.
        try (Response response = VimeoApiManager.extractWithIdentifier(videoId, null).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                error = VimeoApiManager.getError(response).getMessage();
                return null;
            }
            Map<String, String> streams = new VimeoVideo(body.string()).getStreams();
            if (streams != null) {
                for (String quality : QUALITIES) {
                    if (streams.get(quality) != null) {
                        return streams.get(quality);
                    }
                }
            }
            error = "No stream found for " + videoId;
        } catch (IOException e) {
            // Some IOExceptions carry no message, so the exception's own string is used to keep
            // onError from getting null.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String videoUrl) {
        if (listener == null) {
            return;
        }
        if (videoUrl != null) {
            listener.onTaskComplete(videoUrl);
        } else {
            listener.onError(error);
        }
    }
}
