/*
 * Turns any object into JSON text with one shared Gson instance.
 */
package com.zalvovel.common.utils;

import com.google.gson.Gson;

public class JSONUtil {
	private static final Gson GSON = new Gson();

	public static final String toJson(Object obj) {
		return GSON.toJson(obj);
	}
}
