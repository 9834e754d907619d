package com.google.android.gms.plus;

public final class R {

    public static final class attr {
        public static final int circleCrop = 0x7f010059;
        public static final int imageAspectRatio = 0x7f010058;
        public static final int imageAspectRatioAdjust = 0x7f010057;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 0x7f0a00bb;
        public static final int common_signin_btn_dark_text_default = 0x7f0a00bc;
        public static final int common_signin_btn_dark_text_disabled = 0x7f0a00bd;
        public static final int common_signin_btn_dark_text_focused = 0x7f0a00be;
        public static final int common_signin_btn_dark_text_pressed = 0x7f0a00bf;
        public static final int common_signin_btn_default_background = 0x7f0a00c0;
        public static final int common_signin_btn_light_text_default = 0x7f0a00c1;
        public static final int common_signin_btn_light_text_disabled = 0x7f0a00c2;
        public static final int common_signin_btn_light_text_focused = 0x7f0a00c3;
        public static final int common_signin_btn_light_text_pressed = 0x7f0a00c4;
        public static final int common_signin_btn_text_dark = 0x7f0a0134;
        public static final int common_signin_btn_text_light = 0x7f0a0135;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f02008f;
        public static final int common_ic_googleplayservices = 0x7f020090;
        public static final int common_signin_btn_icon_dark = 0x7f020091;
        public static final int common_signin_btn_icon_disabled_dark = 0x7f020092;
        public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f020093;
        public static final int common_signin_btn_icon_disabled_focus_light = 0x7f020094;
        public static final int common_signin_btn_icon_disabled_light = 0x7f020095;
        public static final int common_signin_btn_icon_focus_dark = 0x7f020096;
        public static final int common_signin_btn_icon_focus_light = 0x7f020097;
        public static final int common_signin_btn_icon_light = 0x7f020098;
        public static final int common_signin_btn_icon_normal_dark = 0x7f020099;
        public static final int common_signin_btn_icon_normal_light = 0x7f02009a;
        public static final int common_signin_btn_icon_pressed_dark = 0x7f02009b;
        public static final int common_signin_btn_icon_pressed_light = 0x7f02009c;
        public static final int common_signin_btn_text_dark = 0x7f02009d;
        public static final int common_signin_btn_text_disabled_dark = 0x7f02009e;
        public static final int common_signin_btn_text_disabled_focus_dark = 0x7f02009f;
        public static final int common_signin_btn_text_disabled_focus_light = 0x7f0200a0;
        public static final int common_signin_btn_text_disabled_light = 0x7f0200a1;
        public static final int common_signin_btn_text_focus_dark = 0x7f0200a2;
        public static final int common_signin_btn_text_focus_light = 0x7f0200a3;
        public static final int common_signin_btn_text_light = 0x7f0200a4;
        public static final int common_signin_btn_text_normal_dark = 0x7f0200a5;
        public static final int common_signin_btn_text_normal_light = 0x7f0200a6;
        public static final int common_signin_btn_text_pressed_dark = 0x7f0200a7;
        public static final int common_signin_btn_text_pressed_light = 0x7f0200a8;
        public static final int ic_plusone_medium_off_client = 0x7f0200f7;
        public static final int ic_plusone_small_off_client = 0x7f0200f8;
        public static final int ic_plusone_standard_off_client = 0x7f0200f9;
        public static final int ic_plusone_tall_off_client = 0x7f0200fa;
    }

    public static final class id {
        public static final int adjust_height = 0x7f0c001b;
        public static final int adjust_width = 0x7f0c001c;
        public static final int none = 0x7f0c000e;
        public static final int normal = 0x7f0c000a;
        public static final int wrap_content = 0x7f0c0024;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0d0003;
    }

    public static final class raw {
        public static final int gtm_analytics = 0x7f060000;
    }

    public static final class string {
        public static final int common_android_wear_notification_needs_update_text = 0x7f070059;
        public static final int common_android_wear_update_text = 0x7f07005a;
        public static final int common_android_wear_update_title = 0x7f07005b;
        public static final int common_google_play_services_enable_button = 0x7f07005c;
        public static final int common_google_play_services_enable_text = 0x7f07005d;
        public static final int common_google_play_services_enable_title = 0x7f07005e;
        public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f07005f;
        public static final int common_google_play_services_install_button = 0x7f070060;
        public static final int common_google_play_services_install_text_phone = 0x7f070061;
        public static final int common_google_play_services_install_text_tablet = 0x7f070062;
        public static final int common_google_play_services_install_title = 0x7f070063;
        public static final int common_google_play_services_invalid_account_text = 0x7f070064;
        public static final int common_google_play_services_invalid_account_title = 0x7f070065;
        public static final int common_google_play_services_needs_enabling_title = 0x7f070066;
        public static final int common_google_play_services_network_error_text = 0x7f070067;
        public static final int common_google_play_services_network_error_title = 0x7f070068;
        public static final int common_google_play_services_notification_needs_installation_title = 0x7f070069;
        public static final int common_google_play_services_notification_needs_update_title = 0x7f07006a;
        public static final int common_google_play_services_notification_ticker = 0x7f07006b;
        public static final int common_google_play_services_unknown_issue = 0x7f07006c;
        public static final int common_google_play_services_unsupported_text = 0x7f07006d;
        public static final int common_google_play_services_unsupported_title = 0x7f07006e;
        public static final int common_google_play_services_update_button = 0x7f07006f;
        public static final int common_google_play_services_update_text = 0x7f070070;
        public static final int common_google_play_services_update_title = 0x7f070071;
        public static final int common_open_on_phone = 0x7f070072;
        public static final int common_signin_button_text = 0x7f070073;
        public static final int common_signin_button_text_long = 0x7f070074;
    }

    public static final class style {
    }

    public static final class styleable {
        public static final int[] LoadingImageView = { 0x7f010057, 0x7f010058, 0x7f010059 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
