/*
 * Converts Chinese text to pinyin through pinyin4j, either as full toneless lowercase syllables or
 * as uppercase initials. Each Chinese character uses only the first reading pinyin4j lists for it,
 * whatever the surrounding context.
 */
package com.selbefen.go_play.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {

	/**
	 * 将汉字转为拼音
	 * @param str
	 * @return
	 */
	public static String toPinyin(String str){
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();  
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);  
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);  
        format.setVCharType(HanyuPinyinVCharType.WITH_V);  
        // Input is trimmed first, so leading and trailing spaces are dropped while inner ones
        // stay: " 中 a " becomes "zhong a".
        char[] input = str.trim().toCharArray();  
        String output = "";  
          
        try {  
            for (int i = 0; i < input.length; i++) {  
                // Only characters in U+4E00 to U+9FA5 are looked up; everything else, including
                // other CJK ranges, is copied unchanged. If the format throws, the partial output
                // built so far is returned.
                if (java.lang.Character.toString(input[i]).matches(  
                        "[\\u4E00-\\u9FA5]+")) {  
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(  
                            input[i], format);  
                    output += temp != null && temp.length > 0 ? temp[0] : java.lang.Character.toString(input[i]);  
                } else  
                    output += java.lang.Character.toString(input[i]);  
            }  
        } catch (BadHanyuPinyinOutputFormatCombination e) {  
            e.printStackTrace();  
        } 
        
        return output;
	}

	public static String toPinyinInitials(String str) {

		// Not trimmed, unlike toPinyin; for example "Go北京" gives "GoBJ".
		char[] cs = str.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		String des = "";
		for (int i = 0; i < cs.length; i++) {
			// 如果读到的是字母或者数字那么就直接添加
			if (cs[i] <= 128) {//ASCII表，128以内的都不是中文,获取不到拼音
				des += cs[i];
			} else {
				try {
					// 读取到的不是字母,就是数字或者是汉字或者是非英文的字母的时候,那么就获取其拼音
					String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(cs[i], defaultFormat);
					// 没有拼音的字符（如中文标点）原样添加
					des += pinyins != null && pinyins.length > 0 ? pinyins[0].charAt(0) : cs[i];
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			}
		}
		return des;
	}
}
