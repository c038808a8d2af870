/*
 * Holds two static string fields, both initialised empty.
 */
package com.privenia.activity;

public class Constants {
	
	static String sharedText = ""; 

	/**
	 * 私有文本
	 */
	private static String privateText = "";
}
