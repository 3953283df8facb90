package com.motorola.cxd.d2;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int dot=0x7f020000;
        public static final int pcb=0x7f020001;
        public static final int thumb=0x7f020002;
        public static final int tiles=0x7f020003;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int motorola_author=0x7f040001;
        public static final int wallpaper_droid_desc=0x7f040003;
        public static final int wallpaper_droid_name=0x7f040002;
    }
    public static final class xml {
        public static final int droid2=0x7f030000;
    }
}
