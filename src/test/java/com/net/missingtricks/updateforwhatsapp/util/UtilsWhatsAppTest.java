/*
 * Checks that isUpdateAvailable compares versions number by number. A missing part counts as zero,
 * so "2.17" vs "2.17.1" compares 0 < 1 and is an update. An empty latest version is never one.
 */
package com.net.missingtricks.updateforwhatsapp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsWhatsAppTest {
    @Test
    public void updateIsAvailableOnlyForANewerLatestVersion() {
        assertTrue(UtilsWhatsApp.isUpdateAvailable("2.17.9", "2.17.10"));
        assertTrue(UtilsWhatsApp.isUpdateAvailable("2.17", "2.17.1"));
        assertFalse(UtilsWhatsApp.isUpdateAvailable("2.17.10", "2.17.10"));
        assertFalse(UtilsWhatsApp.isUpdateAvailable("2.18.1", "2.17.10"));
        assertFalse(UtilsWhatsApp.isUpdateAvailable("2.17.1", "2.17"));
        assertFalse(UtilsWhatsApp.isUpdateAvailable("2.17.9", ""));
    }
}
