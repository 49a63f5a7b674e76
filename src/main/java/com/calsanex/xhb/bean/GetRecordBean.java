/*
 * Holds the call-record reply: a numeric code and a list of MsgBean entries. Each entry gives the
 * callee number, the answered time as text and the duration in seconds. Only the list and the
 * entry fields have getters.
 */
package com.calsanex.xhb.bean;

import java.util.List;

public class GetRecordBean {

    private int code;
    private List<MsgBean> msg;

    public List<MsgBean> getMsg() {
        return msg;
    }

    public static class MsgBean {
        // 被叫号码
        private String calleeNumber;
        // 接通时间
        private String callerAnsweredTime;
        // 通话时长（秒）
        private int duration;

        public String getCalleeNumber() {
            return calleeNumber;
        }

        public String getCallerAnsweredTime() {
            return callerAnsweredTime;
        }

        public int getDuration() {
            return duration;
        }
    }
}
