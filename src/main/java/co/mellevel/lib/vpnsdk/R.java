package co.mellevel.lib.vpnsdk;

public final class R {

    public static final class attr {
        public static final int buttonSize = 2130772224;
        public static final int circleCrop = 2130772190;
        public static final int colorScheme = 2130772225;
        public static final int imageAspectRatio = 2130772189;
        public static final int imageAspectRatioAdjust = 2130772188;
        public static final int scopeUris = 2130772226;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131493024;
        public static final int common_google_signin_btn_text_dark_default = 2131492915;
        public static final int common_google_signin_btn_text_dark_disabled = 2131492916;
        public static final int common_google_signin_btn_text_dark_focused = 2131492917;
        public static final int common_google_signin_btn_text_dark_pressed = 2131492918;
        public static final int common_google_signin_btn_text_light = 2131493025;
        public static final int common_google_signin_btn_text_light_default = 2131492919;
        public static final int common_google_signin_btn_text_light_disabled = 2131492920;
        public static final int common_google_signin_btn_text_light_focused = 2131492921;
        public static final int common_google_signin_btn_text_light_pressed = 2131492922;
        public static final int common_plus_signin_btn_text_dark = 2131493026;
        public static final int common_plus_signin_btn_text_dark_default = 2131492923;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131492924;
        public static final int common_plus_signin_btn_text_dark_focused = 2131492925;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131492926;
        public static final int common_plus_signin_btn_text_light = 2131493027;
        public static final int common_plus_signin_btn_text_light_default = 2131492927;
        public static final int common_plus_signin_btn_text_light_disabled = 2131492928;
        public static final int common_plus_signin_btn_text_light_focused = 2131492929;
        public static final int common_plus_signin_btn_text_light_pressed = 2131492930;
        public static final int umeng_fb_gray = 2131492996;
        public static final int umeng_fb_lightblue = 2131492997;
        public static final int umeng_fb_line = 2131492998;
        public static final int umeng_fb_secondary_text_light = 2131492999;
        public static final int umeng_fb_white = 2131493000;
    }

    public static final class array {
        public static final int umeng_fb_contact_key_array = 2131558400;
        public static final int umeng_fb_contact_type_array = 2131558401;
    }

    public static final class dimen {
        public static final int umeng_fb_item_content_size = 2131230916;
        public static final int umeng_fb_item_height = 2131230917;
        public static final int umeng_fb_item_line_height = 2131230918;
        public static final int umeng_fb_item_time_size = 2131230919;
        public static final int umeng_fb_spinner_padding_left = 2131230920;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837624;
        public static final int common_google_signin_btn_icon_dark = 2130837625;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837626;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837627;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837628;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837629;
        public static final int common_google_signin_btn_icon_light = 2130837630;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837631;
        public static final int common_google_signin_btn_icon_light_focused = 2130837632;
        public static final int common_google_signin_btn_icon_light_normal = 2130837633;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837634;
        public static final int common_google_signin_btn_text_dark = 2130837635;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837636;
        public static final int common_google_signin_btn_text_dark_focused = 2130837637;
        public static final int common_google_signin_btn_text_dark_normal = 2130837638;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837639;
        public static final int common_google_signin_btn_text_light = 2130837640;
        public static final int common_google_signin_btn_text_light_disabled = 2130837641;
        public static final int common_google_signin_btn_text_light_focused = 2130837642;
        public static final int common_google_signin_btn_text_light_normal = 2130837643;
        public static final int common_google_signin_btn_text_light_pressed = 2130837644;
        public static final int common_ic_googleplayservices = 2130837645;
        public static final int common_plus_signin_btn_icon_dark = 2130837646;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837647;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837648;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837649;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837650;
        public static final int common_plus_signin_btn_icon_light = 2130837651;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837652;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837653;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837654;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837655;
        public static final int common_plus_signin_btn_text_dark = 2130837656;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837657;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837658;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837659;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837660;
        public static final int common_plus_signin_btn_text_light = 2130837661;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837662;
        public static final int common_plus_signin_btn_text_light_focused = 2130837663;
        public static final int common_plus_signin_btn_text_light_normal = 2130837664;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837665;
        public static final int umeng_common_gradient_green = 2130837817;
        public static final int umeng_common_gradient_orange = 2130837818;
        public static final int umeng_common_gradient_red = 2130837819;
        public static final int umeng_fb_action_replay = 2130837820;
        public static final int umeng_fb_arrow_right = 2130837821;
        public static final int umeng_update_btn_check_off_focused_holo_light = 2130837822;
        public static final int umeng_update_btn_check_off_holo_light = 2130837823;
        public static final int umeng_update_btn_check_off_pressed_holo_light = 2130837824;
        public static final int umeng_update_btn_check_on_focused_holo_light = 2130837825;
        public static final int umeng_update_btn_check_on_holo_light = 2130837826;
        public static final int umeng_update_btn_check_on_pressed_holo_light = 2130837827;
        public static final int umeng_update_button_cancel_bg_focused = 2130837828;
        public static final int umeng_update_button_cancel_bg_normal = 2130837829;
        public static final int umeng_update_button_cancel_bg_selector = 2130837830;
        public static final int umeng_update_button_cancel_bg_tap = 2130837831;
        public static final int umeng_update_button_check_selector = 2130837832;
        public static final int umeng_update_button_close_bg_selector = 2130837833;
        public static final int umeng_update_button_ok_bg_focused = 2130837834;
        public static final int umeng_update_button_ok_bg_normal = 2130837835;
        public static final int umeng_update_button_ok_bg_selector = 2130837836;
        public static final int umeng_update_button_ok_bg_tap = 2130837837;
        public static final int umeng_update_close_bg_normal = 2130837838;
        public static final int umeng_update_close_bg_tap = 2130837839;
        public static final int umeng_update_dialog_bg = 2130837840;
        public static final int umeng_update_title_bg = 2130837841;
        public static final int umeng_update_wifi_disable = 2130837842;
    }

    public static final class id {
        public static final int adjust_height = 2131623988;
        public static final int adjust_width = 2131623989;
        public static final int auto = 2131623998;
        public static final int dark = 2131623999;
        public static final int icon_only = 2131623995;
        public static final int light = 2131624000;
        public static final int none = 2131623952;
        public static final int standard = 2131623996;
        public static final int umeng_common_icon_view = 2131624221;
        public static final int umeng_common_notification = 2131624225;
        public static final int umeng_common_notification_controller = 2131624222;
        public static final int umeng_common_progress_bar = 2131624228;
        public static final int umeng_common_progress_text = 2131624227;
        public static final int umeng_common_rich_notification_cancel = 2131624224;
        public static final int umeng_common_rich_notification_continue = 2131624223;
        public static final int umeng_common_title = 2131624226;
        public static final int umeng_fb_action_collapse = 2131624231;
        public static final int umeng_fb_contact_spinner = 2131624238;
        public static final int umeng_fb_contact_title = 2131624230;
        public static final int umeng_fb_container = 2131624229;
        public static final int umeng_fb_reply_content = 2131624241;
        public static final int umeng_fb_reply_date = 2131624242;
        public static final int umeng_fb_reply_item_view_line = 2131624237;
        public static final int umeng_fb_reply_item_view_tag = 2131624236;
        public static final int umeng_fb_reply_list = 2131624235;
        public static final int umeng_fb_resend = 2131624243;
        public static final int umeng_fb_send_btn = 2131624239;
        public static final int umeng_fb_send_content = 2131624240;
        public static final int umeng_fb_send_layout = 2131624233;
        public static final int umeng_fb_spinnerTarget = 2131624232;
        public static final int umeng_fb_swipe_container = 2131624234;
        public static final int umeng_fb_welcome_info = 2131624244;
        public static final int umeng_update_content = 2131624247;
        public static final int umeng_update_id_cancel = 2131624250;
        public static final int umeng_update_id_check = 2131624248;
        public static final int umeng_update_id_close = 2131624246;
        public static final int umeng_update_id_ignore = 2131624251;
        public static final int umeng_update_id_ok = 2131624249;
        public static final int umeng_update_wifi_indicator = 2131624245;
        public static final int wide = 2131623997;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427333;
    }

    public static final class layout {
        public static final int umeng_common_download_notification = 2130968678;
        public static final int umeng_fb_activity_conversation = 2130968679;
        public static final int umeng_fb_contact = 2130968680;
        public static final int umeng_fb_contact_spinner = 2130968681;
        public static final int umeng_fb_fragment = 2130968682;
        public static final int umeng_fb_input_contact = 2130968683;
        public static final int umeng_fb_input_conversation = 2130968684;
        public static final int umeng_fb_reply_item = 2130968685;
        public static final int umeng_fb_welcome_item = 2130968686;
        public static final int umeng_update_dialog = 2130968687;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }

    public static final class string {
        public static final int UMAppUpdate = 2131165260;
        public static final int UMBreak_Network = 2131165261;
        public static final int UMDialog_InstallAPK = 2131165262;
        public static final int UMGprsCondition = 2131165263;
        public static final int UMIgnore = 2131165264;
        public static final int UMNewVersion = 2131165265;
        public static final int UMNotNow = 2131165266;
        public static final int UMTargetSize = 2131165267;
        public static final int UMToast_IsUpdating = 2131165268;
        public static final int UMUpdateCheck = 2131165314;
        public static final int UMUpdateContent = 2131165269;
        public static final int UMUpdateNow = 2131165270;
        public static final int UMUpdateSize = 2131165271;
        public static final int UMUpdateTitle = 2131165272;
        public static final int common_google_play_services_api_unavailable_text = 2131165221;
        public static final int common_google_play_services_enable_button = 2131165222;
        public static final int common_google_play_services_enable_text = 2131165223;
        public static final int common_google_play_services_enable_title = 2131165224;
        public static final int common_google_play_services_install_button = 2131165225;
        public static final int common_google_play_services_install_text_phone = 2131165226;
        public static final int common_google_play_services_install_text_tablet = 2131165227;
        public static final int common_google_play_services_install_title = 2131165228;
        public static final int common_google_play_services_invalid_account_text = 2131165229;
        public static final int common_google_play_services_invalid_account_title = 2131165230;
        public static final int common_google_play_services_network_error_text = 2131165231;
        public static final int common_google_play_services_network_error_title = 2131165232;
        public static final int common_google_play_services_notification_ticker = 2131165233;
        public static final int common_google_play_services_resolution_required_text = 2131165234;
        public static final int common_google_play_services_resolution_required_title = 2131165235;
        public static final int common_google_play_services_restricted_profile_text = 2131165236;
        public static final int common_google_play_services_restricted_profile_title = 2131165237;
        public static final int common_google_play_services_sign_in_failed_text = 2131165238;
        public static final int common_google_play_services_sign_in_failed_title = 2131165239;
        public static final int common_google_play_services_unknown_issue = 2131165240;
        public static final int common_google_play_services_unsupported_text = 2131165241;
        public static final int common_google_play_services_unsupported_title = 2131165242;
        public static final int common_google_play_services_update_button = 2131165243;
        public static final int common_google_play_services_update_text = 2131165244;
        public static final int common_google_play_services_update_title = 2131165245;
        public static final int common_google_play_services_updating_text = 2131165246;
        public static final int common_google_play_services_updating_title = 2131165247;
        public static final int common_google_play_services_wear_update_text = 2131165248;
        public static final int common_open_on_phone = 2131165249;
        public static final int common_signin_button_text = 2131165250;
        public static final int common_signin_button_text_long = 2131165251;
        public static final int umeng_common_action_cancel = 2131165273;
        public static final int umeng_common_action_continue = 2131165274;
        public static final int umeng_common_action_info_exist = 2131165275;
        public static final int umeng_common_action_pause = 2131165276;
        public static final int umeng_common_download_failed = 2131165277;
        public static final int umeng_common_download_finish = 2131165278;
        public static final int umeng_common_download_notification_prefix = 2131165279;
        public static final int umeng_common_icon = 2131165431;
        public static final int umeng_common_info_interrupt = 2131165280;
        public static final int umeng_common_network_break_alert = 2131165281;
        public static final int umeng_common_patch_finish = 2131165282;
        public static final int umeng_common_pause_notification_prefix = 2131165283;
        public static final int umeng_common_silent_download_finish = 2131165284;
        public static final int umeng_common_start_download_notification = 2131165285;
        public static final int umeng_common_start_patch_notification = 2131165286;
        public static final int umeng_fb_back = 2131165287;
        public static final int umeng_fb_change_contact_title = 2131165288;
        public static final int umeng_fb_contact_email = 2131165289;
        public static final int umeng_fb_contact_info = 2131165290;
        public static final int umeng_fb_contact_info_hint = 2131165291;
        public static final int umeng_fb_contact_key_email = 2131165292;
        public static final int umeng_fb_contact_key_other = 2131165293;
        public static final int umeng_fb_contact_key_phone = 2131165294;
        public static final int umeng_fb_contact_key_qq = 2131165295;
        public static final int umeng_fb_contact_other = 2131165296;
        public static final int umeng_fb_contact_phone = 2131165297;
        public static final int umeng_fb_contact_qq = 2131165298;
        public static final int umeng_fb_contact_save = 2131165299;
        public static final int umeng_fb_feedback = 2131165300;
        public static final int umeng_fb_notification_content_formatter_multiple_msg = 2131165301;
        public static final int umeng_fb_notification_content_formatter_single_msg = 2131165302;
        public static final int umeng_fb_notification_ticker_text = 2131165303;
        public static final int umeng_fb_reply_content_default = 2131165304;
        public static final int umeng_fb_send = 2131165305;
        public static final int umeng_fb_send_fail = 2131165306;
        public static final int umeng_fb_sending = 2131165307;
        public static final int umeng_fb_time_minutes_ago = 2131165308;
        public static final int umeng_fb_time_pre_year_format = 2131165309;
        public static final int umeng_fb_time_right_now = 2131165310;
        public static final int umeng_fb_time_this_year_format = 2131165311;
        public static final int umeng_fb_title = 2131165312;
        public static final int umeng_fb_write_contact_title = 2131165313;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[]{R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
