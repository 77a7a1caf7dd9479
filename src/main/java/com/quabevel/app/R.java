package com.quabevel.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int app_background = 0x7f020002;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bir_ayet_icon = 0x7f040000;
        public static int notification_icon = 0x7f04000e;
    }

    public static final class string {
        private string() {
        }

        public static int asset_statements = 0x7f080001;
        public static int launch_url = 0x7f080009;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f0b0000;
        public static int video_paths = 0x7f0b0001;
    }
}
