/*
 * Tests the reminder screen, opened the way its own launcher entry opens it. Each test stores
 * hour, minute or the alarm flag through AppPrefs before open(), because the screen shows what is
 * stored when it opens. Tests then drive the checkbox and the time field and check the stored
 * preferences, the AlarmManager schedule, dialogs and toasts. Helpers fetch the two views and the
 * shadow AlarmManager, so each test only states its steps.
 */
package com.net.missingtricks.updateforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.design.widget.TextInputLayout;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    private NotificationActivity activity;

    /** Opens the screen through its own launcher entry. */
    private void open() {
        // Same ACTION_MAIN and CATEGORY_LAUNCHER intent the launcher sends, aimed at this class.
        Intent reminder = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(Host.app(), NotificationActivity.class.getName());
        activity = Robolectric.buildActivity(NotificationActivity.class, reminder).setup().get();
    }

    /** Stores a time as the picker would. */
    private static AppPrefs storeTime(int hour, int minute) {
        // Only hour and minute are set; the alarm flag keeps its stored value, and the returned
        // prefs let the caller set or read it.
        AppPrefs prefs = new AppPrefs(Host.app());
        prefs.setHour(hour);
        prefs.setMinute(minute);
        return prefs;
    }

    private CheckBox box() {
        return (CheckBox) activity.findViewById(R.id.chk_receive);
    }

    private EditText timeField() {
        return (EditText) activity.findViewById(R.id.edt_date);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void openingShowsTheStoredReminderFromItsOwnLauncherEntry() {
        PackageManager packageManager = Host.app().getPackageManager();
        Intent launchers = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        boolean listed = false;
        // The manifest must offer NotificationActivity as a launcher entry labelled "Reminder"; |=
        // keeps true once any entry matches.
        for (ResolveInfo entry : packageManager.queryIntentActivities(launchers, 0)) {
            listed |= entry.activityInfo.name.equals(NotificationActivity.class.getName())
                    && entry.loadLabel(packageManager).toString().equals("Reminder");
        }
        assertTrue(listed);

        open();
        // With nothing stored the box is unchecked and the time field is empty.
        assertFalse(box().isChecked());
        assertEquals("", timeField().getText().toString());

        storeTime(9, 5).setAlarmSet(true);
        open();
        assertTrue(box().isChecked());
        // Minutes are not zero-padded: 9 and 5 show as "9 : 5".
        assertEquals("9 : 5", timeField().getText().toString());
    }

    @Test
    public void tappingTheTimeFieldUnchecksTheBoxAndStoresThePickedTime() {
        new AppPrefs(Host.app()).setAlarmSet(true);
        open();
        Calendar now = Calendar.getInstance();
        // Tapping the field while the box is checked must uncheck it and clear the stored alarm
        // flag before the picker opens.
        timeField().performClick();

        assertFalse(box().isChecked());
        assertFalse(new AppPrefs(Host.app()).isAlarmSet());
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ShadowTimePickerDialog shadowPicker = shadowOf(picker);
        assertEquals("Select Time", shadowPicker.getTitle().toString());
        // The picker uses the 24-hour view and starts at the current hour.
        assertTrue(shadowPicker.getIs24HourView());
        assertEquals(now.get(Calendar.HOUR_OF_DAY), shadowPicker.getHourOfDay());

        picker.updateTime(7, 30);
        // Confirming through the positive button, as a user would, is what stores the time and
        // writes it into the field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppPrefs prefs = new AppPrefs(Host.app());
        assertEquals(7, prefs.getHour());
        assertEquals(30, prefs.getMinute());
        assertEquals("7 : 30", timeField().getText().toString());
    }

    @Test
    public void checkingTheBoxSchedulesTheAlarmAtTheChosenTime() {
        AppPrefs prefs = storeTime(7, 30);
        open();
        // Checking the box runs the screen's listener, which schedules the alarm from the stored
        // 7:30.
        box().setChecked(true);

        assertTrue(prefs.isAlarmSet());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(120000, alarm.getIntervalMs());
        assertEquals(AlarmReceiverActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar today = Calendar.getInstance();
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger stays on today's date at 7:30 even when that time has already passed today.
        assertEquals(today.get(Calendar.DAY_OF_YEAR), trigger.get(Calendar.DAY_OF_YEAR));
        assertEquals(7, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.get(Calendar.MINUTE));
    }

    @Test
    public void checkingTheBoxWithoutATimeShowsAnErrorAndSchedulesNothing() {
        open();
        // With no stored time the box is refused: the input layout shows an error and the box is
        // unchecked again.
        box().setChecked(true);

        assertEquals("Please Select Time",
                ((TextInputLayout) activity.findViewById(R.id.input_layout_date)).getError().toString());
        assertFalse(box().isChecked());
        assertFalse(new AppPrefs(Host.app()).isAlarmSet());
        // Nothing may be scheduled when the time is missing.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void uncheckingTheBoxCancelsTheAlarm() {
        AppPrefs prefs = storeTime(7, 30);
        open();
        box().setChecked(true);
        // Unchecking must cancel the scheduled alarm, clear the flag and show a toast.
        box().setChecked(false);

        assertFalse(prefs.isAlarmSet());
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals("Notification Cancelled", ShadowToast.getTextOfLatestToast());
    }
}
