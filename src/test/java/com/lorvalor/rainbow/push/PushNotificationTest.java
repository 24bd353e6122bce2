/*
 * Feeds push payloads straight into the FCM and GCM handler services. It then checks what reaches
 * the notification manager, preferences, cache and content server. Alerts are JSON under the
 * "default" key, and the notification id is the String hash of the payload's pushID. Because of
 * that, a repeated pushID replaces one notification, and PrefUtils tracks which ids are active.
 * The save action, delete intent and content intent are read back from the posted notification,
 * and their saved intents are handed to the receivers by hand. Topic registration state lives in
 * default shared preferences and PushApi, so some tests first wait for the startup registration to
 * finish.
 */
package com.lorvalor.rainbow.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evrerel.android.push.PushApi;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.activities.PhoneMainActivity;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.stubserver.WithContentServer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push messages delivered to the app's FCM service: alerts, their actions, content updates. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends WithContentServer {
    /**
     * Building the service through Robolectric runs its lifecycle. It is then handed a
     * RemoteMessage whose data map holds only the "default" key with the JSON.
     */
    private static void deliver(String id, String json) {
        Robolectric.setupService(FcmPushNotificationHandler.class).onMessageReceived(new RemoteMessage(id, Collections.singletonMap("default", json)));
    }

    /**
     * Builds a breaking-news alert whose url is always article 1 and only pushId varies. Two
     * alerts from here therefore share the same article URL.
     */
    private static String alert(String pushId) {
        return "{\"messageType\":\"news-alert\",\"interactionType\":\"DEFAULT\",\"type\":\"breaking-news\",\"pushID\":\"" + pushId
                + "\",\"url\":\"" + server.articleUrl("1") + "\",\"title\":\"Breaking\",\"headline\":\"City opens new river park\"}";
    }

    @Test
    public void newsAlertShowsNotificationWhoseSaveSavesAndTapOpensTheArticle() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        // Breaking news is switched on first, because the third test shows an alert is dropped
        // while it is off.
        PrefUtils.setBreakingNews(app, true);
        deliver("m1", alert("p1"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Breaking", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("City opens new river park", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, n.actions.length);
        // Notifications are keyed by the String hash of the pushID. This is the id to look up and
        // to expect in the active set.
        int id = "p1".hashCode();
        assertTrue(PrefUtils.isNotificationActive(app, id));

        // The shadow's stored notification for this id gets its bigContentView only some time
        // after the first assertions, so the test polls for it.
        waitFor(() -> shadowOf(nm).getNotification(id).bigContentView != null);
        assertNotNull(shadowOf(nm).getNotification(id).bigContentView);

        // Action 0 is the save action. Its pending intent's saved intent is given to
        // SaveArticleReceiver directly, as the system would deliver it.
        Intent save = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        new SaveArticleReceiver().onReceive(app, save);
        waitFor(() -> app.getCacheManager().isSavedEntry(server.articleUrl("1")));
        assertTrue(app.getCacheManager().isSavedEntry(server.articleUrl("1")));
        // Saving through the action also clears the active flag for this notification id.
        assertFalse(PrefUtils.isNotificationActive(app, id));

        // The content intent targets PhoneMainActivity with ACTION_VIEW, has the article URL as
        // data and carries the notification id as an extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(PhoneMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(server.articleUrl("1"), tap.getDataString());
        assertEquals(id, tap.getIntExtra("com.lorvalor.rainbow.notification_id", 0));
    }

    @Test
    public void contentUpdateMessageSyncs() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        // With the foreground flag set, a content-update message leads to a sync, seen as a
        // /sections request on the stub server.
        app.mIsAppForeground = true;
        deliver("m2", "{\"messageType\":\"content-update\"}");
        waitFor(() -> server.requests.contains("/sections"));
        assertTrue(server.requests.contains("/sections"));
    }

    @Test
    public void breakingNewsOffDropsAlertRepeatedIdsReplaceTheirAlertAndDismissDeactivates() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // Waits until the startup topic registration has stored Success. The alert delivered with
        // breaking news off then leaves Failed there and a Register type for the topic.
        waitFor(() -> "Success".equals(prefs.getString("pref.topic_registration_status.breaking-news", null)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        deliver("m3", alert("p3"));
        // Breaking news was never switched on in this test, so the alert posts nothing.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals("Register", PushApi.getRegistrationType("breaking-news", app));
        assertEquals("Failed", prefs.getString("pref.topic_registration_status.breaking-news", null));
        PrefUtils.setBreakingNews(app, true);
        // Two messages with the same pushID p4 hash to one id, so only one notification remains.
        deliver("m4", alert("p4"));
        deliver("m5", alert("p4"));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertTrue(PrefUtils.isNotificationActive(app, "p4".hashCode()));
        // The delete intent is what the system sends when the user clears a notification. The
        // receiver clears the active flag, but not before it returns, so the test waits for it.
        new DeleteNotificationReceiver().onReceive(app, shadowOf(shadowOf(nm).getAllNotifications().get(0).deleteIntent).getSavedIntent());
        waitFor(() -> !PrefUtils.isNotificationActive(app, "p4".hashCode()));
        assertFalse(PrefUtils.isNotificationActive(app, "p4".hashCode()));
    }

    @Test
    public void tokenFromStartSubscribesTopicsAndStoresTheResult() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        waitFor(() -> "Success".equals(prefs.getString("pref.topic_registration_status.breaking-news", null)));
        // After startup the topic is marked Unregister, and the server has seen an unregister
        // request carrying the stored token and the topic.
        assertEquals("Unregister", PushApi.getRegistrationType("breaking-news", app));
        String token = PrefUtils.getPushRegistrationId(app);
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/push/unregister?token=" + token + "&topic=breaking-news")));
        // Turning push on moves the topic to Register, and the status must still read Success
        // afterwards.
        app.setPush(true);
        waitFor(() -> "Register".equals(PushApi.getRegistrationType("breaking-news", app)));
        assertEquals("Success", prefs.getString("pref.topic_registration_status.breaking-news", null));
    }

    @Test
    public void secondAlertWithSameUrlOpensWithItsOwnPushId() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        PrefUtils.setBreakingNews(app, true);
        // Both alerts point at article 1. The second one's tap intent must carry its own push id
        // and notification id, not those of the first.
        deliver("m1", alert("p1"));
        deliver("m2", alert("p2"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getNotification("p2".hashCode()).contentIntent).getSavedIntent();
        assertEquals("p2", tap.getStringExtra("com.lorvalor.rainbow.push_id"));
        assertEquals("p2".hashCode(), tap.getIntExtra("com.lorvalor.rainbow.notification_id", 0));
    }

    /** An alert through the GCM service is posted on the news-alert channel, which Android 8 and later need. */
    @Test
    public void gcmNewsAlertIsPostedOnTheNewsAlertChannel() {
        RainbowApplication app = RainbowApplication.getInstance();
        PrefUtils.setBreakingNews(app, true);
        android.os.Bundle data = new android.os.Bundle();
        data.putString("default", "{\"type\":\"news-alert\",\"url\":\"" + server.articleUrl("1") + "\",\"title\":\"Breaking\",\"message\":\"City opens new river park\"}");
        // The GCM handler takes a sender string and a Bundle, not a RemoteMessage. Its payload
        // uses type and message keys where the FCM alert uses messageType and headline.
        Robolectric.setupService(GcmPushNotificationHandler.class).onMessageReceived("gcm", data);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 1234 must name a channel that also exists on the
        // manager, not just a channel id string.
        String channel = shadowOf(nm).getNotification(1234).getChannelId();
        assertEquals("news_alerts_rainbow", channel);
        assertNotNull(nm.getNotificationChannel(channel));
    }
}
