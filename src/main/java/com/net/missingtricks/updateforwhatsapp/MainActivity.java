/*
 * Shows whether WhatsApp is installed, its installed version and the newest version scraped by a
 * background fetch of the WhatsApp page. On each creation it also schedules the repeating
 * broadcast to AlarmReceiverActivity. onCreate stores the current time plus one minute and sets
 * the alarm flag in AppPrefs, which NotificationActivity later reads. The button opens the
 * notification-tone picker, and onActivityResult stores the pick under "uri", where
 * AlarmReceiverActivity reads the sound for its notification.
 */
package com.net.missingtricks.updateforwhatsapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.net.missingtricks.updateforwhatsapp.util.UtilsWhatsApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class MainActivity extends Activity {
    public static final String APPLICATION_ID = "com.net.missingtricks.updateforwhatsapp";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String WHATSAPP_URL = "http://www.whatsapp.com/android/";
    public static final String PATTERN_LATEST_VERSION = "<p class=\"version\" align=\"center\">Version";
    public static final String PATTERN_LATEST_VERSION_CDN = "<a class=\"button\" href=\"";
    String source = "";
    String urlWithVersion = "0.0.0";
    String[] split = source.split(PATTERN_LATEST_VERSION);
    TextView tv;
    Button refresh;
    PendingIntent pendingIntent;
    AppPrefs prefs;
    String chosenRingtone;
    /**
     * 25 and 61 match AppPrefs' defaults for no stored time.
     */
    int selectedHour=25;
    int selectedMinute=61;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tv = (TextView) findViewById(R.id.tV);
        refresh =(Button) findViewById(R.id.refresh);
        FetchLatestVersionJob job = new FetchLatestVersionJob();
        // so, we execute its execute method
        job.execute();

        Intent alarmIntent = new Intent(MainActivity.this, AlarmReceiverActivity.class);

       // Request code 0 and the same receiver intent as NotificationActivity make the two
       // PendingIntents equal, so cancelling in either activity cancels the alarm set in the
       // other.
       pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, alarmIntent, 0);
        prefs = new AppPrefs(getApplicationContext());
       // Read before the writes below, so startAlarm schedules at the time stored earlier, or at
       // 25:61 on first run.
       selectedHour = prefs.getHour();
        selectedMinute = prefs.getMinute();
        Calendar c = Calendar.getInstance();
        final int mHour = c.get(Calendar.HOUR_OF_DAY);
        final int mMinute = c.get(Calendar.MINUTE);

        prefs.setHour(mHour);
        // At 10:59 this stores minute 60; Calendar's lenient default later rolls 10:60 into 11:00.
        prefs.setMinute(mMinute+1);
        prefs.setAlarmSet(true);
        startAlarm();


 refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system tone picker for notification sounds; request code 5 is matched
                // in onActivityResult.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                // A null existing URI leaves no tone preselected in the picker.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                startActivityForResult(intent, 5);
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
        // 120000 ms, two minutes between repeats; setInexactRepeating lets the system shift each
        // delivery.
        int interval = 2*60*1000;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MINUTE, selectedMinute);
        // Lenient Calendar fields overflow forward, so hour 25 and minute 61 land on 02:01 the
        // next day. A start time already past makes the first alarm fire right away.
        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),interval, pendingIntent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 5) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                chosenRingtone = uri.toString();

            } else {
                // Choosing silent in the picker returns no URI.
                chosenRingtone = null;
            }

            // Putting null removes the key, so AppPrefs then returns "" and the receiver keeps the
            // default sound. apply writes in the background, and the tone captured in this
            // activity's own prefs object does not change.
            prefs.editor.putString("uri", chosenRingtone).apply();
        }

    }

    private class FetchLatestVersionJob extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String[] sUrl) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(WHATSAPP_URL);

                    urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.connect();


                InputStream inputStream = urlConnection.getInputStream();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                StringBuilder sb = new StringBuilder();

                while ((line = bufferedReader.readLine()) != null) {
                    // Same page parsing as AlarmReceiverActivity: only marker lines are kept and
                    // joined.
                    if (line.contains(PATTERN_LATEST_VERSION)) {
                        sb.append(line);
                    }
                }

                inputStream.close();
                source = sb.toString();
                // Example: with "href=" at index 100, the text from index 143 to the next "/"
                // becomes the newest version.
                source = source.substring(source.lastIndexOf("href=")+43);
                int firstSlash = source.indexOf("/");
                source = source.substring(0, firstSlash);
            } catch (IOException | RuntimeException e) {
                // A page without the version line or its link leaves no version to read.
                e.printStackTrace();
            } finally {
                // Releases the connection, and with it the stream, also when reading failed.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            try {
                if (split != null && split.length > 1) {
                    String[] endSplit = split[1].split("<");
                    urlWithVersion = endSplit[0].trim();
                }


                return urlWithVersion;
            } catch (Exception e) {
                e.printStackTrace();
                return "0.0.0";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            String checkWhatsAppInstallation = "";
            String checkIfItNeedsToBeUpdated = "";
            if(UtilsWhatsApp.isWhatsAppInstalled(getApplicationContext())){
                checkWhatsAppInstallation = "Yes";

            }else{
                checkWhatsAppInstallation = "No";
            }
            if(UtilsWhatsApp.isUpdateAvailable(UtilsWhatsApp.getInstalledWhatsAppVersion(getApplicationContext()), source)){
                checkIfItNeedsToBeUpdated = "Yes";
        }else{
                checkIfItNeedsToBeUpdated = "No";
            }

            // Shows the scraped source as the newest version; after a failed fetch it is empty or
            // whatever the last cut left.
            tv.setText("Is WhatsApp installed? "+ checkWhatsAppInstallation +" \n" + "The Installed Version is " + UtilsWhatsApp.getInstalledWhatsAppVersion(getApplicationContext()) + "\nThe Newest Version is "+ source + "\nUpdate Needed? "+ checkIfItNeedsToBeUpdated);
        }

    }

}
