/*
 * Copies a saved string set into a new HashSet on read, so callers can change the result without
 * touching what SharedPreferences holds; a missing key returns defValues itself.
 */
package com.obronix.expositionapp.controls;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * 字符串集合的读写。
 */
public class SharedPreferencesHandler {

	/** 返回一个可修改的新集合；没有保存时返回 defValues */
	public static Set<String> getStringSet(SharedPreferences prefs, String key, Set<String> defValues) {
		Set<String> set = prefs.getStringSet(key, null);
		return set == null ? defValues : new HashSet<String>(set);
	}

	public static SharedPreferences.Editor putStringSet(SharedPreferences.Editor editor, String key,
			Set<String> values) {
		return editor.putStringSet(key, values);
	}
}
