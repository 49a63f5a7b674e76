/*
 * One row of the contacts list, either a contact or a letter heading. The constructor derives
 * item_en, the uppercase pinyin sort key, from the name once; the getters return the fields
 * unchanged.
 */
package com.calsanex.xhb.bean;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 通讯录的一行：item_type为1是联系人，为0是字母标题（name即字母）
 */
public class ContactsDataBean {
    private String name;
    private String phone;
    private int item_type;
    private String item_en;

    public ContactsDataBean(String name, String phone, int item_type) {
        this.name = name;
        this.phone = phone;
        this.item_type = item_type;
        // The key is computed for headings too: a heading named "A" gets "A", and the "#" heading
        // gets "#".
        this.item_en = toPinyin(name);
    }

    /**
     * 名字的大写拼音，不以字母开头的为"#"
     */
    private static String toPinyin(String name) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] pinyin = null;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(Character.toUpperCase(c)));
        }
        String en = sb.toString();
        return !en.isEmpty() && en.charAt(0) >= 'A' && en.charAt(0) <= 'Z' ? en : "#";
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public int getItem_type() {
        return item_type;
    }

    public String getItem_en() {
        return item_en;
    }
}
