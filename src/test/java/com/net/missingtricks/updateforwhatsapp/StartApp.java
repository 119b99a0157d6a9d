package com.net.missingtricks.updateforwhatsapp;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: the manifest's launcher activity through MyApplication,
 * against the download page stand-in serving -Dserve, with WhatsApp installed at -Dinstalled when
 * given. Prints what the launch screen shows. Not one of the tests: run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        if (!System.getProperty("installed", "").isEmpty()) {
            Host.installWhatsApp(System.getProperty("installed"));
        }
        DownloadPage page = DownloadPage.serve(System.getProperty("serve", "2.17.10"));
        try {
            System.out.println(((TextView) Host.launch().findViewById(R.id.tV)).getText());
        } finally {
            page.stop();
        }
    }
}
