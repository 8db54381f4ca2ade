/*
 * Holds everything that describes one ad, together with the constant values that its hrefType,
 * confirm, display, type and close fields are meant to match. It has no behavior of its own. It
 * implements Serializable, and MADDL copies its report link arrays when it is built from it.
 */
package com.aigestudio.omniknight.entities.ads;

import java.io.Serializable;

/**
 * 广告集合
 */
public final class MADAll implements Serializable {
    /** 打开方式 */
    public static final int HREF_TYPE_BROWSER = 1;
    /**
     * The HREF_TYPE_ values are the distinct ints 1 to 4 for the int hrefType field; 1 is the
     * browser case named above.
     */
    public static final int HREF_TYPE_DL_DM = 2;
    public static final int HREF_TYPE_DL_DM_GDT = 3;
    public static final int HREF_TYPE_DEEP_LINK = 4;

    /**
     * 提示框接口类型
     */
    @SuppressWarnings("unused")
    public static final String COMFIRM_UNUSED = "0";
    /**
     * These are strings, not ints, to match the String type of the confirm field below.
     */
    public static final String COMFIRM_USEFUL = "1";

    /** 显示位置
     * bb banner形式显示在模板上
     * gdt表示gdt广告显示在模板上 */
    public static final String DISPLAY_RICH = "bb_banner";
    /**
     * Each plain display value has _app and _web forms, and the gdt values come only in _app and
     * _web forms.
     */
    public static final String DISPLAY_RICH_APP = "bb_banner_app";
    public static final String DISPLAY_RICH_WEB = "bb_banner_web";
    public static final String DISPLAY_TABLE = "table";
    public static final String DISPLAY_TABLE_APP = "table_app";
    public static final String DISPLAY_TABLE_WEB = "table_web";
    public static final String DISPLAY_GDT_ROLL_APP = "gdt_roll_app";
    public static final String DISPLAY_GDT_ROLL_WEB = "gdt_roll_web";
    public static final String DISPLAY_GDT_SCREEN_APP = "gdt_screen_app";
    public static final String DISPLAY_GDT_SCREEN_WEB = "gdt_screen_web";

    // 开屏广告
    public static final String TYPE_SPLASH = "splash";

    // 横幅广告
    public static final String TYPE_BANNER = "banner";

    // 对联广告
    public static final String TYPE_RICH = "bb";

    // 视频广告
    public static final String TYPE_VIDEO = "video";

    // 关闭广告方式
    /** 不显示关闭按钮 */
    public static final int CLOSE_NONE = 0;
    /** 关闭按钮在右边 */
    public static final int CLOSE_RIGHT = 1;
    /** 关闭按钮在左边 */
    public static final int CLOSE_LEFT = 2;

    /** 是否开启dlsig签名 */
    @SuppressWarnings({"BooleanVariableAlwaysNegated", "CanBeFinal"})
    public boolean dlSign;
    /** 是否强制显示（忽略缓存的计数，每次返回都需要显示） */
    @SuppressWarnings("CanBeFinal")
    public boolean override;
    /** 批量上报点击链接 */
    public String[] rpClick;
    /** 批量上报曝光链接 */
    public String[] rpShow;
    /** 批量上报自定义链接 */
    public String[] rpCustom;
    /** 批量上报激活链接 */
    public String[] rpActivate;
    /** 批量上报下载开始链接 */
    public String[] rpDLStart;
    /** 批量上报下载完成链接 */
    public String[] rpDLFinish;
    /** 批量上报安装链接 */
    public String[] rpInstall;

    // 最外面的广告数据
    /** 广告类型: bb/banner/splash/video */
    public String type;
    /** 广告素材样式缓存地址 */
    public String dest;
    /** 显示位置 */
    public String display;
    /** 点击地址，在用户点击的时候，能够执行正确的跳转 */
    public String href;
    /** 图标地址 */
    public String icon;
    /** 图片地址数组 */
    public String[] images;
    /** 文案内容 */
    public String desc;
    /** 标题内容 */
    public String title;
    /** 广告来源 */
    public String source;
    @SuppressWarnings("CanBeFinal")
    public String offsetY;
    /** 打开方式 */
    public int hrefType;
    /**
     * browser is kept apart from hrefType, so setting one does not change the other.
     */
    public boolean browser;
    /** 投放素材资源地址，不过需要附加url path上一个附加参数 */
    public String url;
    /** 广告素材的长度比例，该值由屏幕宽度经过该比例尺缩放可以计算出真实宽高 */
    @SuppressWarnings("CanBeFinal")
    public double ratioHeight;
    /** 广告素材的宽度比例，该值由屏幕宽度经过该比例尺缩放可以计算出真实宽高 */
    @SuppressWarnings("CanBeFinal")
    public double ratioWidth;
    /** 素材的实际比例高度数据，该值直接由服务器返回可以直接使用 */
    @SuppressWarnings("CanBeFinal")
    public int height;
    /** 素材的实际比例宽度数据，该值直接由服务器返回可以直接使用 */
    @SuppressWarnings("CanBeFinal")
    public int width;
    /** 广告时长 */
    public int duration;
    public boolean sbFMReplace;
    public boolean sbFMMosaic;
    /**
     * Holds an int in the same form as CLOSE_NONE, CLOSE_RIGHT and CLOSE_LEFT, which are 0, 1 and
     * 2.
     */
    public int close;
    /** 标记是否是门户的广告 */
    public boolean logo;
    public int install;
    public boolean si;
    @SuppressWarnings("unused")
    public boolean vsb;
    /**
     * A String, so it is compared with COMFIRM_UNUSED or COMFIRM_USEFUL by string value rather
     * than by int.
     */
    public String confirm;
    public String dpLink;
}
