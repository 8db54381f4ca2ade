package com.aigestudio.omniknight;

/**
 * 上报事件
 */
public final class ADRPBehavior {
    /**
     * 广告展示事件
     */
    public static final String SHOW = "A13899B946F428663";
    /**
     * 广告点击事件
     */
    public static final String CLICK = "A8F9B9364CB1E11C5";
    /**
     * 下载开始
     */
    public static final String DL_START = "A2D07CF602C4DF5B6";
    /**
     * 下载结束
     */
    public static final String DL_FINISH = "D277F769F9B56362";
    /**
     * 安装事件
     */
    public static final String INSTALL = "EFB12F64176D4746";
    /**
     * 激活事件
     */
    public static final String ACTIVATE = "A955AC13D4863ECC6";
    /**
     * 自定义事件
     */
    public static final String CUSTOM = "EBD09F6E12029B96";
}
