/*
 * Turns a contact list into a grouped one in place: entries are sorted with PinyinComparator, then
 * a header entry, built from the first character, an empty string and 0, is inserted before each
 * run that shares a first character. For example, item_en values "ab", "ac", "bd" become header a,
 * ab, ac, header b, bd. An empty list is returned untouched.
 */
package com.calsanex.xhb.util;

import com.calsanex.xhb.bean.ContactsDataBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListUtil {
    public static void sortList(List<ContactsDataBean> list) {
        if (list.isEmpty()) {
            return;
        }
        List<ContactsDataBean> item_list = new ArrayList<>();
        Collections.sort(list, new PinyinComparator());
        ContactsDataBean map = new ContactsDataBean(getFirstCharacter(list.get(0).getItem_en()), "", 0);
        String header = getFirstCharacter(list.get(0).getItem_en());
        item_list.add(map);
        item_list.add(list.get(0));

        // 首字母变化时插入分组标题
        for (int i = 1; i < list.size(); i++) {
            if (getFirstCharacter(list.get(i).getItem_en()).compareTo(header) != 0) {
                header = getFirstCharacter(list.get(i).getItem_en());
                item_list.add(new ContactsDataBean(header, "", 0));
            }
            item_list.add(list.get(i));
        }
        list.clear();
        for (ContactsDataBean map1 : item_list) {
            list.add(map1);
        }

    }

    /**
     * 获取首字母
     *
     * @param str - 字符串
     */
    public static String getFirstCharacter(String str) {
        // Throws StringIndexOutOfBoundsException on an empty string, so every item_en passed to
        // sortList needs at least one character.
        return str.substring(0, 1);
    }
}
