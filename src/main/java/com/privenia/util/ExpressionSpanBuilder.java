/*
 * Turns a text string into a SpannableString in which each recognised expression token is covered
 * by an ImageSpan drawn from a resource and scaled to a square of expSize pixels. The caller
 * supplies the regex; each match is resolved through ExpressionMap, and matches it does not know
 * are left as plain text.
 */
package com.privenia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionSpanBuilder {	
	
	public static SpannableString buildExpressionSpannable(Context context,String text,String regex,int expSize){
		System.out.println("进来的内容 = " + text);
        SpannableString spannableString = new SpannableString(text);
        // Case-insensitive matching can find text that ExpressionMap then rejects, because the map
        // lookup is exact.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        try {
            // A failure while building spans is logged, and the spans set before it are kept.
            dealExpression(context, spannableString, pattern, 0,expSize);
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }
		return spannableString;
	}
	/**
     * 解析文本中的表情
     * @param context 上下文
     * @param spannableString spannable
     * @param pattern 正则表达式
     * @param start 开始的位置
     */
    public static void dealExpression(Context context, SpannableString spannableString, Pattern pattern, int start,int expSize) {
        // Each call scans from the start of the text, so matches before start are skipped rather
        // than searched again.
        Matcher matcher = pattern.matcher(spannableString);
        while (matcher.find()) {
            String key = matcher.group(0);
            if (matcher.start() < start) {
                continue;
            }
            // 通过上面匹配得到的字符串来生成图片资源id
            int imageId = new ExpressionMap().getExpressionResId(key);
            if(imageId==0){
            	continue;
            }
            Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(), imageId);
            // The drawable is scaled to a square of expSize by expSize pixels, whatever its aspect
            // ratio.
            bitmap=Bitmap.createScaledBitmap(bitmap, expSize, expSize, true);
            ImageSpan span=new ImageSpan(bitmap);
            //计算该图片名字的长度，也就是要替换的字符串的长度
            int tempStart = matcher.start();
            int tempEnd = tempStart + key.length();
            //将该图片替换字符串中规定的位置中
            spannableString.setSpan(span, matcher.start(), tempEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            if (tempEnd < spannableString.length()) {
                //如果整个字符串还未验证完，则继续。。
                dealExpression(context,spannableString,  pattern, tempEnd,expSize);
            }
            break;
        }
    }
}
