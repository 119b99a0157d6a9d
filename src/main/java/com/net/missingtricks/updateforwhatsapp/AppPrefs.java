/*
 * Loads the stored login, first-run, user id, alarm flag, alarm time and tone URI once at
 * construction. Each setter updates its field and commits its key at once. isAlarmSet, getHour,
 * getMinute and isFirstTime reread the file on each call. isLoggedIn, getUserID and getUri return
 * the values captured at construction, so later writes made through another instance are not seen
 * by those three.
 */
package com.net.missingtricks.updateforwhatsapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the private "SnapFeed" preferences file.
 */
public class AppPrefs {
	private static final String PREF_NAME = "SnapFeed";
	SharedPreferences preferences;
	/**
	 * One editor is kept for the object's life; MainActivity also writes "uri" through it.
	 */
	SharedPreferences.Editor editor;
	boolean loggedIn = false;
	boolean isFirstTime = true;
	String userID = "";
	boolean isAlarmSet = false;
	int hour = 00;
	int minute = 00;
	String sound;

	public AppPrefs(Context context) {
		preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		editor = preferences.edit();
		loggedIn = preferences.getBoolean("loggedIn", false);
		isFirstTime = preferences.getBoolean("isFirstTime", true);
		userID = preferences.getString("userID", "");
        isAlarmSet = preferences.getBoolean("isAlarmSet", false);
        // 25 and 61 lie outside valid hours and minutes, so callers treat them as no time chosen.
        hour = preferences.getInt("hour", 25);
		minute = preferences.getInt("minute", 61);
		sound = preferences.getString("uri", "");
	}

	public boolean isAlarmSet() {
		return preferences.getBoolean("isAlarmSet", false);
	}

	public void setAlarmSet(boolean alarmSet) {
		isAlarmSet = alarmSet;
		// commit writes synchronously on the calling thread before returning.
		editor.putBoolean("isAlarmSet", isAlarmSet).commit();
	}

	public int getHour() {
		return preferences.getInt("hour",25);
	}

	public void setHour(int hour) {
		this.hour = hour;
		editor.putInt("hour", hour).commit();
	}

	public int getMinute() {
		return preferences.getInt("minute", 61);
	}

	public void setMinute(int minute) {
		this.minute = minute;
		editor.putInt("minute", minute).commit();
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
		editor.putBoolean("loggedIn", loggedIn).commit();
	}

	public String getUserID() {
		return userID;
	}

	public String getUri(){
		return sound;
	}

	public void setUserID(String userID) {
		this.userID = userID;
		editor.putString("userID", userID).commit();
	}

	public boolean isFirstTime() {
		return preferences.getBoolean("isFirstTime", true);
	}

	public void setFirstTime(boolean firstTime) {
		isFirstTime = firstTime;
		editor.putBoolean("isFirstTime", isFirstTime).commit();
	}
}
