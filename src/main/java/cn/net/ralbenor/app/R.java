package cn.net.ralbenor.app;

public final class R {

    public static final class anim {
        public static int widget_wellness_scroll_in = 0x7f010038;
        public static int widget_wellness_scroll_out = 0x7f010039;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f05031d;
        public static int purple_500 = 0x7f05031e;
        public static int purple_700 = 0x7f05031f;
        public static int teal_200 = 0x7f05032c;
        public static int teal_700 = 0x7f05032d;
        public static int white = 0x7f050332;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_sport_btn_green = 0x7f07007c;
        public static int bg_sport_btn_orange = 0x7f07007d;
        public static int bg_sport_btn_reset = 0x7f07007e;
        public static int bg_sport_capsule_grey = 0x7f07007f;
        public static int bg_sport_card_white = 0x7f070080;
        public static int bg_sport_floating_pill = 0x7f070081;
        public static int bg_sport_map_badge = 0x7f070082;
        public static int bg_sport_map_container = 0x7f070083;
        public static int bg_sport_metrics_header = 0x7f070084;
        public static int bg_widget_cat_tag = 0x7f070085;
        public static int bg_widget_clock_calendar = 0x7f070086;
        public static int bg_widget_cream_card = 0x7f070087;
        public static int bg_widget_date_box = 0x7f070088;
        public static int bg_widget_seal_red = 0x7f070089;
        public static int bg_widget_search_bar = 0x7f07008a;
        public static int bg_widget_search_btn = 0x7f07008b;
        public static int bg_widget_thumb_placeholder = 0x7f07008c;
        public static int bg_widget_weather_box = 0x7f07008d;
        public static int cat_header_fuzhou_453 = 0x7f070096;
        public static int cat_header_fuzhou_453_night = 0x7f070097;
        public static int cat_header_fuzhou_ink = 0x7f070098;
        public static int ic_launcher_background = 0x7f0700c5;
        public static int ic_launcher_foreground = 0x7f0700c6;
        public static int ic_mindu_pagoda_blue = 0x7f0700ca;
        public static int ic_shortcut_contribute = 0x7f0700d0;
        public static int ic_shortcut_search = 0x7f0700d1;
        public static int ic_shortcut_widgets = 0x7f0700d2;
        public static int ic_sport_altitude = 0x7f0700d3;
        public static int ic_sport_altitude_tri = 0x7f0700d4;
        public static int ic_sport_cur_dot = 0x7f0700d5;
        public static int ic_sport_flame = 0x7f0700d6;
        public static int ic_sport_gear = 0x7f0700d7;
        public static int ic_sport_pause = 0x7f0700d8;
        public static int ic_sport_play = 0x7f0700d9;
        public static int ic_sport_reset = 0x7f0700da;
        public static int ic_sport_runner = 0x7f0700db;
        public static int ic_sport_shoe = 0x7f0700dc;
        public static int ic_sport_target_pin = 0x7f0700dd;
        public static int ic_widget_refresh = 0x7f0700de;
        public static int ic_widget_refresh_btn = 0x7f0700df;
        public static int ic_widget_speaker = 0x7f0700e0;
        public static int ic_widget_speaker_btn = 0x7f0700e1;
        public static int me_blossom_card_overlay = 0x7f0700f7;
        public static int me_roof_art = 0x7f0700f8;
        public static int me_roof_blossom_bg = 0x7f0700f9;
        public static int mindu_header_logo = 0x7f0700fa;
        public static int mindu_header_logo_night = 0x7f0700fb;
        public static int mindu_icon = 0x7f0700fc;
        public static int mindu_logo = 0x7f0700fd;
        public static int mindu_logo_text = 0x7f0700fe;
        public static int mindu_mountain_icon = 0x7f0700ff;
        public static int nongjia_header_ink = 0x7f070126;
        public static int nongjia_nov07_header = 0x7f070127;
        public static int nongjia_nov07_plum_fg = 0x7f070128;
        public static int nov06 = 0x7f070136;
        public static int solar_term_lidong_motto = 0x7f070137;
        public static int solar_term_lidong_ornament = 0x7f070138;
        public static int solar_term_motto = 0x7f070139;
        public static int solar_term_ornament = 0x7f07013a;
        public static int solar_term_plum_nov9 = 0x7f07013b;
        public static int splash_daxue_nov08 = 0x7f07013c;
        public static int splash_xiaoxue_nov06 = 0x7f07013d;
        public static int sport_clock_dial_hub = 0x7f07013e;
        public static int sport_clock_hand_hour = 0x7f07013f;
        public static int sport_clock_hand_minute = 0x7f070140;
        public static int sport_clock_hand_second = 0x7f070141;
        public static int sport_firework_01 = 0x7f070142;
        public static int sport_firework_02 = 0x7f070143;
        public static int sport_firework_03 = 0x7f070144;
        public static int sport_firework_04 = 0x7f070145;
        public static int sport_firework_05 = 0x7f070146;
        public static int sport_firework_06 = 0x7f070147;
        public static int sport_firework_07 = 0x7f070148;
        public static int sport_firework_08 = 0x7f070149;
        public static int sport_firework_09 = 0x7f07014a;
        public static int sport_firework_10 = 0x7f07014b;
        public static int start = 0x7f07014c;
        public static int start1 = 0x7f07014d;
        public static int widget_branch_lidong = 0x7f070151;
        public static int widget_branch_persimmon = 0x7f070152;
        public static int widget_clock_dial_x6 = 0x7f070153;
        public static int widget_clock_hand_hour = 0x7f070154;
        public static int widget_clock_hand_minute = 0x7f070155;
        public static int widget_clock_hand_second = 0x7f070156;
        public static int widget_family_warmth = 0x7f070157;
        public static int widget_preview_article = 0x7f070158;
        public static int widget_preview_clock_calendar = 0x7f070159;
        public static int widget_preview_season = 0x7f07015a;
        public static int widget_preview_sport = 0x7f07015b;

        private drawable() {
        }
    }

    public static final class font {
        public static int mindu_kaiti = 0x7f080000;
        public static int mindu_xiaozhuan = 0x7f080001;

        private font() {
        }
    }

    public static final class id {
        public static int sport_action_row = 0x7f0901e0;
        public static int sport_btn_primary = 0x7f0901e1;
        public static int sport_btn_reset = 0x7f0901e2;
        public static int sport_dial_analog_hands = 0x7f0901e3;
        public static int sport_dial_bg_img = 0x7f0901e4;
        public static int sport_dial_fireworks_flipper = 0x7f0901e5;
        public static int sport_dial_hit_gear = 0x7f0901e6;
        public static int sport_dial_hit_main = 0x7f0901e7;
        public static int sport_dial_hit_main_top = 0x7f0901e8;
        public static int sport_dial_hit_profile = 0x7f0901e9;
        public static int sport_dial_live_root = 0x7f0901ea;
        public static int sport_floating_pill_box = 0x7f0901eb;
        public static int sport_hit_cur_map = 0x7f0901ec;
        public static int sport_hit_target_map = 0x7f0901ed;
        public static int sport_icon_primary = 0x7f0901ee;
        public static int sport_icon_reset = 0x7f0901ef;
        public static int sport_left_col = 0x7f0901f0;
        public static int sport_left_dial_box = 0x7f0901f1;
        public static int sport_map_img = 0x7f0901f2;
        public static int sport_right_panel_col = 0x7f0901f3;
        public static int sport_top_metrics_row = 0x7f0901f4;
        public static int sport_txt_altitude = 0x7f0901f5;
        public static int sport_txt_floating_pill = 0x7f0901f6;
        public static int sport_txt_primary = 0x7f0901f7;
        public static int sport_txt_reset = 0x7f0901f8;
        public static int sport_txt_speed = 0x7f0901f9;
        public static int sport_widget_root = 0x7f0901fa;
        public static int widget_article_actions = 0x7f090249;
        public static int widget_article_bottom_bar = 0x7f09024a;
        public static int widget_article_btn_refresh = 0x7f09024b;
        public static int widget_article_btn_speak = 0x7f09024c;
        public static int widget_article_card = 0x7f09024d;
        public static int widget_article_category = 0x7f09024e;
        public static int widget_article_excerpt = 0x7f09024f;
        public static int widget_article_search_bar = 0x7f090250;
        public static int widget_article_search_btn = 0x7f090251;
        public static int widget_article_search_clear = 0x7f090252;
        public static int widget_article_search_hint = 0x7f090253;
        public static int widget_article_site_logo = 0x7f090254;
        public static int widget_article_thumb = 0x7f090255;
        public static int widget_article_thumb_box = 0x7f090256;
        public static int widget_article_title = 0x7f090257;
        public static int widget_clock_analog = 0x7f090258;
        public static int widget_clock_bilingual_weekday = 0x7f090259;
        public static int widget_clock_brand_logo = 0x7f09025a;
        public static int widget_clock_cal_root = 0x7f09025b;
        public static int widget_clock_calendar_img = 0x7f09025c;
        public static int widget_clock_gregorian_date = 0x7f09025d;
        public static int widget_clock_hit_calendar = 0x7f09025e;
        public static int widget_clock_hit_footer = 0x7f09025f;
        public static int widget_clock_left_col = 0x7f090260;
        public static int widget_clock_lunar_ganzhi = 0x7f090261;
        public static int widget_clock_right_col = 0x7f090262;
        public static int widget_season_bottom_row = 0x7f090263;
        public static int widget_season_branch_img = 0x7f090264;
        public static int widget_season_clock = 0x7f090265;
        public static int widget_season_cond = 0x7f090266;
        public static int widget_season_date_box = 0x7f090267;
        public static int widget_season_family_img = 0x7f090268;
        public static int widget_season_flipper = 0x7f090269;
        public static int widget_season_gregorian = 0x7f09026a;
        public static int widget_season_header_box = 0x7f09026b;
        public static int widget_season_hero_row = 0x7f09026c;
        public static int widget_season_line_1 = 0x7f09026d;
        public static int widget_season_line_2 = 0x7f09026e;
        public static int widget_season_line_3 = 0x7f09026f;
        public static int widget_season_line_4 = 0x7f090270;
        public static int widget_season_lunar = 0x7f090271;
        public static int widget_season_root = 0x7f090272;
        public static int widget_season_seal = 0x7f090273;
        public static int widget_season_summary_box = 0x7f090274;
        public static int widget_season_temp = 0x7f090275;
        public static int widget_season_term_name = 0x7f090276;
        public static int widget_season_title_main = 0x7f090277;
        public static int widget_season_weather_box = 0x7f090278;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_mindu_article = 0x7f0c04f4;
        public static int widget_mindu_clock_calendar = 0x7f0c04f5;
        public static int widget_mindu_season = 0x7f0c04f6;
        public static int widget_mindu_season_scroll_item = 0x7f0c04f7;
        public static int widget_mindu_sport = 0x7f0c04f8;
        public static int widget_mindu_sport_celebrate = 0x7f0c04f9;
        public static int widget_mindu_sport_initial = 0x7f0c04fa;
        public static int widget_sport_dial_live = 0x7f0c04fb;
        public static int widget_sport_dial_live_celebrate = 0x7f0c04fc;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int shortcut_add_widgets_long = 0x7f1100ed;
        public static int shortcut_add_widgets_short = 0x7f1100ee;
        public static int shortcut_contribute_long = 0x7f1100ef;
        public static int shortcut_contribute_short = 0x7f1100f0;
        public static int shortcut_search_long = 0x7f1100f1;
        public static int shortcut_search_short = 0x7f1100f2;
        public static int widget_article_desc = 0x7f1100fb;
        public static int widget_article_name = 0x7f1100fc;
        public static int widget_clock_calendar_desc = 0x7f1100fd;
        public static int widget_clock_calendar_name = 0x7f1100fe;
        public static int widget_season_desc = 0x7f1100ff;
        public static int widget_season_name = 0x7f110100;
        public static int widget_sport_desc = 0x7f110101;
        public static int widget_sport_name = 0x7f110102;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Mindu_SportDialog = 0x7f120294;
        public static int Theme_Mindu_TransparentPermission = 0x7f120295;
        public static int Theme_MyApplication = 0x7f120296;
        public static int Theme_MyApplication_WidgetOverlay = 0x7f120297;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;
        public static int network_security_config = 0x7f140003;
        public static int shortcuts = 0x7f140004;
        public static int widget_mindu_article_info = 0x7f140005;
        public static int widget_mindu_clock_calendar_info = 0x7f140006;
        public static int widget_mindu_season_info = 0x7f140007;
        public static int widget_mindu_sport_info = 0x7f140008;

        private xml() {
        }
    }

    private R() {
    }
}
