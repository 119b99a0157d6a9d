/*
 * Lets the user choose an alarm time in a 24-hour TimePickerDialog and turn the repeating
 * broadcast to AlarmReceiverActivity on or off with a checkbox. The picked time is saved to
 * AppPrefs straight away and kept in selectedHour and selectedMinute, which startAlarm uses.
 * Checking the box schedules only when a real time is held; otherwise it shows an error and
 * unchecks. Picking a new time unchecks the box, so the user checks it again to schedule at that
 * time.
 */
package com.net.missingtricks.updateforwhatsapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public class NotificationActivity extends AppCompatActivity {
    TextInputLayout input_layout_date;
    EditText edt_date;
    CheckBox chk_receive;
    AppPrefs prefs;
    Button btn_setReminder;
    String selectedTime = "";
    int selectedHour=25;
    int selectedMinute=61;
    PendingIntent pendingIntent;
    Button refresh;
    int interval;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        Intent alarmIntent = new Intent(NotificationActivity.this, AlarmReceiverActivity.class);

        // Equal to MainActivity's PendingIntent, so this screen can replace or cancel that alarm.
        pendingIntent = PendingIntent.getBroadcast(NotificationActivity.this, 0, alarmIntent, 0);
        prefs = new AppPrefs(getApplicationContext());
        fetchIDs();
    }

    private void fetchIDs() {
        input_layout_date = (TextInputLayout) findViewById(R.id.input_layout_date);
        edt_date = (EditText) findViewById(R.id.edt_date);
        chk_receive = (CheckBox) findViewById(R.id.chk_receive);
        btn_setReminder = (Button) findViewById(R.id.btn_setReminder);
        // Runs before the listener is attached below, so restoring the checked state schedules
        // nothing.
        if (prefs.isAlarmSet()) {
            chk_receive.setChecked(true);
        }
        selectedHour = prefs.getHour();
        selectedMinute = prefs.getMinute();
        // Only a stored time is shown, formatted without padding: hour 9 and minute 5 read "9 :
        // 5".
        if(selectedHour != 25 && selectedMinute != 61) {
            edt_date.setText(selectedHour + " : " + selectedMinute);
        }
        edt_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TimePicker in 24-hour format

                final Calendar calendar = Calendar.getInstance();

                // If the box was checked, unchecking fires the listener, which clears the flag and
                // cancels the alarm even if the dialog is then dismissed.
                chk_receive.setChecked(false);
                final int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
                final int nowMinute = calendar.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker = new TimePickerDialog(NotificationActivity.this, new TimePickerDialog.
                        OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        selectedHour = hourOfDay;
                        selectedMinute = minute;
                        // Stored at once, but no alarm is scheduled until the box is checked
                        // again.
                        prefs.setHour(hourOfDay);
                        prefs.setMinute(minute);
                        edt_date.setText(hourOfDay + " : " + minute);
                        input_layout_date.setErrorEnabled(false);

                    }
                }, nowHour, nowMinute, true);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
            }

        });
        chk_receive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (b) {
                    // Both sentinels must be gone; an unset time shows an error and reverts the
                    // box.
                    if (selectedHour != 25 && selectedMinute != 61) {

                        prefs.setAlarmSet(true);

                        startAlarm();
                    } else {
                        input_layout_date.setError("Please Select Time");
                        // Unchecking here re-enters this listener with false, which clears the
                        // flag and cancels the alarm, showing the toast.
                        chk_receive.setChecked(false);
                    }
                } else {
                    prefs.setAlarmSet(false);
                    cancelAlarm();
                }
            }
        });

    }
    public void cancelAlarm(){
        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
        Toast.makeText(this, "Notification Cancelled", Toast.LENGTH_SHORT).show();
    }

    public void startAlarm(){
        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getString("sync_interval", "");
         // Fixed two-minute repeat, 120000 ms.
         interval = 2*60*1000;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MINUTE, selectedMinute);
        // Set on today's date; a time already past makes the first alarm fire at once.
        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), interval, pendingIntent);
    }
}
