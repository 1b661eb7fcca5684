package com.google.android.gms.appindexing;

public final class R {
  public static final class drawable {
    public static final int common_full_open_on_phone = 2130837637;
    public static final int common_google_signin_btn_icon_dark = 2130837638;
    public static final int common_google_signin_btn_icon_dark_disabled = 2130837639;
    public static final int common_google_signin_btn_icon_dark_focused = 2130837640;
    public static final int common_google_signin_btn_icon_dark_normal = 2130837641;
    public static final int common_google_signin_btn_icon_dark_pressed = 2130837642;
    public static final int common_google_signin_btn_icon_light = 2130837643;
    public static final int common_google_signin_btn_icon_light_disabled = 2130837644;
    public static final int common_google_signin_btn_icon_light_focused = 2130837645;
    public static final int common_google_signin_btn_icon_light_normal = 2130837646;
    public static final int common_google_signin_btn_icon_light_pressed = 2130837647;
    public static final int common_google_signin_btn_text_dark = 2130837648;
    public static final int common_google_signin_btn_text_dark_disabled = 2130837649;
    public static final int common_google_signin_btn_text_dark_focused = 2130837650;
    public static final int common_google_signin_btn_text_dark_normal = 2130837651;
    public static final int common_google_signin_btn_text_dark_pressed = 2130837652;
    public static final int common_google_signin_btn_text_light = 2130837653;
    public static final int common_google_signin_btn_text_light_disabled = 2130837654;
    public static final int common_google_signin_btn_text_light_focused = 2130837655;
    public static final int common_google_signin_btn_text_light_normal = 2130837656;
    public static final int common_google_signin_btn_text_light_pressed = 2130837657;
    public static final int common_ic_googleplayservices = 2130837658;
    public static final int common_plus_signin_btn_icon_dark = 2130837659;
    public static final int common_plus_signin_btn_icon_dark_disabled = 2130837660;
    public static final int common_plus_signin_btn_icon_dark_focused = 2130837661;
    public static final int common_plus_signin_btn_icon_dark_normal = 2130837662;
    public static final int common_plus_signin_btn_icon_dark_pressed = 2130837663;
    public static final int common_plus_signin_btn_icon_light = 2130837664;
    public static final int common_plus_signin_btn_icon_light_disabled = 2130837665;
    public static final int common_plus_signin_btn_icon_light_focused = 2130837666;
    public static final int common_plus_signin_btn_icon_light_normal = 2130837667;
    public static final int common_plus_signin_btn_icon_light_pressed = 2130837668;
    public static final int common_plus_signin_btn_text_dark = 2130837669;
    public static final int common_plus_signin_btn_text_dark_disabled = 2130837670;
    public static final int common_plus_signin_btn_text_dark_focused = 2130837671;
    public static final int common_plus_signin_btn_text_dark_normal = 2130837672;
    public static final int common_plus_signin_btn_text_dark_pressed = 2130837673;
    public static final int common_plus_signin_btn_text_light = 2130837674;
    public static final int common_plus_signin_btn_text_light_disabled = 2130837675;
    public static final int common_plus_signin_btn_text_light_focused = 2130837676;
    public static final int common_plus_signin_btn_text_light_normal = 2130837677;
    public static final int common_plus_signin_btn_text_light_pressed = 2130837678;
  }

  public static final class attr {
    public static final int buttonSize = 2130772164;
    public static final int circleCrop = 2130772143;
    public static final int colorScheme = 2130772165;
    public static final int imageAspectRatio = 2130772142;
    public static final int imageAspectRatioAdjust = 2130772141;
    public static final int scopeUris = 2130772166;
  }

  public static final class style {
  }

  public static final class id {
    public static final int adjust_height = 2131689500;
    public static final int adjust_width = 2131689501;
    public static final int auto = 2131689510;
    public static final int dark = 2131689511;
    public static final int icon_only = 2131689507;
    public static final int light = 2131689512;
    public static final int none = 2131689486;
    public static final int normal = 2131689482;
    public static final int standard = 2131689508;
    public static final int wide = 2131689509;
    public static final int wrap_content = 2131689491;
  }

  public static final class raw {
  }

  public static final class dimen {
  }

  public static final class string {
    public static final int auth_google_play_services_client_facebook_display_name = 2131230812;
    public static final int auth_google_play_services_client_google_display_name = 2131230813;
    public static final int common_google_play_services_api_unavailable_text = 2131230756;
    public static final int common_google_play_services_enable_button = 2131230757;
    public static final int common_google_play_services_enable_text = 2131230758;
    public static final int common_google_play_services_enable_title = 2131230759;
    public static final int common_google_play_services_install_button = 2131230760;
    public static final int common_google_play_services_install_text_phone = 2131230761;
    public static final int common_google_play_services_install_text_tablet = 2131230762;
    public static final int common_google_play_services_install_title = 2131230763;
    public static final int common_google_play_services_invalid_account_text = 2131230764;
    public static final int common_google_play_services_invalid_account_title = 2131230765;
    public static final int common_google_play_services_network_error_text = 2131230766;
    public static final int common_google_play_services_network_error_title = 2131230767;
    public static final int common_google_play_services_notification_ticker = 2131230768;
    public static final int common_google_play_services_restricted_profile_text = 2131230769;
    public static final int common_google_play_services_restricted_profile_title = 2131230770;
    public static final int common_google_play_services_sign_in_failed_text = 2131230771;
    public static final int common_google_play_services_sign_in_failed_title = 2131230772;
    public static final int common_google_play_services_unknown_issue = 2131230773;
    public static final int common_google_play_services_unsupported_text = 2131230774;
    public static final int common_google_play_services_unsupported_title = 2131230775;
    public static final int common_google_play_services_update_button = 2131230776;
    public static final int common_google_play_services_update_text = 2131230777;
    public static final int common_google_play_services_update_title = 2131230778;
    public static final int common_google_play_services_updating_text = 2131230779;
    public static final int common_google_play_services_updating_title = 2131230780;
    public static final int common_google_play_services_wear_update_text = 2131230781;
    public static final int common_open_on_phone = 2131230782;
    public static final int common_signin_button_text = 2131230783;
    public static final int common_signin_button_text_long = 2131230784;
  }

  public static final class styleable {
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int[] LoadingImageView = new int[] { 2130772141, 2130772142, 2130772143 };
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
    public static final int[] SignInButton = new int[] { 2130772164, 2130772165, 2130772166 };
  }

  public static final class layout {
  }

  public static final class color {
    public static final int common_action_bar_splitter = 2131623983;
    public static final int common_google_signin_btn_text_dark = 2131624070;
    public static final int common_google_signin_btn_text_dark_default = 2131623984;
    public static final int common_google_signin_btn_text_dark_disabled = 2131623985;
    public static final int common_google_signin_btn_text_dark_focused = 2131623986;
    public static final int common_google_signin_btn_text_dark_pressed = 2131623987;
    public static final int common_google_signin_btn_text_light = 2131624071;
    public static final int common_google_signin_btn_text_light_default = 2131623988;
    public static final int common_google_signin_btn_text_light_disabled = 2131623989;
    public static final int common_google_signin_btn_text_light_focused = 2131623990;
    public static final int common_google_signin_btn_text_light_pressed = 2131623991;
    public static final int common_plus_signin_btn_text_dark = 2131624072;
    public static final int common_plus_signin_btn_text_dark_default = 2131623992;
    public static final int common_plus_signin_btn_text_dark_disabled = 2131623993;
    public static final int common_plus_signin_btn_text_dark_focused = 2131623994;
    public static final int common_plus_signin_btn_text_dark_pressed = 2131623995;
    public static final int common_plus_signin_btn_text_light = 2131624073;
    public static final int common_plus_signin_btn_text_light_default = 2131623996;
    public static final int common_plus_signin_btn_text_light_disabled = 2131623997;
    public static final int common_plus_signin_btn_text_light_focused = 2131623998;
    public static final int common_plus_signin_btn_text_light_pressed = 2131623999;
  }

  public static final class integer {
    public static final int google_play_services_version = 2131492868;
  }
}
