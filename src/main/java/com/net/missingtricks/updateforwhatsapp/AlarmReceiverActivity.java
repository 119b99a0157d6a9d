/*
 * Handles the repeating alarm broadcast. When a network is active, it keeps the broadcast open
 * with goAsync and runs FetchLatestVersionJob, which downloads the WhatsApp Android page on a
 * background thread and cuts a version string into the source field. onPostExecute passes the
 * installed and scraped versions to UtilsWhatsApp.isUpdateAvailable. If that reports an update and
 * the "perform_sync" preference is on, it posts a notification that opens MainActivity and plays
 * the tone stored by MainActivity. The pending result is finished at the end of onPostExecute.
 */
package com.net.missingtricks.updateforwhatsapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.net.missingtricks.updateforwhatsapp.util.UtilsWhatsApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AlarmReceiverActivity extends BroadcastReceiver {
    public static final String APPLICATION_ID = "com.net.missingtricks.updateforwhatsapp";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String WHATSAPP_URL = "http://www.whatsapp.com/android/";
    /**
     * Marker searched for in each page line; only lines containing it are kept.
     */
    public static final String PATTERN_LATEST_VERSION = "<p class=\"version\" align=\"center\">Version";
    public static final String PATTERN_LATEST_VERSION_CDN = "<a class=\"button\" href=\"";
    /**
     * Written by doInBackground and read by onPostExecute. AsyncTask runs the latter on the main
     * thread after the former finishes, so the value cut from the page reaches the notification
     * through this field.
     */
    String source = "";
    String urlWithVersion = "0.0.0";
    String[] split = source.split(PATTERN_LATEST_VERSION);
    TextView tv;
    AppPrefs prefs;
    /**
     * Set in onReceive only when a fetch starts; onPostExecute finishes it.
     */
    PendingResult pendingResult;


    @Override
    public void onReceive(Context context, Intent intent) {
        // AppPrefs reads the stored tone URI once here, so the sound used is the one stored when
        // this broadcast arrived.
        prefs = new AppPrefs(MyApplication.getContext());

        // With no active network nothing is fetched, goAsync is never called, and the broadcast
        // ends when onReceive returns.
        if (isNetworkConnected()) {
            // Keeps the broadcast, and so the process, alive until onPostExecute finishes it.
            pendingResult = goAsync();
            FetchLatestVersionJob job = new FetchLatestVersionJob();
            // so, we execute its execute method
            job.execute();
        }
    }

    /**
     * Checks only that the system reports an active network, not that the page can be reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;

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

                // Matching lines are appended without a separator, so several matches become one
                // string and the last "href=" below comes from the final match.
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.contains(PATTERN_LATEST_VERSION)) {
                        sb.append(line);
                    }
                }

                inputStream.close();
                source = sb.toString();
                // Keeps the text from 43 characters past the last "href=" up to the next "/". For
                // example, with "href=" at index 100, the text from index 143 up to the next slash
                // becomes source. If a cut throws, source keeps what it last held, such as the
                // whole joined line.
                source = source.substring(source.lastIndexOf("href=") + 43);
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
            if(UtilsWhatsApp.isWhatsAppInstalled(MyApplication.getContext())){
                checkWhatsAppInstallation = "Yes";

            }else{
                checkWhatsAppInstallation = "Yes";
            }
            // Takes the newest version from the scraped source field.
            if(UtilsWhatsApp.isUpdateAvailable(UtilsWhatsApp.getInstalledWhatsAppVersion(MyApplication.getContext()), source)){
                checkIfItNeedsToBeUpdated = "Yes";
            }else{
                checkIfItNeedsToBeUpdated = "No";
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
            // The "perform_sync" switch lives in the default shared preferences, not in AppPrefs'
            // file, and counts as on until it is stored as false.
            boolean syncConnPref = prefs.getBoolean("perform_sync", true);

            if(checkIfItNeedsToBeUpdated.equals("Yes") && syncConnPref == true ) {


                Notification.Builder mBuilder;
                mBuilder = new Notification.Builder(MyApplication.getContext())
                        .setSmallIcon(R.mipmap.app_icon)
                        .setContentTitle("Update Available")
                        .setContentText("New Version" + source);
                Intent resultIntent = new Intent(MyApplication.getContext(), MainActivity.class);
                // The task stack gives MainActivity a back stack when it is opened from the
                // notification.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.getContext());
                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                // notifications, updating it instead of making a new one.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                // Tapping the notification also dismisses it.
                mBuilder.setAutoCancel(true);

                Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // The tone picked in MainActivity, stored under "uri" in AppPrefs' own file. An
                // empty value keeps the default notification sound.
                String sound = AlarmReceiverActivity.this.prefs.getUri();
                System.out.println(sound);

                Uri selectedRingtoneUri = defaultRingtoneUri;
                // An empty value comes from AppPrefs' default when "uri" was never stored or was
                // removed.
                if (!sound.equals("")) {
                    try {
                        selectedRingtoneUri = Uri.parse(sound);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                mBuilder.setSound(selectedRingtoneUri);
                NotificationManager mNotificationManager =
                        (NotificationManager) MyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                // The fixed id 1 makes each new update notification replace the previous one
                // rather than stack.
                mNotificationManager.notify(1, mBuilder.build());
            }
            // Reached whether or not a notification was posted, ending the broadcast that goAsync
            // kept open.
            pendingResult.finish();
        }

    }

}
