package org.wellalix.adscreens;

public final class R {
    private R() {}

    public static final class color {
        public static int screena_ink = 0x7f010000;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;
        public static int ic_launcher_monochrome = 0x7f020002;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;

        private mipmap() {}
    }

    public static final class raw {
        public static int isrgrootx1 = 0x7f040000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f050000;
        public static int default_server = 0x7f050001;
        public static int shot_service_desc = 0x7f050002;

        private string() {}
    }

    public static final class style {
        public static int Screena = 0x7f060000;
        public static int ScreenaDialog = 0x7f060001;

        private style() {}
    }

    public static final class xml {
        public static int shot_service = 0x7f070000;

        private xml() {}
    }
}
