package com.elberen.airship;

public final class R {
    public static final class string {
        public static final int airship_development_app_key;
        public static final int airship_development_app_secret;
        public static final int airship_production_app_key;
        public static final int airship_production_app_secret;
        public static final int app_name = 0x7f11004f;
        public static final int notification_channel_id;

        // abc (AndroidX AppCompat) resources
        public static final int abc_action_bar_home_description = 0x7f110001;
        public static final int abc_action_bar_up_description = 0x7f110002;
        public static final int abc_action_menu_overflow_description = 0x7f110003;
        public static final int abc_action_mode_done = 0x7f110004;
        public static final int abc_activity_chooser_view_see_all = 0x7f110005;
        public static final int abc_activitychooserview_choose_application = 0x7f110006;
        public static final int abc_capital_off = 0x7f110007;
        public static final int abc_capital_on = 0x7f110008;
        public static final int abc_font_family_body_1_material = 0x7f110009;
        public static final int abc_font_family_body_2_material = 0x7f11000a;
        public static final int abc_font_family_button_material = 0x7f11000b;
        public static final int abc_font_family_caption_material = 0x7f11000c;
        public static final int abc_font_family_display_1_material = 0x7f11000d;
        public static final int abc_font_family_display_2_material = 0x7f11000e;
        public static final int abc_font_family_display_3_material = 0x7f11000f;
        public static final int abc_font_family_display_4_material = 0x7f110010;
        public static final int abc_font_family_headline_material = 0x7f110011;
        public static final int abc_font_family_menu_material = 0x7f110012;
        public static final int abc_font_family_subhead_material = 0x7f110013;
        public static final int abc_font_family_title_material = 0x7f110014;
        public static final int abc_menu_alt_shortcut_label = 0x7f110015;
        public static final int abc_menu_ctrl_shortcut_label = 0x7f110016;
        public static final int abc_menu_delete_shortcut_label = 0x7f110017;
        public static final int abc_menu_enter_shortcut_label = 0x7f110018;
        public static final int abc_menu_function_shortcut_label = 0x7f110019;
        public static final int abc_menu_meta_shortcut_label = 0x7f11001a;
        public static final int abc_menu_shift_shortcut_label = 0x7f11001b;
        public static final int abc_menu_space_shortcut_label = 0x7f11001c;
        public static final int abc_menu_sym_shortcut_label = 0x7f11001d;
        public static final int abc_prepend_shortcut_label = 0x7f11001e;
        public static final int abc_search_hint = 0x7f11001f;
        public static final int abc_searchview_description_clear = 0x7f110020;
        public static final int abc_searchview_description_query = 0x7f110021;
        public static final int abc_searchview_description_search = 0x7f110022;
        public static final int abc_searchview_description_submit = 0x7f110023;
        public static final int abc_searchview_description_voice = 0x7f110024;
        public static final int abc_shareactionprovider_share_with = 0x7f110025;
        public static final int abc_shareactionprovider_share_with_application = 0x7f110026;
        public static final int abc_toolbar_collapse_description = 0x7f110027;
        public static final int search_menu_title = 0x7f1101c5;

        // common (Google Play services) resources
        public static final int common_google_play_services_enable_button = 0x7f110077;
        public static final int common_google_play_services_enable_text = 0x7f110078;
        public static final int common_google_play_services_enable_title = 0x7f110079;
        public static final int common_google_play_services_install_button = 0x7f11007a;
        public static final int common_google_play_services_install_text = 0x7f11007b;
        public static final int common_google_play_services_install_title = 0x7f11007c;
        public static final int common_google_play_services_notification_channel_name = 0x7f11007d;
        public static final int common_google_play_services_notification_ticker = 0x7f11007e;
        public static final int common_google_play_services_unknown_issue = 0x7f11007f;
        public static final int common_google_play_services_unsupported_text = 0x7f110080;
        public static final int common_google_play_services_update_button = 0x7f110081;
        public static final int common_google_play_services_update_text = 0x7f110082;
        public static final int common_google_play_services_update_title = 0x7f110083;
        public static final int common_google_play_services_updating_text = 0x7f110084;
        public static final int common_google_play_services_wear_update_text = 0x7f110085;
        public static final int common_open_on_phone = 0x7f110086;
        public static final int common_signin_button_text = 0x7f110087;
        public static final int common_signin_button_text_long = 0x7f110088;

        // continuation
        public static final int continuation_text = 0x7f11008d;

        // share
        public static final int share_body = 0x7f1101e1;
        public static final int share_email_body = 0x7f1101e4;
        public static final int share_email_subject = 0x7f1101e5;
        public static final int share_non_email_body = 0x7f1101e6;
        public static final int share_text_subject = 0x7f1101e8;

        // status_bar_notification
        public static final int status_bar_notification_info_overflow = 0x7f1101f6;

        // ua_* Airship UrbanAirship resources
        public static final int ua_cancel = 0x7f110221;
        public static final int ua_channel_copy_toast = 0x7f110222;
        public static final int ua_channel_id = 0x7f110223;
        public static final int ua_channel_notification_ticker = 0x7f110224;
        public static final int ua_connection_error = 0x7f110225;
        public static final int ua_content_error = 0x7f110226;
        public static final int ua_default_channel_description = 0x7f110227;
        public static final int ua_default_channel_name = 0x7f110228;
        public static final int ua_delete = 0x7f110229;
        public static final int ua_emoji_happy = 0x7f11022a;
        public static final int ua_emoji_sad = 0x7f11022b;
        public static final int ua_emoji_thumbs_down = 0x7f11022c;
        public static final int ua_emoji_thumbs_up = 0x7f11022d;
        public static final int ua_empty_message_list = 0x7f11022e;
        public static final int ua_low_priority_channel_description = 0x7f11022f;
        public static final int ua_low_priority_channel_id = 0x7f110230;
        public static final int ua_low_priority_channel_name = 0x7f110231;
        public static final int ua_mark_read = 0x7f110232;
        public static final int ua_mc_failed_to_load = 0x7f110233;
        public static final int ua_mc_no_longer_available = 0x7f110234;
        public static final int ua_message_center_title = 0x7f110235;
        public static final int ua_message_not_selected = 0x7f110236;
        public static final int ua_min_priority_channel_description = 0x7f110237;
        public static final int ua_min_priority_channel_id = 0x7f110238;
        public static final int ua_min_priority_channel_name = 0x7f110239;
        public static final int ua_news_channel_description = 0x7f11023a;
        public static final int ua_news_channel_id = 0x7f11023b;
        public static final int ua_news_channel_name = 0x7f11023c;
        public static final int ua_notification_button_accept = 0x7f11023d;
        public static final int ua_notification_button_add = 0x7f11023e;
        public static final int ua_notification_button_add_to_calendar = 0x7f11023f;
        public static final int ua_notification_button_book_now = 0x7f110240;
        public static final int ua_notification_button_buy_now = 0x7f110241;
        public static final int ua_notification_button_copy = 0x7f110242;
        public static final int ua_notification_button_decline = 0x7f110243;
        public static final int ua_notification_button_dislike = 0x7f110244;
        public static final int ua_notification_button_download = 0x7f110245;
        public static final int ua_notification_button_follow = 0x7f110246;
        public static final int ua_notification_button_less_like = 0x7f110247;
        public static final int ua_notification_button_like = 0x7f110248;
        public static final int ua_notification_button_more_like = 0x7f110249;
        public static final int ua_notification_button_no = 0x7f11024a;
        public static final int ua_notification_button_opt_in = 0x7f11024b;
        public static final int ua_notification_button_opt_out = 0x7f11024c;
        public static final int ua_notification_button_rate_now = 0x7f11024d;
        public static final int ua_notification_button_remind = 0x7f11024e;
        public static final int ua_notification_button_save = 0x7f11024f;
        public static final int ua_notification_button_search = 0x7f110250;
        public static final int ua_notification_button_send_info = 0x7f110251;
        public static final int ua_notification_button_share = 0x7f110252;
        public static final int ua_notification_button_shop_now = 0x7f110253;
        public static final int ua_notification_button_tell_me_more = 0x7f110254;
        public static final int ua_notification_button_unfollow = 0x7f110255;
        public static final int ua_notification_button_yes = 0x7f110256;
        public static final int ua_ok = 0x7f110257;
        public static final int ua_open = 0x7f110258;
        public static final int ua_rate_app_action_default_body = 0x7f110259;
        public static final int ua_rate_app_action_default_rate_negative_button = 0x7f11025a;
        public static final int ua_rate_app_action_default_rate_positive_button = 0x7f11025b;
        public static final int ua_rate_app_action_default_title = 0x7f11025c;
        public static final int ua_rate_app_action_generic_display_name = 0x7f11025d;
        public static final int ua_refresh = 0x7f11025e;
        public static final int ua_retry_button = 0x7f11025f;
        public static final int ua_select_all = 0x7f110260;
        public static final int ua_select_none = 0x7f110261;
        public static final int ua_service_channel_description = 0x7f110262;
        public static final int ua_service_channel_id = 0x7f110263;
        public static final int ua_service_channel_name = 0x7f110264;
        public static final int ua_share_dialog_title = 0x7f110265;
        public static final int ua_urgent_channel_description = 0x7f110266;
        public static final int ua_urgent_channel_id = 0x7f110267;
        public static final int ua_urgent_channel_name = 0x7f110268;

        static {
            airship_development_app_key = 0x7f110030;
            airship_development_app_secret = 0x7f110031;
            airship_production_app_key = 0x7f110032;
            airship_production_app_secret = 0x7f110033;
            notification_channel_id = 0x7f11014b;
        }
    }
}
