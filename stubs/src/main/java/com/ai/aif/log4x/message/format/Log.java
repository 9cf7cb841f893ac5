/*
 * Stand-in for the Log4x client library's log record.
 */
package com.ai.aif.log4x.message.format;

public class Log {
    private String msgType;
    private String content;
    private long msgTime;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }
}
