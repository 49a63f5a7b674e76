/*
 * Holds a response made of an int code and a list of set-meal entries, each carrying id, name,
 * description, type, price, call time, duration and the intExt and strExt values. The class only
 * stores values: setters keep what they are given and getters hand back the same references, so
 * editing the list returned by getMsg changes the bean. Fields never set keep Java defaults, 0 for
 * ints and null for strings and the list.
 */
package com.calsanex.xhb.bean;

import java.util.List;

public class AddTimeBean {

    private int code;
    private List<MsgBean> msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<MsgBean> getMsg() {
        return msg;
    }

    public void setMsg(List<MsgBean> msg) {
        this.msg = msg;
    }

    /**
     * One set-meal entry; it has the same field names and types as BuyPackagesBean.MsgBean but is
     * a separate class, so an instance of one cannot be passed where the other is expected.
     */
    public static class MsgBean {

        private int durationTime;
        private int intExt;
        private String setMealDesc;
        private int setMealId;
        private String setMealName;
        private int setMealPrice;
        private int setMealType;
        private int callTime;
        private String strExt;

        public String getSetMealName() {
            return setMealName;
        }

        public void setSetMealName(String setMealName) {
            this.setMealName = setMealName;
        }

        public String getStrExt() {
            return strExt;
        }

        public void setStrExt(String strExt) {
            this.strExt = strExt;
        }

        public int getDurationTime() {
            return durationTime;
        }

        public void setDurationTime(int durationTime) {
            this.durationTime = durationTime;
        }

        public int getSetMealId() {
            return setMealId;
        }

        public void setSetMealId(int setMealId) {
            this.setMealId = setMealId;
        }

        public int getSetMealType() {
            return setMealType;
        }

        public void setSetMealType(int setMealType) {
            this.setMealType = setMealType;
        }

        public int getSetMealPrice() {
            return setMealPrice;
        }

        public void setSetMealPrice(int setMealPrice) {
            this.setMealPrice = setMealPrice;
        }

        public int getIntExt() {
            return intExt;
        }

        public void setIntExt(int intExt) {
            this.intExt = intExt;
        }

        public int getCallTime() {
            return callTime;
        }

        public void setCallTime(int callTime) {
            this.callTime = callTime;
        }

        public String getSetMealDesc() {
            return setMealDesc;
        }

        public void setSetMealDesc(String setMealDesc) {
            this.setMealDesc = setMealDesc;
        }
    }
}
