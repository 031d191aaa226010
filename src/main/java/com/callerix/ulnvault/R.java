package com.callerix.ulnvault;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int username = 2131624086;
        public static int password = 2131624063;
        public static int phone = 2131624064;
        public static int sms_code = 2131624071;
        public static int confirm_password = 2131623992;
        public static int login = 2131624002;
        public static int register = 2131624067;
        public static int get_sms_code = 2131623996;
        public static int resend_seconds = 2131624068;
        public static int other_login_methods = 2131624062;
        public static int tab_chat = 2131624078;
        public static int tab_omniclaw = 2131624079;
        public static int tab_subscription = 2131624081;
        public static int tab_tokens = 2131624082;
        public static int tab_profile = 2131624080;
    }

    public static final class style {
        private style() {}
        public static int Theme_Ulnvault = 2131689743;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165300;
        public static int ic_launcher_foreground = 2131165301;
        public static int ic_wechat = 2131165302;
        public static int ic_github = 2131165298;
        public static int ic_huawei = 2131165299;
        public static int ulnvault_launcher_foreground = 2131165319;
        public static int eye_open_24dp = 2131165320;
        public static int eye_closed_24dp = 2131165321;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131820545;
    }
}
