package com.syviria.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034180;
        public static int splash_background = 2131034211;

        private color() {}
    }

    public static final class drawable {
        public static int brand_splash_mark = 2131165263;
        public static int ic_launcher_foreground = 2131165301;
        public static int ic_launcher_monochrome = 2131165302;
        public static int launch_background = 2131165303;
        public static int save4k_launcher = 2131165394;
        public static int splash_icon = 2131165395;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689512;
        public static int com_google_firebase_crashlytics_version_control_info = 2131689513;
        public static int gcm_defaultSenderId = 2131689565;
        public static int google_api_key = 2131689566;
        public static int google_app_id = 2131689567;
        public static int google_crash_reporting_api_key = 2131689568;
        public static int google_storage_bucket = 2131689569;
        public static int project_id = 2131689579;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131755172;
        public static int NormalTheme = 2131755173;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
        public static int shortcuts = 2131886085;

        private xml() {}
    }
}
