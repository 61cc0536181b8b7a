package com.brilevan.clockwallpaperlib;

public final class R {
    public static final class attr {
        public static final int icon = 0x7f010000;
    }
    public static final class drawable {
        public static final int bears = 0x7f020000;
        public static final int clock_preview_stamp = 0x7f020001;
        public static final int facebook_icon = 0x7f020002;
        public static final int flowerparade_icon = 0x7f020003;
        public static final int fon = 0x7f020004;
        public static final int garland_b = 0x7f020005;
        public static final int garland_r = 0x7f020006;
        public static final int garland_y = 0x7f020007;
        public static final int google_plus_icon = 0x7f020008;
        public static final int icon = 0x7f020009;
        public static final int icon_thumb = 0x7f02000a;
        public static final int jungle_icon = 0x7f02000b;
        public static final int lights1 = 0x7f02000c;
        public static final int lights2 = 0x7f02000d;
        public static final int lights3 = 0x7f02000e;
        public static final int mysticclock_icon = 0x7f02000f;
        public static final int nice_background = 0x7f020010;
        public static final int rockclock_icon = 0x7f020011;
        public static final int santa = 0x7f020012;
        public static final int sneg_1 = 0x7f020013;
        public static final int sneg_2 = 0x7f020014;
    }
    public static final class id {
        public static final int icon = 0x7f070002;
        public static final int next_button = 0x7f070007;
        public static final int prev_button = 0x7f070005;
        public static final int select_button = 0x7f070006;
        public static final int text_hint = 0x7f070001;
        public static final int glview = 0x7f070000;
        public static final int render_view = 0x7f070004;
        public static final int select_clock_layout = 0x7f070003;
    }
    public static final class layout {
        public static final int clock_main = 0x7f030000;
        public static final int info = 0x7f030001;
        public static final int preference_icon = 0x7f030002;
        public static final int select_clock = 0x7f030003;
    }
    public static final class raw {
        public static final int default_rec_apps = 0x7f050000;
        public static final int sv_rec_apps = 0x7f050001;
    }
    public static final class string {
        public static final int about_pref_title = 0x7f060013;
        public static final int about_title = 0x7f060008;
        public static final int app_name = 0x7f060000;
        public static final int buy_button = 0x7f06001c;
        public static final int description = 0x7f060002;
        public static final int facebook_item_summary = 0x7f060015;
        public static final int facebook_item_title = 0x7f060014;
        public static final int google_analytics_id = 0x7f060007;
        public static final int googleplus_item_summary = 0x7f060017;
        public static final int googleplus_item_title = 0x7f060016;
        public static final int info_text_full = 0x7f060004;
        public static final int info_text_short = 0x7f060005;
        public static final int info_title = 0x7f060003;
        public static final int next_button = 0x7f060019;
        public static final int open_wallpaper_list_title = 0x7f060009;
        public static final int open_wallpaper_list_toast = 0x7f060006;
        public static final int preferences_title = 0x7f06000a;
        public static final int prev_button = 0x7f06001a;
        public static final int purchasing_button = 0x7f06001d;
        public static final int recommended_category_pref_title = 0x7f06000c;
        public static final int select_button = 0x7f06001b;
        public static final int select_clock_activity_title = 0x7f060018;
        public static final int select_clock_theme_pref_summary = 0x7f060010;
        public static final int select_clock_theme_pref_title = 0x7f06000f;
        public static final int select_theme_pref_summary = 0x7f06000e;
        public static final int select_theme_pref_title = 0x7f06000d;
        public static final int service_name = 0x7f060001;
        public static final int show_clock_pref_summary = 0x7f060012;
        public static final int show_clock_pref_title = 0x7f060011;
        public static final int theme_category_pref_title = 0x7f06000b;
    }
    public static final class styleable {
        /**
         * Custom attribtues to use with the preference.
         */
        public static final int[] IconPreferenceScreen = {
            0x7f010000
        };
        /**
         * <p>This symbol is the offset where the {@link com.brilevan.clockwallpaperlib.R.attr#icon}
         * attribute's value can be found in the {@link #IconPreferenceScreen} array.
         * 
         * 
         * @attr name com.brilevan.clockwallpaperlib:icon
         */
        public static final int IconPreferenceScreen_icon = 0;
    };
    public static final class xml {
        public static final int scene = 0x7f040000;
        public static final int wallpaper = 0x7f040001;
    }
}
