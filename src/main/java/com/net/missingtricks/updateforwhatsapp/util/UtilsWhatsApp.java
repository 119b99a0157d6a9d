package com.net.missingtricks.updateforwhatsapp.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Asks the package manager about the installed WhatsApp and compares dotted version names.
 */
public class UtilsWhatsApp {
    private static final String WHATSAPP_PACKAGE = "com.whatsapp";

    public static boolean isWhatsAppInstalled(Context context) {
        return !getInstalledWhatsAppVersion(context).isEmpty();
    }

    /**
     * Returns the installed versionName, or an empty string when WhatsApp is not installed.
     */
    public static String getInstalledWhatsAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(WHATSAPP_PACKAGE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * True only when latest is a newer dotted version than installed, compared number by number
     * (2.17.10 is newer than 2.17.9). An empty version on either side is no update.
     */
    public static boolean isUpdateAvailable(String installed, String latest) {
        if (installed.isEmpty() || latest.isEmpty()) {
            return false;
        }
        String[] installedParts = installed.split("\\.");
        String[] latestParts = latest.split("\\.");
        for (int i = 0; i < Math.max(installedParts.length, latestParts.length); i++) {
            int installedPart = i < installedParts.length ? Integer.parseInt(installedParts[i]) : 0;
            int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
            if (installedPart != latestPart) {
                return latestPart > installedPart;
            }
        }
        return false;
    }
}
