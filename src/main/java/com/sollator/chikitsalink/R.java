package com.sollator.chikitsalink;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099737;
        public static int notification_accent = 2131099750;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_chikitsalink_c_dark = 2131230857;
        public static int ic_launcher_background = 2131230858;
        public static int ic_stat_notification = 2131230863;
        public static int splash = 2131230878;
    }

    public static final class font {
        private font() {}

        public static int noto_sans_bengali_bold = 2131296256;
        public static int noto_sans_bengali_regular = 2131296257;
        public static int noto_sans_bengali_semibold = 2131296258;
        public static int plus_jakarta_sans_bold = 2131296259;
        public static int plus_jakarta_sans_medium = 2131296260;
        public static int plus_jakarta_sans_semibold = 2131296261;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755038;
        public static int custom_url_scheme = 2131755089;
        public static int default_web_client_id = 2131755091;
        public static int gcm_defaultSenderId = 2131755103;
        public static int google_api_key = 2131755107;
        public static int google_app_id = 2131755108;
        public static int google_crash_reporting_api_key = 2131755109;
        public static int google_storage_bucket = 2131755110;
        public static int package_name = 2131755115;
        public static int project_id = 2131755116;
        public static int title_activity_main = 2131755119;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820549;
        public static int AppTheme_NoActionBar = 2131820550;
        public static int AppTheme_NoActionBarLaunch = 2131820551;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131951617;
        public static int file_paths = 2131951618;
    }
}
