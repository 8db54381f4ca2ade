package com.aigestudio.omniknight;

public final class R {
    public static final class drawable {
        public static final int bg_ad_btn = 0x7f020053;
        public static final int bg_ad_text = 0x7f020054;
        public static final int ic_close = 0x7f020055;
        public static final int ic_notify = 0x7f020056;
    }

    public static final class id {
        public static final int insert_tt_close_iv = 0x7f0c0058;
        public static final int insert_tt_image_iv = 0x7f0c0057;
        public static final int insert_tt_root_rl = 0x7f0c0056;
    }

    public static final class layout {
        public static final int ac_insert_tt = 0x7f04001b;
    }

    public static final class style {
        public static final int DiaBase = 0x7f0900cf;

    }
}
