package com.duanqu.aizhufu.util;

public final class PinyinUtil
{
	
    /**
     * text must not be null. Characters above 128 go through a.a.a.b_2.a, and the first letter of
     * the first result is kept; other characters are copied as they are. The result is lowercase.
     */
    public static String toPinyinInitials(String text)
    {
    	
        String target = "",str = text.toLowerCase();
        char[] p = str.toCharArray();
        a.a.a.a.b_2 hanyuPinyinOutputFormat = new a.a.a.a.b_2();
        hanyuPinyinOutputFormat.a(a.a.a.a.a_2.b);
        hanyuPinyinOutputFormat.a(a.a.a.a.c_2.b);

        for (int i = 0; i < p.length; i++)
        {
            try
            {
                //判断是否是汉字
                if (p[i] > 128)
                {
                    //提取汉字的首字母

                    String tempPy[] = a.a.a.b_2.a(p[i],hanyuPinyinOutputFormat);

                    // A null result drops the character without adding anything.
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
            catch (a.a.a.a.a.a_2 e)
            {
                // On any exception, the text built so far is returned and the rest of the input is
                // dropped.
                e.printStackTrace();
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
     * Same walk as toPinyinInitials, but the whole first result is appended instead of its first
     * letter.
     */
    public static String toPinyin(String text)
    {
        String target = "",str = text.toLowerCase();
        char[] p = str.toCharArray();
        a.a.a.a.b_2 hanyuPinyinOutputFormat = new a.a.a.a.b_2();
        hanyuPinyinOutputFormat.a(a.a.a.a.a_2.a);
        hanyuPinyinOutputFormat.a(a.a.a.a.c_2.b);

        for (int i = 0; i < p.length; i++)
        {
            try
            {
                //判断是否是汉字
                if (p[i] > 128)
                {
                    String tempPy[] = a.a.a.b_2.a(p[i],hanyuPinyinOutputFormat);

                    if (tempPy != null)
                    {
                        // Only the first result is used when several are returned.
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
            catch (a.a.a.a.a.a_2 e)
            {
                e.printStackTrace();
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
