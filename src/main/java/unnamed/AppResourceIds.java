/*
 * Holds int identifiers for string resources, grouped in one nested class so callers write
 * AppResourceIds.StringResourceIds.name. Most fields get their value at the declaration; the nine
 * ccl_ fields declared without one are blank finals that the static block at the end of the nested
 * class fills in.
 */
package unnamed;

/**
 * Final and with only a static nested member, so it serves purely as a namespace.
 */
final public class AppResourceIds {

    /**
     * A static nested class, so it is initialized on its own, the first time one of its
     * non-constant fields is read.
     */
    public static final class StringResourceIds {
        /**
         * A static final int with a constant initializer is a compile-time constant: code that
         * reads it gets the value copied in when it is compiled, so a change here needs those
         * callers rebuilt, and the field can be used as a switch case label.
         */
        public static final int abc_action_bar_home_description = 2131361792;
        public static final int abc_action_bar_home_description_format = 2131361793;
        public static final int abc_action_bar_home_subtitle_description_format = 2131361794;
        public static final int abc_action_bar_up_description = 2131361795;
        public static final int abc_action_menu_overflow_description = 2131361796;
        public static final int abc_action_mode_done = 2131361797;
        public static final int abc_activity_chooser_view_see_all = 2131361798;
        public static final int abc_activitychooserview_choose_application = 2131361799;
        public static final int abc_capital_off = 2131361800;
        public static final int abc_capital_on = 2131361801;
        public static final int abc_font_family_body_1_material = 2131362088;
        public static final int abc_font_family_body_2_material = 2131362089;
        public static final int abc_font_family_button_material = 2131362090;
        public static final int abc_font_family_caption_material = 2131362091;
        public static final int abc_font_family_display_1_material = 2131362092;
        public static final int abc_font_family_display_2_material = 2131362093;
        public static final int abc_font_family_display_3_material = 2131362094;
        public static final int abc_font_family_display_4_material = 2131362095;
        public static final int abc_font_family_headline_material = 2131362096;
        public static final int abc_font_family_menu_material = 2131362097;
        public static final int abc_font_family_subhead_material = 2131362098;
        public static final int abc_font_family_title_material = 2131362099;
        public static final int abc_search_hint = 2131361802;
        public static final int abc_searchview_description_clear = 2131361803;
        public static final int abc_searchview_description_query = 2131361804;
        public static final int abc_searchview_description_search = 2131361805;
        public static final int abc_searchview_description_submit = 2131361806;
        public static final int abc_searchview_description_voice = 2131361807;
        public static final int abc_shareactionprovider_share_with = 2131361808;
        public static final int abc_shareactionprovider_share_with_application = 2131361809;
        public static final int abc_toolbar_collapse_description = 2131361810;
        public static final int auth_google_play_services_client_facebook_display_name = 2131362101;
        public static final int auth_google_play_services_client_google_display_name = 2131362102;
        public static final int cast_notification_connected_message = 2131362104;
        public static final int cast_notification_connecting_message = 2131362105;
        public static final int cast_notification_disconnect = 2131362106;
        /**
         * Declared without a value, this blank final is not a compile-time constant: it cannot be
         * a switch case label, and reading it makes StringResourceIds initialize and run the
         * static block first.
         */
        public static final int ccl_failed_no_connection;
        public static final int ccl_failed_no_connection_trans;
        public static final int ccl_failed_receiver_player_error;
        public static final int ccl_failed_seek;
        public static final int ccl_failed_setting_volume;
        public static final int ccl_failed_status_request;
        /**
         * Unlike its ccl_ neighbours this one has an initializer, so it stays a compile-time
         * constant.
         */
        public static final int ccl_failed_to_connect = 2131362113;
        public static final int ccl_failed_to_pause;
        public static final int ccl_failed_to_play;
        public static final int ccl_failed_to_stop = 2131362116;
        public static final int ccl_version;
        public static final int common_google_play_services_api_unavailable_text = 2131361811;
        public static final int common_google_play_services_enable_button = 2131361812;
        public static final int common_google_play_services_enable_text = 2131361813;
        public static final int common_google_play_services_enable_title = 2131361814;
        public static final int common_google_play_services_install_button = 2131361815;
        public static final int common_google_play_services_install_text_phone = 2131361816;
        public static final int common_google_play_services_install_text_tablet = 2131361817;
        public static final int common_google_play_services_install_title = 2131361818;
        public static final int common_google_play_services_invalid_account_text = 2131361819;
        public static final int common_google_play_services_invalid_account_title = 2131361820;
        public static final int common_google_play_services_network_error_text = 2131361821;
        public static final int common_google_play_services_network_error_title = 2131361822;
        public static final int common_google_play_services_notification_ticker = 2131361823;
        public static final int common_google_play_services_restricted_profile_text = 2131361824;
        public static final int common_google_play_services_restricted_profile_title = 2131361825;
        public static final int common_google_play_services_sign_in_failed_text = 2131361826;
        public static final int common_google_play_services_sign_in_failed_title = 2131361827;
        public static final int common_google_play_services_unknown_issue = 2131361828;
        public static final int common_google_play_services_unsupported_text = 2131361829;
        public static final int common_google_play_services_unsupported_title = 2131361830;
        public static final int common_google_play_services_update_button = 2131361831;
        public static final int common_google_play_services_update_text = 2131361832;
        public static final int common_google_play_services_update_title = 2131361833;
        public static final int common_google_play_services_updating_text = 2131361834;
        public static final int common_google_play_services_updating_title = 2131361835;
        public static final int common_google_play_services_wear_update_text = 2131361836;
        public static final int common_open_on_phone = 2131361837;
        public static final int common_signin_button_text = 2131361838;
        public static final int common_signin_button_text_long = 2131361839;
        public static final int mr_button_content_description = 2131361840;
        public static final int mr_cast_button_connected = 2131361841;
        public static final int mr_cast_button_connecting = 2131361842;
        public static final int mr_cast_button_disconnected = 2131361843;
        public static final int mr_chooser_searching = 2131361844;
        public static final int mr_chooser_title = 2131361845;
        public static final int mr_controller_album_art = 2131361846;
        public static final int mr_controller_casting_screen = 2131361847;
        public static final int mr_controller_close_description = 2131361848;
        public static final int mr_controller_collapse_group = 2131361849;
        public static final int mr_controller_disconnect = 2131361850;
        public static final int mr_controller_expand_group = 2131361851;
        public static final int mr_controller_no_info_available = 2131361852;
        public static final int mr_controller_no_media_selected = 2131361853;
        public static final int mr_controller_pause = 2131361854;
        public static final int mr_controller_play = 2131361855;
        public static final int mr_controller_stop = 2131362121;
        public static final int mr_controller_stop_casting = 2131361856;
        public static final int mr_controller_volume_slider = 2131361857;
        public static final int mr_system_route_name = 2131361858;
        public static final int mr_user_route_category_name = 2131361859;
        public static final int search_menu_title = 2131361860;
        public static final int status_bar_notification_info_overflow = 2131361861;

        static {
            // Assigns each of the nine blank finals exactly once when the class initializes; Java
            // rejects the class if any assignment is removed or repeated.
            ccl_failed_no_connection = 2131362107;
            ccl_failed_no_connection_trans = 2131362108;
            ccl_failed_receiver_player_error = 2131362109;
            ccl_failed_seek = 2131362110;
            ccl_failed_setting_volume = 2131362111;
            ccl_failed_status_request = 2131362112;
            ccl_failed_to_pause = 2131362114;
            ccl_failed_to_play = 2131362115;
            ccl_version = 2131362117;
        }
    }

}
