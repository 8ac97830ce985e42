package in.ixrevia.tradezest;

public final class R {
    private R() {}

    public static final class drawable {
        public static int brand_logo = 0x7f040001;
        public static int splash_background = 0x7f040015;
        public static int splash_lockup = 0x7f040016;
        public static int splash_logo = 0x7f040017;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class style {
        public static int Theme_TradeZest = 0x7f0a000a;
        public static int Theme_TradeZest_Splash = 0x7f0a000b;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;
        public static int network_security_config = 0x7f0c0003;

        private xml() {}
    }

    public static final class color {
        public static int tz_accent = 0x7f020007;
        public static int tz_bg = 0x7f020008;
        public static int tz_text = 0x7f02000c;
        public static int tz_muted = 0x7f02000a;
        public static int tz_surface = 0x7f02000b;
        public static int tz_error = 0x7f020009;
        public static int ic_launcher_background = 0x7f020004;

        private color() {}
    }
}
