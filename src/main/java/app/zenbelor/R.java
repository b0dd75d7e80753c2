package app.zenbelor;

public final class R {

    private R() {
    }

    public static final class color {
        public static int icon_black = 0x7f020004;
        public static int ink = 0x7f020005;
        public static int paper = 0x7f020008;
        public static int window_background = 0x7f02000b;
        private color() {
        }
    }

    public static final class drawable {
        public static int ic_check = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_launcher_monochrome = 0x7f040008;
        public static int ic_mark_ink = 0x7f040009;
        public static int ic_mark_mono = 0x7f04000a;
        public static int ic_mark_n = 0x7f04000b;
        public static int ic_stop = 0x7f04000c;
        private drawable() {
        }
    }

    public static final class font {
        public static int outfit = 0x7f050000;
        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_description = 0x7f0a0000;
        public static int app_name = 0x7f0a0004;
        public static int bubble_channel_description = 0x7f0a0005;
        public static int bubble_channel_name = 0x7f0a0006;
        private string() {
        }
    }

    public static final class style {
        public static int Theme_ZenbeLor = 0x7f0b0009;
        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f0d0000;
        private xml() {
        }
    }
}
