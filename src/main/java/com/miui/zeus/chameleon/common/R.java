package com.miui.zeus.chameleon.common;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7F03000F;
    }
    public static final class color {
        public static final int default_img = 0x7F010001;
    }
    public static final class string {
        public static final int app_name =      0x7F04000F;
    }
}
