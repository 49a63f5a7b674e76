/*
 * Holds the number-selection reply: a numeric code and a list of candidate numbers, each paired
 * with its city. Only the list has a getter on the outer type.
 */
package com.calsanex.xhb.bean;

import java.util.List;

public class SelectTrumpetBean {

    private int code;
    private List<MsgBean> msg;

    public List<MsgBean> getMsg() {
        return msg;
    }

    public static class MsgBean {
        private String mobileNumber;
        private String city;

        public String getMobileNumber() {
            return mobileNumber;
        }

        public String getCity() {
            return city;
        }
    }
}
