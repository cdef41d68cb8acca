package com.pelvera.replicator;

public final class R {

    public static final class xml {
        public static final int widgetpinforeplicator = 2131034115;
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] LoadingImageView = {2130772000, 2130772001, 2130772002};
        public static final int[] SignInButton = {2130772035, 2130772036, 2130772037};
    }

    public static final class raw {
        public static final int cacerts = 2131099648;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131296288;
        public static final int common_google_signin_btn_text_light = 2131296289;
        public static final int common_plus_signin_btn_text_dark = 2131296290;
        public static final int common_plus_signin_btn_text_light = 2131296291;
        public static final int white = 2131296287;
        public static final int black = 2131296257;
        public static final int blue = 2131296258;
        public static final int brown = 2131296259;
        public static final int common_action_bar_splitter = 2131296260;
        public static final int common_google_signin_btn_text_dark_default = 2131296261;
        public static final int common_google_signin_btn_text_dark_disabled = 2131296262;
        public static final int common_google_signin_btn_text_dark_focused = 2131296263;
        public static final int common_google_signin_btn_text_dark_pressed = 2131296264;
        public static final int common_google_signin_btn_text_light_default = 2131296265;
        public static final int common_google_signin_btn_text_light_disabled = 2131296266;
        public static final int common_google_signin_btn_text_light_focused = 2131296267;
        public static final int common_google_signin_btn_text_light_pressed = 2131296268;
        public static final int common_plus_signin_btn_text_dark_default = 2131296269;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131296270;
        public static final int common_plus_signin_btn_text_dark_focused = 2131296271;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131296272;
        public static final int common_plus_signin_btn_text_light_default = 2131296273;
        public static final int common_plus_signin_btn_text_light_disabled = 2131296274;
        public static final int common_plus_signin_btn_text_light_focused = 2131296275;
        public static final int common_plus_signin_btn_text_light_pressed = 2131296276;
        public static final int custom1 = 2131296277;
        public static final int custom2 = 2131296278;
        public static final int custom3 = 2131296279;
        public static final int opaque = 2131296282;
    }

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131165618;
        public static final int auth_google_play_services_client_google_display_name = 2131165619;
        public static final int common_android_wear_notification_needs_update_text = 2131165184;
        public static final int common_android_wear_update_text = 2131165185;
        public static final int common_android_wear_update_title = 2131165186;
        public static final int common_google_play_services_api_unavailable_text = 2131165187;
        public static final int common_google_play_services_enable_button = 2131165188;
        public static final int common_google_play_services_enable_text = 2131165189;
        public static final int common_google_play_services_enable_title = 2131165190;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131165191;
        public static final int common_google_play_services_install_button = 2131165192;
        public static final int common_google_play_services_install_text_phone = 2131165193;
        public static final int common_google_play_services_install_text_tablet = 2131165194;
        public static final int common_google_play_services_install_title = 2131165195;
        public static final int common_google_play_services_invalid_account_text = 2131165196;
        public static final int common_google_play_services_invalid_account_title = 2131165197;
        public static final int common_google_play_services_needs_enabling_title = 2131165198;
        public static final int common_google_play_services_network_error_text = 2131165199;
        public static final int common_google_play_services_network_error_title = 2131165200;
        public static final int common_google_play_services_notification_needs_update_title = 2131165201;
        public static final int common_google_play_services_notification_ticker = 2131165202;
        public static final int common_google_play_services_sign_in_failed_text = 2131165203;
        public static final int common_google_play_services_sign_in_failed_title = 2131165204;
        public static final int common_google_play_services_unknown_issue = 2131165205;
        public static final int common_google_play_services_unsupported_text = 2131165206;
        public static final int common_google_play_services_unsupported_title = 2131165207;
        public static final int common_google_play_services_update_button = 2131165208;
        public static final int common_google_play_services_update_text = 2131165209;
        public static final int common_google_play_services_update_title = 2131165210;
        public static final int common_google_play_services_updating_text = 2131165211;
        public static final int common_google_play_services_updating_title = 2131165212;
        public static final int common_open_on_phone = 2131165213;
        public static final int common_signin_button_text = 2131165214;
        public static final int common_signin_button_text_long = 2131165215;
        public static final int hello = 2131165301;
        public static final int newpushreplica = 2131165305;
        public static final int pushreplicatitle = 2131165318;
        public static final int replicating = 2131165320;
        public static final int replicatorname = 2131165321;
        public static final int startingreplicacycle = 2131165328;
        public static final int cellphoneconnected = 2131165298;
        public static final int net = 2131165304;
        public static final int nocellphoneconnected = 2131165306;
        public static final int noconnected = 2131165307;
        public static final int noserver1 = 2131165308;
        public static final int noserverurl = 2131165309;
        public static final int nosim = 2131165310;
        public static final int nowificonnected = 2131165311;
        public static final int recoper = 2131165319;
        public static final int sendoper = 2131165322;
        public static final int sim = 2131165326;
        public static final int startconnection = 2131165327;
        public static final int tryconnect = 2131165329;
        public static final int wificonnected = 2131165332;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492864;
    }

    public static final class attr {
        public static final int buttonSize = 2130772035;
        public static final int circleCrop = 2130772002;
        public static final int colorScheme = 2130772036;
        public static final int imageAspectRatio = 2130772001;
        public static final int imageAspectRatioAdjust = 2130772000;
        public static final int scopeUris = 2130772037;
    }

    public static final class layout {
        public static final int main = 2130903094;
        public static final int widgetlayout = 2130903128;
    }

    public static final class id {
        public static final int adjust_height = 2131427366;
        public static final int adjust_width = 2131427367;
        public static final int auto = 2131427374;
        public static final int dark = 2131427375;
        public static final int icon_only = 2131427371;
        public static final int light = 2131427376;
        public static final int none = 2131427358;
        public static final int replicatorwidgettitlecontainer = 2131427620;
        public static final int standard = 2131427372;
        public static final int txrxcontainer = 2131427623;
        public static final int wide = 2131427373;
        public static final int replicatorwidgetbutton = 2131427619;
        public static final int replicatorwidgettext = 2131427622;
        public static final int replicatorwidgettitle = 2131427621;
        public static final int rx = 2131427625;
        public static final int tx = 2131427624;
    }

    public static final class drawable {
        public static final int bkwidget = 2130837518;
        public static final int buttontemplate = 2130837523;
        public static final int common_full_open_on_phone = 2130837538;
        public static final int common_google_signin_btn_icon_dark = 2130837539;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837540;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837541;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837542;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837543;
        public static final int common_google_signin_btn_icon_light = 2130837544;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837545;
        public static final int common_google_signin_btn_icon_light_focused = 2130837546;
        public static final int common_google_signin_btn_icon_light_normal = 2130837547;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837548;
        public static final int common_google_signin_btn_text_dark = 2130837549;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837550;
        public static final int common_google_signin_btn_text_dark_focused = 2130837551;
        public static final int common_google_signin_btn_text_dark_normal = 2130837552;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837553;
        public static final int common_google_signin_btn_text_light = 2130837554;
        public static final int common_google_signin_btn_text_light_disabled = 2130837555;
        public static final int common_google_signin_btn_text_light_focused = 2130837556;
        public static final int common_google_signin_btn_text_light_normal = 2130837557;
        public static final int common_google_signin_btn_text_light_pressed = 2130837558;
        public static final int common_ic_googleplayservices = 2130837559;
        public static final int common_plus_signin_btn_icon_dark = 2130837560;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837561;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837562;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837563;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837564;
        public static final int common_plus_signin_btn_icon_light = 2130837565;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837566;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837567;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837568;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837569;
        public static final int common_plus_signin_btn_text_dark = 2130837570;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837571;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837572;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837573;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837574;
        public static final int common_plus_signin_btn_text_light = 2130837575;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837576;
        public static final int common_plus_signin_btn_text_light_focused = 2130837577;
        public static final int common_plus_signin_btn_text_light_normal = 2130837578;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837579;
        public static final int replicator = 2130837684;
        public static final int pause = 2130837668;
        public static final int play = 2130837673;
        public static final int repeat = 2130837683;
        public static final int stop = 2130837706;
    }
}
