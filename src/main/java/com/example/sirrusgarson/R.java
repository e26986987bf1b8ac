package com.example.sirrusgarson;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165347;
        public static int ic_launcher_foreground = 2131165348;
        public static int btn_gri = 2131165309;
        public static int btn_turkuaz = 2131165315;
        public static int btn_mor = 2131165310;
        public static int btn_yesil = 2131165316;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class id {
        private id() {}
        public static int webView = 2131231186;
        public static int statusText = 2131231120;
        public static int ipInput = 2131230927;
        public static int portInput = 2131231050;
        public static int saveBtn = 2131231068;
        public static int resetBtn = 2131231060;
        public static int connectBtn = 2131230830;
        public static int vpnIpInput = 2131231184;
        public static int vpnPortInput = 2131231185;
        public static int vpnConnectBtn = 2131231183;
        public static int kurArkaPlan = 2131230932;
        public static int kurTamam = 2131230935;
        public static int kurAyar = 2131230933;
        public static int kurMarka = 2131230934;
        public static int dlgYerelIp = 2131230866;
        public static int dlgYerel = 2131230865;
        public static int dlgVpnIp = 2131230863;
        public static int dlgVpn = 2131230862;
        public static int dlgYenile = 2131230864;
        public static int dlgDuzenle = 2131230861;
    }

    public static final class layout {
        private layout() {}
        public static int activity_web = 2131427357;
        public static int activity_setup = 2131427356;
        public static int dialog_server = 2131427375;
        public static int dialog_kurulum = 2131427374;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755072;
        public static int google_api_key = 2131755073;
        public static int google_app_id = 2131755074;
        public static int google_crash_reporting_api_key = 2131755075;
        public static int google_storage_bucket = 2131755076;
        public static int project_id = 2131755185;
    }

    public static final class raw {
        private raw() {}
        public static int garson = 2131689473;
    }

    public static final class color {
        private color() {}
        public static int purple_200 = 2131034851;
        public static int purple_500 = 2131034852;
        public static int purple_700 = 2131034853;
        public static int teal_200 = 2131034866;
        public static int teal_700 = 2131034867;
        public static int black = 2131034145;
        public static int white = 2131034870;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
    }

    public static final class style {
        private style() {}
        public static int Theme_SirrusGarson = 2131821169;
    }
}
