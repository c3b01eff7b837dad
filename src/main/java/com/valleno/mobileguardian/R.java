package com.valleno.mobileguardian;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int guardian_icon_background = 0x7f010000;
        public static int guardian_launch_background = 0x7f010001;
    }

    public static final class drawable {
        private drawable() {}
        public static int guardian_brand_logo = 0x7f020000;
        public static int guardian_launch_background = 0x7f020001;
        public static int guardian_launcher_foreground = 0x7f020002;
        public static int guardian_launcher_monochrome = 0x7f020003;
        public static int guardian_logo_badge = 0x7f020004;
        public static int guardian_splash_wordmark = 0x7f020005;
        public static int ic_action_activity = 0x7f020006;
        public static int ic_action_apps = 0x7f020007;
        public static int ic_action_back = 0x7f020008;
        public static int ic_action_bell = 0x7f020009;
        public static int ic_action_call = 0x7f02000a;
        public static int ic_action_cellular = 0x7f02000b;
        public static int ic_action_check = 0x7f02000c;
        public static int ic_action_close = 0x7f02000d;
        public static int ic_action_document = 0x7f02000e;
        public static int ic_action_download = 0x7f02000f;
        public static int ic_action_globe = 0x7f020010;
        public static int ic_action_history = 0x7f020011;
        public static int ic_action_import = 0x7f020012;
        public static int ic_action_message = 0x7f020013;
        public static int ic_action_more = 0x7f020014;
        public static int ic_action_refresh = 0x7f020015;
        public static int ic_action_research = 0x7f020016;
        public static int ic_action_settings = 0x7f020017;
        public static int ic_action_shield = 0x7f020018;
        public static int ic_action_stop = 0x7f020019;
        public static int ic_action_theme = 0x7f02001a;
        public static int ic_action_vpn_start = 0x7f02001b;
        public static int ic_action_vpn_stop = 0x7f02001c;
        public static int ic_action_wifi = 0x7f02001d;
        public static int ic_guardian = 0x7f02001e;
        public static int ic_guardian_tile = 0x7f02001f;
        public static int ic_password_hide = 0x7f020020;
        public static int ic_password_show = 0x7f020021;
        public static int ic_payment_chevron = 0x7f020022;
        public static int ic_payment_lock = 0x7f020023;
        public static int ic_payment_play = 0x7f020024;
        public static int ic_recovery_help = 0x7f020025;
        public static int ic_recovery_home = 0x7f020026;
        public static int ic_recovery_payment = 0x7f020027;
        public static int ic_recovery_uninstall = 0x7f020028;
    }

    public static final class id {
        private id() {}
        public static int guardian_palette = 0x7f030000;
        public static int payment_help_scroll = 0x7f030001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_round = 0x7f040001;
    }

    public static final class string {
        private string() {}
        public static int guardian_research_endpoint = 0x7f050000;
        public static int history_preference = 0x7f050001;
        public static int more_destinations = 0x7f050002;
        public static int operation_progress = 0x7f050003;
        public static int payment_help_detail_subtitle = 0x7f050004;
        public static int payment_help_limits = 0x7f050005;
        public static int payment_help_reminder = 0x7f050006;
        public static int payment_help_subtitle = 0x7f050007;
        public static int payment_help_title = 0x7f050008;
        public static int selected_destination = 0x7f050009;
        public static int vpn_capture_description = 0x7f05000a;
        public static int vpn_capture_permission_hint = 0x7f05000b;
        public static int vpn_capture_title = 0x7f05000c;
        public static int vpn_start = 0x7f05000d;
        public static int vpn_stop = 0x7f05000e;
    }

    public static final class style {
        private style() {}
        public static int GuardianLaunchTheme = 0x7f060000;
        public static int GuardianTheme = 0x7f060001;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f070000;
    }
}
