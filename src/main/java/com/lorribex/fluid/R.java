package com.lorribex.fluid;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131099684;
        public static int purple_200 = 2131100437;
        public static int purple_500 = 2131100438;
        public static int purple_700 = 2131100439;
        public static int teal_200 = 2131100456;
        public static int teal_700 = 2131100457;
        public static int white = 2131100462;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131230904;
        public static int ic_launcher_foreground = 2131230905;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131886110;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Spark = 2131952295;
    }
}
