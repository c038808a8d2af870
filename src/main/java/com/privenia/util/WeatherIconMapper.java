/*
 * Looks up the icon for a weather key sent by the server. Five keys have their own icons, and any
 * other key falls back to a default.
 */
package com.privenia.util;

import com.privenia.activity.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the server's weatherkey to a weather icon.
 */
public class WeatherIconMapper {
	private Map<String, Integer> icons = new HashMap<String, Integer>();

	public WeatherIconMapper() {
		icons.put("qing", R.drawable.weather_qing);
		icons.put("duoyun", R.drawable.weather_duoyun);
		icons.put("yin", R.drawable.weather_yin);
		icons.put("yu", R.drawable.weather_yu);
		icons.put("xue", R.drawable.weather_xue);
	}

	public int getIconRes(String weatherkey) {
		Integer res = icons.get(weatherkey);
		// Unknown keys and null both miss in the HashMap and return weather_default, so the caller
		// always gets a usable resource.
		return res != null ? res : R.drawable.weather_default;
	}
}
