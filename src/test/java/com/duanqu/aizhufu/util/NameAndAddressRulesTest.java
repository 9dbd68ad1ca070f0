/*
 * Checks text rules that need no screen. HttpClientFactory.isValidUri decides which strings count
 * as image addresses. PinyinUtil and SurnamePinyin turn names into full pinyin plus initials, and
 * ContactComparator orders contacts by those values.
 */
package com.duanqu.aizhufu.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.duanqu.aizhufu.data.ContactInfo;
import com.duanqu.aizhufu.helper.SurnamePinyin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NameAndAddressRulesTest {

    @Test
    public void onlyAbsoluteWebAddressesCountAsImageUris() {
        // Only absolute http and https addresses with a host pass. Null, a blank string, a
        // relative path, ftp and an empty host are all rejected.
        assertTrue(HttpClientFactory.isValidUri("http://api.greetings.example:8087/img/1.png"));
        assertTrue(HttpClientFactory.isValidUri("https://h.example/x.jpg"));
        assertFalse(HttpClientFactory.isValidUri(null));
        assertFalse(HttpClientFactory.isValidUri(" "));
        assertFalse(HttpClientFactory.isValidUri("preload/bless/3.png"));
        assertFalse(HttpClientFactory.isValidUri("ftp://h.example/x.jpg"));
        assertFalse(HttpClientFactory.isValidUri("http:///x.jpg"));
    }

    @Test
    public void namesGetTheirPinyinAndInitials() {
        assertEquals("zhangsan", PinyinUtil.toPinyin("张三"));
        assertEquals("zs", PinyinUtil.toPinyinInitials("张三"));
        // Latin letters are lower-cased and digits are kept unchanged in the initials.
        assertEquals("ab1", PinyinUtil.toPinyinInitials("Ab1"));
        SurnamePinyin surnames = new SurnamePinyin(RuntimeEnvironment.getApplication());
        // SurnamePinyin gives surnames their surname reading: 曾 as zeng and 单 as shan. It also
        // treats 万俟 and 尉迟 as two-character surnames, read mo qi and yu chi.
        assertArrayEquals(new String[] { "zengxiaoming", "zxm" }, surnames.toPinyin("曾小明"));
        assertArrayEquals(new String[] { "shanfang", "sf" }, surnames.toPinyin("单芳"));
        assertArrayEquals(new String[] { "moqili", "mql" }, surnames.toPinyin("万俟丽"));
        assertArrayEquals(new String[] { "yuchigong", "ycg" }, surnames.toPinyin("尉迟恭"));
        // A name that does not start with a Chinese character gets "#" in front of its full form,
        // and its initials are the name itself. An empty name gives "#" and "".
        assertArrayEquals(new String[] { "#123", "123" }, surnames.toPinyin("123"));
        assertArrayEquals(new String[] { "#", "" }, surnames.toPinyin(""));
    }

    @Test
    public void contactsSortByPinyinWithOtherNamesLast() {
        SurnamePinyin surnames = new SurnamePinyin(RuntimeEnvironment.getApplication());
        List<ContactInfo> contacts = new ArrayList<ContactInfo>();
        for (String name : new String[] { "123", "张三", "曾小明", "李四", "Alice" }) {
            ContactInfo info = new ContactInfo();
            info.setName(name);
            info.setNamePy(surnames.toPinyin(name)[0]);
            info.setFirstCharPy(surnames.toPinyin(name)[1]);
            contacts.add(info);
        }
        Collections.sort(contacts, new ContactComparator());
        List<String> order = new ArrayList<String>();
        for (ContactInfo info : contacts) {
            order.add(info.getName());
        }
        // The "#" name, 123, sorts last. 张三 comes before 曾小明 although "zengxiaoming" precedes
        // "zhangsan" as text; their initials, "zs" and "zxm", are in the listed order.
        assertEquals(Arrays.asList("Alice", "李四", "张三", "曾小明", "123"), order);
    }
}
