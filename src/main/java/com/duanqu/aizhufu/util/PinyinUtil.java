/*
 * Turns text containing Chinese characters into pinyin with pinyin4j, either as one initial per
 * character or as full toneless syllables. Both methods lowercase the input, pass characters above
 * 128 to PinyinHelper, copy the others unchanged and return lowercase output.
 */
package com.duanqu.aizhufu.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class PinyinUtil
{
	
    /**
     * text must not be null. Characters above 128 go through PinyinHelper.toHanyuPinyinStringArray, and the first letter of
     * the first result is kept; other characters are copied as they are. The result is lowercase.
     */
    public static String toPinyinInitials(String text)
    {
    	
        // Lowercasing first keeps Latin letters in the output lowercase; the format below already
        // yields lowercase pinyin.
        String target = "",str = text.toLowerCase();
        char[] p = str.toCharArray();
        HanyuPinyinOutputFormat hanyuPinyinOutputFormat = new HanyuPinyinOutputFormat();
        hanyuPinyinOutputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        hanyuPinyinOutputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        for (int i = 0; i < p.length; i++)
        {
            try
            {
                //判断是否是汉字
                if (p[i] > 128)
                {
                    //提取汉字的首字母

                    String tempPy[] = PinyinHelper.toHanyuPinyinStringArray(p[i],hanyuPinyinOutputFormat);

                    // PinyinHelper returns null for characters it cannot map, such as accented
                    // Latin letters, so those characters are dropped from the result.
                    if (tempPy != null)
                    {
                        if (tempPy[0] != null && tempPy[0].length() > 0)
                        {
                            target += tempPy[0].charAt(0);
                        }
                    }

                }
                else
                {
                    target += p[i];
                }
            }
            catch (BadHanyuPinyinOutputFormatCombination e)
            {
                e.printStackTrace();
                // Returns the initials gathered so far and skips the rest of the text, so an error
                // at the third character keeps at most two letters.
                return target.toLowerCase();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return target.toLowerCase();
            }
        }

        target = target.toLowerCase();
        return target;
    }

    /**
     * Same loop as toPinyinInitials but keeps whole syllables: for Ab中 the result is abzhong,
     * where the initials version gives abz. For a character with several readings, only the first
     * array entry is used.
     */
    public static String toPinyin(String text)
    {
        String target = "",str = text.toLowerCase();
        char[] p = str.toCharArray();
        HanyuPinyinOutputFormat hanyuPinyinOutputFormat = new HanyuPinyinOutputFormat();
        // Uppercase here has no effect on the result, since target is lowercased before every
        // return.
        hanyuPinyinOutputFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        hanyuPinyinOutputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        for (int i = 0; i < p.length; i++)
        {
            try
            {
                //判断是否是汉字
                if (p[i] > 128)
                {
                    String tempPy[] = PinyinHelper.toHanyuPinyinStringArray(p[i],hanyuPinyinOutputFormat);

                    if (tempPy != null)
                    {
                        if (tempPy.length > 0)
                        {
                            target += tempPy[0];
                        }
                    }

                }
                else
                {
                    target += p[i];
                }
            }
            catch (BadHanyuPinyinOutputFormatCombination e)
            {
                e.printStackTrace();
                // Partial output up to the failing character is returned, as in toPinyinInitials.
                return target.toLowerCase();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return target.toLowerCase();
            }
        }

        target = target.toLowerCase();
        return target;
    }
}
