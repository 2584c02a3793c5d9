/*
 * Groups int constants under names. Each is declared public static final with a literal value, so
 * each is a compile-time constant that the compiler copies into any class that reads it. Changing
 * a value therefore takes effect in other classes only after they are recompiled, and the
 * constants can serve as case labels in a switch. The class holds no instance state or methods.
 * Its values rise strictly in declaration order, so no two names share a value.
 */
package app.resource;

/**
 * Declared final so no subclass can be made; callers read the fields directly through the class
 * name, since no instance is needed.
 */
public final class Resource {
        /**
         * The first 29 names run without gaps from 2131623976 to 2131624004, each one above the
         * last.
         */
        public static final int abc_action_bar_home_description = 2131623976;
        public static final int abc_action_bar_up_description = 2131623977;
        public static final int abc_action_menu_overflow_description = 2131623978;
        public static final int abc_action_mode_done = 2131623979;
        public static final int abc_activity_chooser_view_see_all = 2131623980;
        public static final int abc_activitychooserview_choose_application = 2131623981;
        public static final int abc_capital_off = 2131623982;
        public static final int abc_capital_on = 2131623983;
        public static final int abc_font_family_body_1_material = 2131623984;
        public static final int abc_font_family_body_2_material = 2131623985;
        public static final int abc_font_family_button_material = 2131623986;
        public static final int abc_font_family_caption_material = 2131623987;
        public static final int abc_font_family_display_1_material = 2131623988;
        public static final int abc_font_family_display_2_material = 2131623989;
        public static final int abc_font_family_display_3_material = 2131623990;
        public static final int abc_font_family_display_4_material = 2131623991;
        public static final int abc_font_family_headline_material = 2131623992;
        public static final int abc_font_family_menu_material = 2131623993;
        public static final int abc_font_family_subhead_material = 2131623994;
        public static final int abc_font_family_title_material = 2131623995;
        public static final int abc_search_hint = 2131623996;
        public static final int abc_searchview_description_clear = 2131623997;
        public static final int abc_searchview_description_query = 2131623998;
        public static final int abc_searchview_description_search = 2131623999;
        public static final int abc_searchview_description_submit = 2131624000;
        public static final int abc_searchview_description_voice = 2131624001;
        public static final int abc_shareactionprovider_share_with = 2131624002;
        public static final int abc_shareactionprovider_share_with_application = 2131624003;
        public static final int abc_toolbar_collapse_description = 2131624004;
        /**
         * Values after the first block are no longer consecutive: app_name is 31 above
         * abc_toolbar_collapse_description, and the next entry is only one higher.
         */
        public static final int app_name = 2131624035;
        public static final int appbar_scrolling_view_behavior = 2131624036;
        public static final int bottom_sheet_behavior = 2131624038;
        /**
         * character_counter_pattern, at 2131624049, is 11 above bottom_sheet_behavior.
         */
        public static final int character_counter_pattern = 2131624049;
        /**
         * The four load names form a consecutive run, 2131624124 through 2131624127.
         */
        public static final int load_end = 2131624124;
        public static final int load_failed = 2131624125;
        public static final int loading = 2131624126;
        public static final int loading_default_messsage = 2131624127;
        /**
         * Eight md names follow consecutively, 2131624138 to 2131624145.
         */
        public static final int md_back_label = 2131624138;
        public static final int md_cancel_label = 2131624139;
        public static final int md_choose_label = 2131624140;
        public static final int md_custom_label = 2131624141;
        public static final int md_done_label = 2131624142;
        public static final int md_error_label = 2131624143;
        public static final int md_presets_label = 2131624144;
        public static final int md_storage_perm_error = 2131624145;
        /**
         * new_folder sits alone at 2131624158, 13 above md_storage_perm_error.
         */
        public static final int new_folder = 2131624158;
        /**
         * password_toggle_content_description and the four path names take five consecutive
         * values, 2131624179 to 2131624183.
         */
        public static final int password_toggle_content_description = 2131624179;
        public static final int path_password_eye = 2131624180;
        public static final int path_password_eye_mask_strike_through = 2131624181;
        public static final int path_password_eye_mask_visible = 2131624182;
        public static final int path_password_strike_through = 2131624183;
        /**
         * The 18 permission names run consecutively from 2131624185 to 2131624202, one apart; no
         * name here uses 2131624184.
         */
        public static final int permission_cancel = 2131624185;
        public static final int permission_intent_setting = 2131624186;
        public static final int permission_message_permission_failed = 2131624187;
        public static final int permission_message_permission_rationale = 2131624188;
        public static final int permission_name_calendar = 2131624189;
        public static final int permission_name_camera = 2131624190;
        public static final int permission_name_contacts = 2131624191;
        public static final int permission_name_location = 2131624192;
        public static final int permission_name_microphone = 2131624193;
        public static final int permission_name_phone = 2131624194;
        public static final int permission_name_sensors = 2131624195;
        public static final int permission_name_sms = 2131624196;
        public static final int permission_name_storage = 2131624197;
        public static final int permission_request_failure = 2131624198;
        public static final int permission_resume = 2131624199;
        public static final int permission_setting = 2131624200;
        public static final int permission_title_permission_failed = 2131624201;
        public static final int permission_title_permission_rationale = 2131624202;
        /**
         * Five recycler_swipe names hold 2131624225 to 2131624229 in a row.
         */
        public static final int recycler_swipe_click_load_more = 2131624225;
        public static final int recycler_swipe_data_empty = 2131624226;
        public static final int recycler_swipe_load_error = 2131624227;
        public static final int recycler_swipe_load_more_message = 2131624228;
        public static final int recycler_swipe_more_not = 2131624229;
        /**
         * The last two names break the run again, at 2131624237 and 2131624248, and stay above
         * every earlier value.
         */
        public static final int search_menu_title = 2131624237;
        public static final int status_bar_notification_info_overflow = 2131624248;


}
