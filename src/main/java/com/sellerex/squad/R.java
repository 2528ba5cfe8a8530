package com.sellerex.squad;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131230850;
        public static int ic_notification = 2131230855;
    }

    public static final class layout {
        private layout() {}
        public static int main = 2131492916;
    }

    public static final class string {
        private string() {}
        public static int app_id = 2131689502;
        public static int app_name = 2131689503;
        public static int backup_api_key = 2131689507;
        public static int facebook_application_id = 2131689550;
        public static int googleplay_clientid = 2131689554;
    }
}
