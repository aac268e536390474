package com.valsanex.mandub;

public final class R {
    private R() {
    }

    public static final class id {
        public static int webView = 2131231167;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int gcm_defaultSenderId = 2131689536;
        public static int google_api_key = 2131689537;
        public static int google_app_id = 2131689538;
        public static int google_crash_reporting_api_key = 2131689539;
        public static int google_storage_bucket = 2131689540;
        public static int project_id = 2131689649;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PostexManDub = 2131755633;

        private style() {
        }
    }
}
