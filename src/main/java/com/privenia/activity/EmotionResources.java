/*
 * Splits the emoticon codes and their drawables into four pages for the picker. Both arrays hold
 * 90 entries in the same order, so texts and images at the same page and index belong together.
 * Pages 1 to 3 get 24 entries each and page 4 gets the last 18.
 */
package com.privenia.activity;

import java.util.Arrays;

/**
 * The emoticon picker's pages: ExpressionMap's codes and images in its order, 24 a page, the rest
 * on page 4.
 */
public class EmotionResources {
	/**
	 * Entry i must stay paired with IMAGES[i]. Adding or removing a code means changing IMAGES at
	 * the same position, or every later pairing shifts.
	 */
	private static final String[] TEXTS = {
		"/::)", "/::~", "/::B", "/::|", "/:8-)", "/::<", "/::$", "/::X",
		"/::Z", "/::'(", "/::-|", "/::@", "/::P", "/::D", "/::O", "/::(",
		"/::+", "/:--b", "/::Q", "/::T", "/:,@P", "/:,@-D", "/::d", "/:,@o",
		"/::g", "/:|-)", "/::!", "/::L", "/::>", "/::,@", "/:,@f", "/::-S",
		"/:?", "/:,@x", "/:,@@", "/::8", "/:,@!", "/:!!!", "/:xx", "/:bye",
		"/:wipe", "/:dig", "/:handclap", "/:&-(", "/:B-)", "/:<@", "/:@>", "/::-O",
		"/:>-|", "/:P-(", "/::'|", "/:X-)", "/::*", "/:@x", "/:8*", "/:pd",
		"/:<W>", "/:beer", "/:basketb", "/:oo", "/:coffee", "/:eat", "/:pig", "/:rose",
		"/:fade", "/:showlove", "/:heart", "/:break", "/:cake", "/:li", "/:bome", "/:kn",
		"/:footb", "/:ladybug", "/:shit", "/:moon", "/:sun", "/:gift", "/:hug", "/:strong",
		"/:week", "/:share", "/:v", "/:@)", "/<L>", "/:lvu", "/:bad", "/:love",
		"/:no", "/:ok",
	};
	/**
	 * Ten drawables per row, nine rows, so 90 entries. This matches TEXTS, and the page split
	 * below depends on that.
	 */
	private static final int[] IMAGES = {
		R.drawable.e100, R.drawable.e101, R.drawable.e102, R.drawable.e103, R.drawable.e104, R.drawable.e105, R.drawable.e106, R.drawable.e107, R.drawable.e108, R.drawable.e109,
		R.drawable.e110, R.drawable.e111, R.drawable.e112, R.drawable.e113, R.drawable.e114, R.drawable.e115, R.drawable.e116, R.drawable.e117, R.drawable.e118, R.drawable.e119,
		R.drawable.e120, R.drawable.e121, R.drawable.e122, R.drawable.e123, R.drawable.e124, R.drawable.e125, R.drawable.e126, R.drawable.e127, R.drawable.e128, R.drawable.e129,
		R.drawable.e130, R.drawable.e131, R.drawable.e132, R.drawable.e133, R.drawable.e134, R.drawable.e135, R.drawable.e136, R.drawable.e137, R.drawable.e138, R.drawable.e139,
		R.drawable.e140, R.drawable.e141, R.drawable.e142, R.drawable.e143, R.drawable.e144, R.drawable.e145, R.drawable.e146, R.drawable.e147, R.drawable.e148, R.drawable.e149,
		R.drawable.e150, R.drawable.e151, R.drawable.e152, R.drawable.e153, R.drawable.e154, R.drawable.e155, R.drawable.e156, R.drawable.e157, R.drawable.e158, R.drawable.e159,
		R.drawable.e160, R.drawable.e161, R.drawable.e162, R.drawable.e163, R.drawable.e164, R.drawable.e165, R.drawable.e166, R.drawable.e167, R.drawable.e168, R.drawable.e169,
		R.drawable.e170, R.drawable.e171, R.drawable.e172, R.drawable.e173, R.drawable.e174, R.drawable.e175, R.drawable.e176, R.drawable.e177, R.drawable.e178, R.drawable.e179,
		R.drawable.e180, R.drawable.e181, R.drawable.e182, R.drawable.e183, R.drawable.e184, R.drawable.e185, R.drawable.e186, R.drawable.e187, R.drawable.e188, R.drawable.e189,
	};

	/**
	 * copyOfRange includes the start and excludes the end, so 0 to 24 copies indexes 0 through 23
	 * and each bound begins the next page.
	 */
	public static final int[] images1 = Arrays.copyOfRange(IMAGES, 0, 24);
	public static final int[] images2 = Arrays.copyOfRange(IMAGES, 24, 48);
	public static final int[] images3 = Arrays.copyOfRange(IMAGES, 48, 72);
	/**
	 * Runs to the array's end, so any entries beyond 72 land on page 4 (18 with the current 90).
	 */
	public static final int[] images4 = Arrays.copyOfRange(IMAGES, 72, IMAGES.length);
	public static final String[] texts1 = Arrays.copyOfRange(TEXTS, 0, 24);
	public static final String[] texts2 = Arrays.copyOfRange(TEXTS, 24, 48);
	public static final String[] texts3 = Arrays.copyOfRange(TEXTS, 48, 72);
	/**
	 * Ends at TEXTS.length, like images4, so both last pages stay the same size only while the two
	 * arrays have equal lengths.
	 */
	public static final String[] texts4 = Arrays.copyOfRange(TEXTS, 72, TEXTS.length);
}
