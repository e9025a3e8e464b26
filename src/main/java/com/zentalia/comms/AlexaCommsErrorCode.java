/*
 * Result codes for comms operations, each carrying a fixed int: zero for success, and a distinct
 * negative value from -1 to -10 for each failure.
 */
package com.zentalia.comms;

public enum AlexaCommsErrorCode {
    /**
     * 操作成功
     */
    AC_SUCCESS(0),
    /**
     * 出现内部错误
     */
    AC_INTERNAL_ERROR(-1),
    /**
     * 未初始化
     */
    AC_NOT_INITIALIZED(-2),
    /**
     * 已被初始化
     */
    AC_ALREADY_INITIALIZED(-3),
    /**
     * 错误的参数
     */
    AC_INVALID_ARGUMENT(-4),
    /**
     * 生成JSON出错
     */
    AC_FAILED_TO_GENERATE_JSON(-5),
    /**
     * 当前未通话
     */
    AC_NOT_IN_CALL(-6),
    /**
     * 已经在通话中
     */
    AC_ALREADY_IN_CALL(-7),
    /**
     * 创建通话失败
     */
    AC_FAILED_TO_CREATE_CALL(-8),
    /**
     * 错误的拨号码
     */
    AC_INVALID_PHONE_NUMBER(-9),
    /**
     * 通话状态错误
     */
    AC_INVALID_STATE(-10);


    /**
     * The numeric code returned by getValue, set once in the constructor.
     */
    private int value;

    AlexaCommsErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
