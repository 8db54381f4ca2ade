/*
 * Integer failure codes, 600 through 607, that a Casket can receive in onError. Transfer.into
 * sends READ_DATE_FROM_SERVER_FAILED whenever done returns null. Their values lie above the 1xx to
 * 5xx HTTP status classes.
 */
package com.aigestudio.pandora;

public final class Error {
    /**
     * 未知响应码
     */
    public static final int UNKNOWN_RESPONSE_CODE = 600;
    /**
     * 解析模型失败
     */
    public static final int PARSE_MODEL_FAILED = 601;
    /**
     * 转换模型失败
     */
    public static final int CAST_MODEL_FAILED = 602;
    /**
     * 解析JSON数据异常
     */
    public static final int PARSE_JSON_FAILED = 603;
    /**
     * 读取服务端数据异常
     */
    public static final int READ_DATE_FROM_SERVER_FAILED = 604;
    /**
     * 不支持的HTTP地址
     */
    public static final int NOT_SUPPORT_HTTP_URL = 605;
    /**
     * 不支持的HTTP方式
     */
    public static final int NOT_SUPPORT_HTTP_METHOD = 606;
    /**
     * HTTP连接异常
     */
    public static final int HTTP_CONNECT_ERROR = 607;
}
