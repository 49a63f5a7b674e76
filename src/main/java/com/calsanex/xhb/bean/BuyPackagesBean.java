/*
 * Holds a response of an int code and a list of purchasable set-meal entries with their type,
 * price, name, description, call time, duration and the intExt and strExt values. Like AddTimeBean
 * it only stores data, with no checks in any setter; getMsg returns the stored list itself rather
 * than a copy, and unset fields stay 0 or null.
 */
package com.calsanex.xhb.bean;

import java.util.List;

public class BuyPackagesBean {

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
     * Per-package entry whose field names and types match AddTimeBean.MsgBean one for one, yet the
     * two are distinct classes, so a change made to one is not reflected in the other.
     */
    public static class MsgBean {

        // 套餐消费类型
        private int setMealType;
        /**
         * callTime and durationTime are plain ints with no unit fixed here; any unit comes from
         * whatever fills the bean.
         */
        private int callTime;
        private int durationTime;
        private int intExt;
        // 套餐介绍
        private String setMealDesc;
        private int setMealId;
        // 套餐名字
        private String setMealName;
        // 套餐价格
        private int setMealPrice;
        // 扩展字段
        private String strExt;

        public int getSetMealType() {
            return setMealType;
        }

        public void setSetMealType(int setMealType) {
            this.setMealType = setMealType;
        }

        public int getCallTime() {
            return callTime;
        }

        public void setCallTime(int callTime) {
            this.callTime = callTime;
        }

        public String getStrExt() {
            return strExt;
        }

        public void setStrExt(String strExt) {
            this.strExt = strExt;
        }

        public String getSetMealName() {
            return setMealName;
        }

        public void setSetMealName(String setMealName) {
            this.setMealName = setMealName;
        }

        public int getSetMealId() {
            return setMealId;
        }

        public void setSetMealId(int setMealId) {
            this.setMealId = setMealId;
        }

        public int getIntExt() {
            return intExt;
        }

        public void setIntExt(int intExt) {
            this.intExt = intExt;
        }

        public int getDurationTime() {
            return durationTime;
        }

        public void setDurationTime(int durationTime) {
            this.durationTime = durationTime;
        }

        public String getSetMealDesc() {
            return setMealDesc;
        }

        public void setSetMealDesc(String setMealDesc) {
            this.setMealDesc = setMealDesc;
        }

        public int getSetMealPrice() {
            return setMealPrice;
        }

        public void setSetMealPrice(int setMealPrice) {
            this.setMealPrice = setMealPrice;
        }
    }
}
