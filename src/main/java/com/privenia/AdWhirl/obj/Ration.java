package com.privenia.AdWhirl.obj;

/**
 * One ad network in the rotation, named as in the ad_networks setting.
 */
public class Ration {
	public static final String BAIDU = "baidu";
	public static final String GDT = "gdt";
	public static final String IFLY = "ifly";

	public final String network;

	public Ration(String network) {
		this.network = network;
	}
}
