package com.belnoria.app;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034179;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_stat_notify = 2131165306;
        public static int splash = 2131165322;
        public static int widget_bg = 2131165326;
        public static int widget_body_bg = 2131165327;
        public static int widget_divider = 2131165328;
        public static int widget_dots = 2131165329;
        public static int widget_gold_rule = 2131165330;
        public static int widget_head_bg = 2131165331;
        public static int widget_ic_book = 2131165332;
        public static int widget_ic_mosque = 2131165333;
        public static int widget_ic_sun = 2131165334;
        public static int widget_mark = 2131165335;
        public static int widget_vrule = 2131165336;

        private drawable() {}
    }

    public static final class font {
        public static int plex_arabic_bold = 2131230720;
        public static int plex_arabic_medium = 2131230721;

        private font() {}
    }

    public static final class id {
        public static int widget_ayah = 2131296459;
        public static int widget_ayah_ref = 2131296460;
        public static int widget_ayah_surah = 2131296461;
        public static int widget_body = 2131296462;
        public static int widget_date_block = 2131296463;
        public static int widget_gregorian = 2131296464;
        public static int widget_head = 2131296465;
        public static int widget_hijri = 2131296466;
        public static int widget_p1 = 2131296467;
        public static int widget_p1_name = 2131296468;
        public static int widget_p1_time = 2131296469;
        public static int widget_p2 = 2131296470;
        public static int widget_p2_name = 2131296471;
        public static int widget_p2_time = 2131296472;
        public static int widget_p3 = 2131296473;
        public static int widget_p3_name = 2131296474;
        public static int widget_p3_time = 2131296475;
        public static int widget_p4 = 2131296476;
        public static int widget_p4_name = 2131296477;
        public static int widget_p4_time = 2131296478;
        public static int widget_prayer_block = 2131296479;
        public static int widget_root = 2131296480;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int widget_today = 2131492909;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {}
    }

    public static final class raw {
        public static int keep = 2131623936;

        private raw() {}
    }

    public static final class string {
        public static int adhan_brand = 2131689499;
        public static int adhan_channel = 2131689500;
        public static int adhan_now = 2131689501;
        public static int adhan_source = 2131689502;
        public static int adhan_stop = 2131689503;
        public static int adhan_text = 2131689504;
        public static int adhan_title = 2131689505;
        public static int adhan_volume_hint = 2131689506;
        public static int adhkar_artist = 2131689507;
        public static int app_name = 2131689511;
        public static int custom_url_scheme = 2131689537;
        public static int dhikr_channel = 2131689538;
        public static int google_web_client_id = 2131689539;
        public static int lock_line_channel = 2131689540;
        public static int package_name = 2131689542;
        public static int playback_channel = 2131689543;
        public static int playback_close = 2131689544;
        public static int playback_next = 2131689545;
        public static int playback_pause = 2131689546;
        public static int playback_play = 2131689547;
        public static int playback_previous = 2131689548;
        public static int title_activity_main = 2131689551;
        public static int widget_ayah = 2131689552;
        public static int widget_daily = 2131689553;
        public static int widget_description = 2131689554;
        public static int widget_next_prayer = 2131689555;
        public static int widget_open_app = 2131689556;
        public static int widget_tagline = 2131689557;
        public static int widget_times = 2131689558;
        public static int widget_wird_sub = 2131689559;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;
        public static int widget_today_info = 2131886083;

        private xml() {}
    }
}
