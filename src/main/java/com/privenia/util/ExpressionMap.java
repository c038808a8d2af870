/*
 * Holds a fixed table of 90 text tokens, each mapped to a drawable resource id, and resolves a
 * token found in a message to the image that should replace it. The constructor fills the table,
 * and getExpressionResId answers lookups, returning 0 for any token that is not in the table.
 * Lookups are exact and case-sensitive string matches, so the caller must pass the precise matched
 * text.
 */
package com.privenia.util;

import com.privenia.activity.R;

import java.util.HashMap;
import java.util.Map;

public class ExpressionMap {
	/**
	 * This public mutable map is keyed by the literal token text, and the value is the drawable
	 * id; code outside the class can add or remove entries after construction.
	 */
	public Map<String,Integer> expressionResources=new HashMap<String,Integer>();
	/**
	 * Each new instance rebuilds all 90 entries, and ExpressionSpanBuilder creates one instance
	 * for every match it resolves.
	 */
	public ExpressionMap(){
		// The trailing numbers count the entries from 1 to 90, and the drawable ids run from e100
		// to e189 in the same order.
		expressionResources.put("/::)", R.drawable.e100);  //1
        expressionResources.put("/::~", R.drawable.e101);  //2
        expressionResources.put("/::B", R.drawable.e102);  //3
        expressionResources.put("/::|", R.drawable.e103);  //4
        expressionResources.put("/:8-)", R.drawable.e104);  //5
        expressionResources.put("/::<", R.drawable.e105);  //6
        expressionResources.put("/::$", R.drawable.e106);  //7
        expressionResources.put("/::X", R.drawable.e107);  //8
        expressionResources.put("/::Z", R.drawable.e108);  //9
        expressionResources.put("/::'(", R.drawable.e109);  //10
        expressionResources.put("/::-|", R.drawable.e110);  //11
        expressionResources.put("/::@", R.drawable.e111);  //12
        expressionResources.put("/::P", R.drawable.e112);  //13
        // "/::D" here and "/::d" below are separate keys, so case decides which drawable is
        // chosen: "/::D" gives e113 and "/::d" gives e122.
        expressionResources.put("/::D", R.drawable.e113);  //14
        expressionResources.put("/::O", R.drawable.e114);  //15
        expressionResources.put("/::(", R.drawable.e115);  //16
        expressionResources.put("/::+", R.drawable.e116);  //17
        expressionResources.put("/:--b", R.drawable.e117);  //18
        expressionResources.put("/::Q", R.drawable.e118);  //19
        expressionResources.put("/::T", R.drawable.e119);  //20
        expressionResources.put("/:,@P", R.drawable.e120);  //21
        expressionResources.put("/:,@-D", R.drawable.e121);  //22
        // This lowercase key only matches text written exactly in lowercase, even when the
        // caller's regex matched it case-insensitively.
        expressionResources.put("/::d", R.drawable.e122);  //23
        expressionResources.put("/:,@o", R.drawable.e123);  //24
        expressionResources.put("/::g", R.drawable.e124);  //25
        expressionResources.put("/:|-)", R.drawable.e125);  //26
        expressionResources.put("/::!", R.drawable.e126);  //27
        expressionResources.put("/::L", R.drawable.e127);  //28
        expressionResources.put("/::>", R.drawable.e128);  //29
        expressionResources.put("/::,@", R.drawable.e129);  //30
        expressionResources.put("/:,@f", R.drawable.e130);  //31
        expressionResources.put("/::-S", R.drawable.e131);  //32
        expressionResources.put("/:?", R.drawable.e132);  //33
        expressionResources.put("/:,@x", R.drawable.e133);  //34
        expressionResources.put("/:,@@", R.drawable.e134);  //35
        expressionResources.put("/::8", R.drawable.e135);  //36
        expressionResources.put("/:,@!", R.drawable.e136);  //37
        expressionResources.put("/:!!!", R.drawable.e137);  //38
        expressionResources.put("/:xx", R.drawable.e138);  //39
        expressionResources.put("/:bye", R.drawable.e139);  //40
        expressionResources.put("/:wipe", R.drawable.e140);  //41
        expressionResources.put("/:dig", R.drawable.e141);  //42
        expressionResources.put("/:handclap", R.drawable.e142);  //43
        expressionResources.put("/:&-(", R.drawable.e143);  //44
        expressionResources.put("/:B-)", R.drawable.e144);  //45
        expressionResources.put("/:<@", R.drawable.e145);  //46
        expressionResources.put("/:@>", R.drawable.e146);  //47
        expressionResources.put("/::-O", R.drawable.e147);  //48
        expressionResources.put("/:>-|", R.drawable.e148);  //49
        expressionResources.put("/:P-(", R.drawable.e149);  //50
        expressionResources.put("/::'|", R.drawable.e150);  //51
        expressionResources.put("/:X-)", R.drawable.e151);  //52
        
        // The entries after the blank line follow the same numbering, continuing from 53.
        expressionResources.put("/::*", R.drawable.e152);  //53
        expressionResources.put("/:@x", R.drawable.e153);  //54
        expressionResources.put("/:8*", R.drawable.e154);  //55
        expressionResources.put("/:pd", R.drawable.e155);  //56
        expressionResources.put("/:<W>", R.drawable.e156);  //57
        expressionResources.put("/:beer", R.drawable.e157);  //58
        expressionResources.put("/:basketb", R.drawable.e158);  //59
        expressionResources.put("/:oo", R.drawable.e159);  //60
        expressionResources.put("/:coffee", R.drawable.e160);  //61
        expressionResources.put("/:eat", R.drawable.e161);  //62
        expressionResources.put("/:pig", R.drawable.e162);  //63
        expressionResources.put("/:rose", R.drawable.e163);  //64
        expressionResources.put("/:fade", R.drawable.e164);  //65
        expressionResources.put("/:showlove", R.drawable.e165);  //66
        expressionResources.put("/:heart", R.drawable.e166);  //67
        expressionResources.put("/:break", R.drawable.e167);  //68
        expressionResources.put("/:cake", R.drawable.e168);  //69
        expressionResources.put("/:li", R.drawable.e169);  //70
        expressionResources.put("/:bome", R.drawable.e170);  //71
        expressionResources.put("/:kn", R.drawable.e171);  //72
        expressionResources.put("/:footb", R.drawable.e172);  //73
        expressionResources.put("/:ladybug", R.drawable.e173);  //74
        expressionResources.put("/:shit", R.drawable.e174);  //75
        expressionResources.put("/:moon", R.drawable.e175);  //76
        expressionResources.put("/:sun", R.drawable.e176);  //77
        expressionResources.put("/:gift", R.drawable.e177);  //78
        expressionResources.put("/:hug", R.drawable.e178);  //79
        expressionResources.put("/:strong", R.drawable.e179);  //80
        expressionResources.put("/:week", R.drawable.e180);  //81
        expressionResources.put("/:share", R.drawable.e181);  //82
        expressionResources.put("/:v", R.drawable.e182);  //83
        expressionResources.put("/:@)", R.drawable.e183);  //84
        // This is the only key that has no colon after the leading slash, so a regex that requires
        // "/:" will never find it.
        expressionResources.put("/<L>", R.drawable.e184);  //85
        expressionResources.put("/:lvu", R.drawable.e185);  //86
        expressionResources.put("/:bad", R.drawable.e186);  //87
        expressionResources.put("/:love", R.drawable.e187);  //88
        expressionResources.put("/:no", R.drawable.e188);  //89
        expressionResources.put("/:ok", R.drawable.e189);  //90
	}
	
	/**
	 * Returns the drawable id for an exact key, or 0 when the key is absent or mapped to null;
	 * callers use 0 to mean "no image".
	 */
	public int getExpressionResId(String key){
		// For example, "/::)" returns R.drawable.e100, while "/::X " with a trailing space returns
		// 0.
		return expressionResources.containsKey(key)&&expressionResources.get(key)!=null?expressionResources.get(key):0;
	}
}
