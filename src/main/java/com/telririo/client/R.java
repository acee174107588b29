package com.telririo.client;

/**
 * Resource ID constants used at runtime.
 */
public final class R {

    private R() {}

    public static final class layout {
        public static int editor = 0x7f030000;
        public static int multiline_editor = 0x7f030001;

        private layout() {}
    }

    public static final class id {
        public static int input = 0x7f020000;

        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f050000;
        public static int releases_base_url = 0x7f050002;
        public static int client_zip = 0x7f050001;

        private string() {}
    }

    public static final class style {
        public static int OTCv8Theme = 0x7f060000;

        private style() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f010000;
        public static int activity_vertical_margin = 0x7f010001;
        public static int content_padding_normal = 0x7f010002;

        private dimen() {}
    }

    /**
     * Launcher icon resource ids.
     */
    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_background = 0x7f040001;
        public static int ic_launcher_foreground = 0x7f040002;
        public static int ic_launcher_monochrome = 0x7f040003;

        private mipmap() {}
    }
}
