/*
 * Tests the alarm path. Before each test a local page serves 2.17.10, WhatsApp 2.17.9 is
 * installed, and the launcher activity is started, which schedules the repeating alarm. Each test
 * then fires that alarm's PendingIntent and lets Host.finishBackground run the receiver's page
 * check. Afterwards it reads notification id 1 from the shadow NotificationManager, and the page
 * server is stopped after each test.
 */
package com.net.missingtricks.updateforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverActivityTest {
    private DownloadPage page;
    private MainActivity activity;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() throws Exception {
        // The page must be serving before Host.launch, because launch waits for the page check to
        // finish.
        page = DownloadPage.serve("2.17.10");
        // 2.17.9 is older than the served 2.17.10 (9 < 10), so every fired alarm finds an update
        // unless a test changes this.
        Host.installWhatsApp("2.17.9");
        activity = Host.launch();
        notifications = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stopPage() {
        // Frees the server; the proxy properties still point at its port.
        page.stop();
    }

    /** Fires the alarm that the launch scheduled and lets its page check finish. */
    private void fireAlarm() throws Exception {
        AlarmManager alarmManager = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // peek leaves the alarm scheduled, so one test can fire it several times.
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
        Host.finishBackground();
    }

    @Test
    public void firedAlarmNotifiesOfTheNewerVersionWithThePickedTone() throws Exception {
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Refresh opens the tone picker, and the result fed back with RESULT_OK stores the picked
        // URI before the alarm fires.
        activity.findViewById(R.id.refresh).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        AlarmManager alarmManager = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = shadowOf(alarmManager).peekNextScheduledAlarm().operation;
        alarm.send();
        // Idling only the main looper delivers the broadcast and starts the check, but leaves the
        // background task queued.
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast stays open while the check runs, so the host keeps the process until it ends.
        BroadcastReceiver receiver = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .map(ShadowApplication.Wrapper::getBroadcastReceiver).filter(AlarmReceiverActivity.class::isInstance).findFirst().get();
        // The receiver's original PendingResult stays unfinished until the check ends; its future
        // tells whether the broadcast was finished.
        Future<?> broadcast = shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture();
        assertFalse(broadcast.isDone());
        Host.finishBackground();
        assertTrue(broadcast.isDone());

        // Id 1 is the id the receiver is expected to post under.
        Notification notification = notifications.getNotification(1);
        assertEquals("Update Available", shadowOf(notification).getContentTitle());
        // The text is "New Version" followed directly by the version, with no space.
        assertEquals("New Version2.17.10", shadowOf(notification).getContentText());
        assertEquals(R.mipmap.app_icon, notification.getSmallIcon().getResId());
        assertEquals(tone, notification.sound);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The saved intents may form a stack; the last one must open MainActivity.
        Intent[] onTap = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), onTap[onTap.length - 1].getComponent().getClassName());
    }

    @Test
    public void firedAlarmWithNoPickedTonePlaysTheDefaultOne() throws Exception {
        // No tone was picked, so the notification carries the system default notification URI.
        fireAlarm();

        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                notifications.getNotification(1).sound);
    }

    @Test
    public void firedAlarmDoesNotNotifyWithoutNetworkWithSyncOffOrWhenUpToDate() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network stands for no connection; the saved NetworkInfo is restored so the
        // later steps have a network again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fireAlarm();
        assertNull(notifications.getNotification(1));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // With perform_sync false the check posts nothing, and clear() returns the preferences to
        // their defaults for the next steps.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("perform_sync", false).commit();
        fireAlarm();
        assertNull(notifications.getNotification(1));
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().clear().commit();

        page.stop();
        // A page without the version line gives no latest version, so nothing is posted.
        page = DownloadPage.servePage("<html><body>Moved</body></html>");
        fireAlarm();
        assertNull(notifications.getNotification(1));
        page.stop();
        page = DownloadPage.serve("2.17.10");

        // Equal versions (2.17.10 and 2.17.10) are no update. Each assertNull holds only because
        // no step before it posted id 1.
        Host.installWhatsApp("2.17.10");
        fireAlarm();
        assertNull(notifications.getNotification(1));
    }
}
