package com.duanqu.aizhufu.data;

/**
 * 定时消息发送状态
 */
public class TimerInfo {

    /**
     * 消息定时待发送状态
     */
    public static final int STATE_SEND_TIMER = 0;
    /**
     * 消息发送成功状态
     */
    public static final int STATE_SEND_SUCC = 1;
    /**
     * 消息发送失败状态
     */
    public static final int STATE_SEND_FALL = 2;
}
