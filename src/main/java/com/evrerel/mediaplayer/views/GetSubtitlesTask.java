package com.evrerel.mediaplayer.views;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.evrerel.mediaplayer.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Retrieves the closed captions for the current asset and notifies the SubtitlesTextListener of the changes.
 * While the video is playing, it periodically looks up the subtitle text for the current position and delivers it to the listener.
 */
public final class GetSubtitlesTask extends AsyncTask implements SubtitlesService {

    private final int SUBTITLE_RENDER_DELAY_MS = 300;
    private String closedCaptionUrl;
    private TreeMap<Long, VTTSubtitlesParser.Line> trackMap;
    private final Handler subtitleFinderHandler = new Handler();
    private SubtitlesTextListener subtitlesTextListener;

    /**
     * Background threads for determining subtitle text.
     */
    private static final Executor executor = Executors.newFixedThreadPool(2);

    /**
     * Whether polling should go on; only touched on the handler's thread.
     */
    private boolean playing;

    /**
     * Each tick hands the lookup to the executor, which posts this runnable again after
     * SUBTITLE_RENDER_DELAY_MS. Polling goes on until handleVideoStopped removes the pending post,
     * even when there is no track map or listener.
     */
    private final Runnable subtitleFinderRunnable = new Runnable() {

        @Override
        public void run() {
            if (!playing) {
                return;
            }
            final Runnable subtitleRunnable = new Runnable() {

                @Override
                public void run() {

                    Logger.d("subtitle", "subtitleFinderRunnable");
                    String text = null;
                    if (trackMap != null && subtitlesTextListener != null) {
                        // Cues are walked in ascending start order and the walk stops at the first
                        // cue starting after currentPos. The last cue still running wins. Example:
                        // with cues 1000–3000 and 2000–2500, position 2200 gives the second cue
                        // and 2600 gives the first.
                        int currentPos = subtitlesTextListener.getCurrentPosition();
                        for (Map.Entry entry : trackMap.entrySet()) {
                            if (currentPos < (Long) entry.getKey()) {
                                break;
                            }
                            if (currentPos < ((VTTSubtitlesParser.Line) entry.getValue()).to) {
                                text = ((VTTSubtitlesParser.Line) entry.getValue()).text;
                            }
                        }

                        try {
                            Logger.d("current position and subtitle " + currentPos + " " + text);
                        } catch (Exception e) {
                            Log.d("exception", e.toString());
                        }

                        // This runs on an executor thread. With no covering cue, the shown text is
                        // cleared.
                        if (text == null) {
                            subtitlesTextListener.setSubtitlesText("");
                        } else {
                            subtitlesTextListener.setSubtitlesText(text.trim());
                        }

                    }
                    subtitleFinderHandler.postDelayed(subtitleFinderRunnable, SUBTITLE_RENDER_DELAY_MS);
                }
            };
            executor.execute(subtitleRunnable);
        }
    };


    /**
     * Receives the closed caption as an InputStream and kicks off the parsing logic.
     *
     * @param o Object expected to be an InputStream
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onPostExecute(final Object o) {

        // Runs on the main thread. A null stream (failed fetch) or an empty map both report an
        // error and stop polling.
        final InputStream inputStream = (InputStream) o;
        Logger.d("received a response for the closed captions");

        if (inputStream != null) {
            try {
                trackMap = VTTSubtitlesParser.getSubtitleTrackMap(inputStream);
            } catch (Exception e) {
                Logger.e(e, "Exception when parsing subtitle ");
            }
        }

        if (trackMap == null || trackMap.isEmpty()) {
            if (subtitlesTextListener != null) {
                subtitlesTextListener.handleSubtitleFetchError();
            }
            handleVideoStopped();
        }
    }


    /**
     * Fetch the subtitles.
     *
     * @param captionsUrl Subtitle/Closed Caption URL
     */
    @Override
    public void getSubtitles(final String captionsUrl, final SubtitlesTextListener subtitlesTextListener) {
        this.closedCaptionUrl = captionsUrl;
        this.subtitlesTextListener = subtitlesTextListener;


        // An empty URL reports an error without fetching. AsyncTask allows execute only once per
        // instance, so each task serves one URL.
        if (TextUtils.isEmpty(captionsUrl)) {
            if (subtitlesTextListener != null) {
                subtitlesTextListener.handleSubtitleFetchError();
            }
        } else {
            super.execute();
        }


    }


    /**
     * Called when video is being played.
     */
    @Override
    public void handleVideoPlaying() {
        // Removing first keeps at most one pending post, so repeated calls do not queue a second
        // tick.
        playing = true;
        subtitleFinderHandler.removeCallbacks(subtitleFinderRunnable);
        subtitleFinderHandler.post(subtitleFinderRunnable);
    }

    /**
     * Called when video is stopped.
     */
    @Override
    public void handleVideoStopped() {
        playing = false;
        subtitleFinderHandler.removeCallbacks(subtitleFinderRunnable);
    }


    /**
     * Pull the web resource and feed to the parser.
     *
     * @param subtitleUrl CC URL to grab from web.
     * @return InputStream The response as a stream.
     */
    private static InputStream getSubtitleSource(final String subtitleUrl) {

        InputStream result = null;

        try {
            final URL url = new URL(subtitleUrl);
            // A malformed URL also throws an IOException. Any failure returns null, which leads to
            // the error path in onPostExecute.
            result = url.openStream();
        } catch (IOException ioe) {
            String message = "error occurred retrieving the closed captions";
            Logger.e(message + ioe.getMessage());
        }
        return result;
    }

    /**
     * Async method execution for pulling url resource over the wire.
     *
     * @param voids Method for AsyncTask, ignored in our implementation.
     * @return Object The data we grabbed from the wire.
     */
    @Override
    protected Object doInBackground(final Object[] voids) {

        final Object result;

        Logger.d("adding the closed caption url: %s", closedCaptionUrl);
        result = getSubtitleSource(closedCaptionUrl);
        return result;
    }


    /**
     * VTTSubtitlesParser: Helper static class that parses the vtt subtitle file inputstream and returns a subtitle track
     * map.
     */
    public static final class VTTSubtitlesParser {

        /**
         *
         * @param inputStream inputstream of the closed caption file.
         * @return TreeMap with an entry for each cue in the WebVTT file.
         * @throws IOException if closing the reader fails
         */
        public static TreeMap<Long, Line> getSubtitleTrackMap(final InputStream inputStream) throws IOException {

            final TreeMap<Long, Line> subtitleTrackMap = new TreeMap<Long, Line>();
            LineNumberReader reader = null;

            try {
                reader = new LineNumberReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;

                // Lines before a timing line (the header, blank lines, cue ids, notes) are skipped;
                // after a timing line, text is read up to a blank line.
                while ((line = reader.readLine()) != null) {
                    if (!line.contains("-->")) continue;
                    String subtitle = "";
                    String temp = "";
                    while ((temp = reader.readLine()) != null && !temp.trim().equals("")) {
                        subtitle += temp + '\n';
                    }

                    if (line != null && line.contains("-->")) {
                        final long startTime = parse(line.split("-->")[0]);
                        final long endTime = parse(line.split("-->")[1]);

                        // A later cue with the same start time replaces the earlier one.
                        subtitleTrackMap.put(startTime, new Line(startTime, endTime, subtitle));
                    }
                }
            } catch (Exception e) {
                // Any parse error stops reading, and the cues parsed so far are still returned.
                Logger.e(e, "VTTSubtitlesParser$getSubtitleTrackMap error");
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            return subtitleTrackMap;
        }

        /**
         * parses the timestamp ex 00:00:00.150
         *
         * @param time parses the timestamp ex 00:00:00.150
         * @return Long in milliseconds
         */
        private static long parse(final String time) {
            long parsedTime;

            // Expects [hours:]minutes:seconds.fraction; cue settings after the timestamp are
            // ignored. Example: 00:01:02.150 gives 60000 + 2000 + 150 = 62150.
            final String[] parts = time.trim().split("\\s+")[0].split(":");
            final int n = parts.length;
            final long hours = n > 2 ? Long.parseLong(parts[n - 3].trim()) : 0;
            parsedTime = hours * 60 * 60 * 1000
                    + Long.parseLong(parts[n - 2].trim()) * 60 * 1000
                    + Long.parseLong(parts[n - 1].split("\\.")[0].trim()) * 1000
                    + Long.parseLong(parts[n - 1].split("\\.")[1].trim());

            return parsedTime;
        }

        /**
         * A line object that starts at 'from' milliseconds and ends at 'to' milliseconds
         */
        public static final class Line {

            long from;
            long to;
            String text;

            /**
             * Line constructor
             *
             * @param from The time in milliseconds that subtitles will be displayed after.
             * @param to The time in milliseconds that subtitles will be displayed before.
             * @param text The subtitle text.
             */
            public Line(final long from, final long to, final String text) {
                this.from = from;
                this.to = to;
                this.text = text;
            }
        }

    }
}
