/*
 * Orders contacts by item_en with "@" first and "#" last, and all other values by
 * String.compareTo; equal values return 0 before either special case is tested. For example, "@" <
 * "a" < "b" < "#".
 */
package com.calsanex.xhb.util;

import com.calsanex.xhb.bean.ContactsDataBean;

import java.util.Comparator;

public class PinyinComparator implements Comparator<ContactsDataBean> {

    @Override
    public int compare(ContactsDataBean o1, ContactsDataBean o2) {
        if (o1.getItem_en().equals(o2.getItem_en())) {
            return 0;
        } else if (o1.getItem_en().equals("@")
                || o2.getItem_en().equals("#")) {
            return -1;
        } else if (o1.getItem_en().equals("#")
                || o2.getItem_en().equals("@")) {
            return 1;
        } else {
            return o1.getItem_en().compareTo(o2.getItem_en());
        }
    }
}
