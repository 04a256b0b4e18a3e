package com.pridalio.android.analytics.common.config;

import android.app.Activity;
import android.content.res.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's one store of settings, strings by key. Defaults come from settings.properties beside
 * this class; a system property of the same name overrides a default.
 */
public class Settings {
	static Settings _sInstance = new Settings();

	public static Settings getInstance() {
		return _sInstance;
	}

	final Properties mValues = new Properties();

	private Settings() {
		try (InputStream in = Settings.class.getResourceAsStream("settings.properties")) {
			mValues.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		for (String key : mValues.stringPropertyNames()) {
			mValues.setProperty(key, System.getProperty(key, mValues.getProperty(key)));
		}
	}

	public String getObjectForKey(String key) {
		return mValues.getProperty(key);
	}

	/** A null value removes the key. */
	public void setValueForKey(String key, String value) {
		if (value == null) {
			mValues.remove(key);
		} else {
			mValues.setProperty(key, value);
		}
	}

	/** 0 in portrait, 1 in landscape. */
	public int getDeviceOrientation(Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
	}
}
