package com.aigestudio.omniknight;

/**
 * 网络获取的错误信息
 */
public final class Error {
    /**
     * 获取服务器地址错误
     */
    public static final int ERROR_FETCH_ADDRESS = 0x250;
    /**
     * 连接服务器错误
     */
    public static final int ERROR_CONNECT_SERVER = 0x251;
    /**
     * 解析JSON错误
     */
    public static final int ERROR_PARSE_JSON = 0x252;
    /**
     * 服务器响应错误
     */
    public static final int ERROR_SERVER_RESPONSE = 0x252;
    /**
     * 生成TOKEN错误
     */
    public static final int ERROR_TOKEN = 0x253;
}
