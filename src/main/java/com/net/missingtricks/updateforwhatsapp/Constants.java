/*
 * Holds one compile-time flag, isAdsDisabled, set to false; interface fields are implicitly
 * public, static and final.
 */
package com.net.missingtricks.updateforwhatsapp;

public interface Constants {
    boolean isAdsDisabled = false;
}
