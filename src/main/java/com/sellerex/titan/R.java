package com.sellerex.titan;

public final class R {
    private R() {}
    public static final class anim {
        private anim() {}
        public static int keyboard_dialog_fadein = 2130771997;
        public static int keyboard_dialog_fadeout = 2130771998;
    }
    public static final class drawable {
        private drawable() {}
        public static int edit_text_style = 2131230841;
        public static int info_box_bg = 2131230858;
    }
    public static final class id {
        private id() {}
        public static int InfoBox = 2131296261;
        public static int infoBoxButton = 2131296419;
        public static int infoBoxText = 2131296420;
        public static int stage = 2131296584;
    }
    public static final class layout {
        private layout() {}
        public static int sc_info_box = 2131492973;
    }
    public static final class string {
        private string() {}
        public static int UnsatisfiedLinkErrorReinstallPrompt = 2131689472;
        public static int UnsatisfiedLinkErrorReinstallPromptKunlun = 2131689473;
        public static int cadpa_text = 2131689509;
        public static int default_notification_channel_id = 2131689544;
        public static int facebook_application_id = 2131689550;
        public static int helpshift_apiKey = 2131689555;
        public static int helpshift_appId = 2131689556;
        public static int helpshift_domain = 2131689557;
        public static int override_in_project = 2131689655;
    }
    public static final class style {
        private style() {}
        public static int KeyboardDialog = 2131755236;
        public static int KeyboardDialogAnimation = 2131755237;
        public static int invisibleText = 2131755722;
        public static int largeEdittextText = 2131755723;
    }
    public static final class xml {
        private xml() {}
        public static int screenshots_paths = 2131886085;
    }
}
