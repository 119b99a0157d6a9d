/*
 * Tests the launch screen, the alarm scheduled at launch, and the tone picker. Each test uses
 * Host.launch against a local page that @Before starts serving 2.17.10 and @After stops. The
 * screen helper reads the status text view, and AppPrefs is read back to check what the launch
 * stored.
 */
package com.net.missingtricks.updateforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private DownloadPage page;

    @Before
    public void servePage() throws Exception {
        page = DownloadPage.serve("2.17.10");
    }

    @After
    public void stopPage() {
        page.stop();
    }

    private static String screen(MainActivity activity) {
        // The whole status report is a single TextView, R.id.tV.
        return ((TextView) activity.findViewById(R.id.tV)).getText().toString();
    }

    @Test
    public void launchShowsThatAnOlderInstalledVersionNeedsTheUpdate() throws Exception {
        Host.installWhatsApp("2.17.9");

        // Exact text, including the space after the first "Yes" before its line break.
        assertEquals("Is WhatsApp installed? Yes \nThe Installed Version is 2.17.9\n"
                + "The Newest Version is 2.17.10\nUpdate Needed? Yes", screen(Host.launch()));
    }

    @Test
    public void launchWithoutThePageOrWhatsAppStillShowsTheScreen() throws Exception {
        // With the server stopped the proxy points at a closed port, so the fetch fails and the
        // latest version stays empty. An empty version never counts as an update.
        page.stop();
        Host.installWhatsApp("2.17.9");
        String unreachable = screen(Host.launch());
        assertTrue(unreachable, unreachable.endsWith("The Newest Version is \nUpdate Needed? No"));

        // This server answers, but its page lacks the version marker, which ends the same way as
        // an unreachable page.
        page = DownloadPage.servePage("<html><body>Moved</body></html>");
        String noVersionLine = screen(Host.launch());
        assertTrue(noVersionLine, noVersionLine.endsWith("The Newest Version is \nUpdate Needed? No"));
        // The page is stopped before the next launch so that each launch has exactly one server.
        page.stop();

        // With WhatsApp removed the installed version is empty, so the screen says No and no
        // update is needed.
        shadowOf(Host.app().getPackageManager()).deletePackage("com.whatsapp");
        page = DownloadPage.serve("2.17.10");
        String notInstalled = screen(Host.launch());
        assertTrue(notInstalled, notInstalled.startsWith("Is WhatsApp installed? No"));
        assertTrue(notInstalled, notInstalled.endsWith("Update Needed? No"));
    }

    @Test
    public void everyLaunchStoresTheNextMinuteAndSchedulesTheRepeatingAlarm() throws Exception {
        // The minute may turn between before and after, so the stored time may match either
        // reading. For example, launching at 10:15 stores 10:16, and 10*60+16-1 = 615 = 10*60+15.
        Calendar before = Calendar.getInstance();
        Host.launch();
        Calendar after = Calendar.getInstance();

        AppPrefs prefs = new AppPrefs(Host.app());
        assertTrue(prefs.isAlarmSet());
        int stored = prefs.getHour() * 60 + prefs.getMinute() - 1;
        assertTrue(stored == before.get(Calendar.HOUR_OF_DAY) * 60 + before.get(Calendar.MINUTE)
                || stored == after.get(Calendar.HOUR_OF_DAY) * 60 + after.get(Calendar.MINUTE));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 120000 ms repeats the alarm every two minutes.
        assertEquals(120000, alarm.getIntervalMs());
        assertEquals(AlarmReceiverActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm must be a broadcast to AlarmReceiverActivity, not an activity start.
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        // The first launch schedules the 25/61 markers stored before it: 02:01 the next day.
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        // Only hour and minute are checked; a lenient Calendar rolls hour 25 and minute 61 over to
        // 02:01.
        assertEquals(2, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(1, trigger.get(Calendar.MINUTE));
    }

    @Test
    public void refreshPicksTheNotificationToneAndStoresIt() throws Exception {
        MainActivity activity = Host.launch();
        activity.findViewById(R.id.refresh).performClick();

        // Refresh must start the system ringtone picker for notification tones, titled "Select
        // Tone", with request code 5.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        assertEquals("Select Tone", picker.intent.getStringExtra(RingtoneManager.EXTRA_RINGTONE_TITLE));
        assertEquals(5, picker.requestCode);

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // The picked URI is stored as its string form.
        assertEquals(tone.toString(), new AppPrefs(Host.app()).getUri());

        // A result with no picked URI must remove the "uri" key rather than keep the old tone.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertFalse(new AppPrefs(Host.app()).preferences.contains("uri"));
    }
}
