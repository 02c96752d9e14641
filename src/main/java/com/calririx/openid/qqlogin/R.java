package com.calririx.openid.qqlogin;

public final class R {
    private R() {}

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f050060;
        public static final int compat_button_inset_vertical_material = 0x7f050061;
        public static final int compat_button_padding_horizontal_material = 0x7f050062;
        public static final int compat_button_padding_vertical_material = 0x7f050063;
        public static final int compat_control_corner_material = 0x7f050064;
        public static final int notification_action_icon_size = 0x7f050070;
        public static final int notification_action_text_size = 0x7f050071;
        public static final int notification_big_circle_margin = 0x7f050072;
        public static final int notification_content_margin_start = 0x7f050073;
        public static final int notification_large_icon_height = 0x7f050074;
        public static final int notification_large_icon_width = 0x7f050075;
        public static final int notification_main_column_padding_top = 0x7f050076;
        public static final int notification_media_narrow_margin = 0x7f050077;
        public static final int notification_right_icon_size = 0x7f050078;
        public static final int notification_right_side_padding_top = 0x7f050079;
        public static final int notification_small_icon_background_padding = 0x7f05007a;
        public static final int notification_small_icon_size_as_large = 0x7f05007b;
        public static final int notification_subtext_size = 0x7f05007c;
        public static final int notification_top_pad = 0x7f05007d;
        public static final int notification_top_pad_large_text = 0x7f05007e;

        private dimen() {}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f030000;

        private bool() {}
    }

    public static final class attr {
        public static final int font = 0x7f02008b;
        public static final int fontProviderAuthority = 0x7f02008d;
        public static final int fontProviderCerts = 0x7f02008e;
        public static final int fontProviderFetchStrategy = 0x7f02008f;
        public static final int fontProviderFetchTimeout = 0x7f020090;
        public static final int fontProviderPackage = 0x7f020091;
        public static final int fontProviderQuery = 0x7f020092;
        public static final int fontStyle = 0x7f020093;
        public static final int fontWeight = 0x7f020095;

        private attr() {}
    }

    public static final class layout {
        public static final int notification_action = 0x7f090023;
        public static final int notification_action_tombstone = 0x7f090024;
        public static final int notification_media_action = 0x7f090025;
        public static final int notification_media_cancel_action = 0x7f090026;
        public static final int notification_template_big_media = 0x7f090027;
        public static final int notification_template_big_media_custom = 0x7f090028;
        public static final int notification_template_big_media_narrow = 0x7f090029;
        public static final int notification_template_big_media_narrow_custom = 0x7f09002a;
        public static final int notification_template_custom_big = 0x7f09002b;
        public static final int notification_template_icon_group = 0x7f09002c;
        public static final int notification_template_lines_media = 0x7f09002d;
        public static final int notification_template_media = 0x7f09002e;
        public static final int notification_template_media_custom = 0x7f09002f;
        public static final int notification_template_part_chronometer = 0x7f090030;
        public static final int notification_template_part_time = 0x7f090031;

        private layout() {}
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f080002;
        public static final int status_bar_notification_info_maxnum = 0x7f080004;

        private integer() {}
    }

    public static final class styleable {
        public static final int[] FontFamily = {
            0x7f02008d, 0x7f02008e, 0x7f02008f, 0x7f020090,
            0x7f020091, 0x7f020092
        };
        public static final int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
            0x01010570, 0x7f02008b, 0x7f020093, 0x7f020094,
            0x7f020095, 0x7f02011b
        };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        private styleable() {}
    }

    public static final class id {
        public static final int action0 = 0x7f070006;
        public static final int action_container = 0x7f07000e;
        public static final int action_divider = 0x7f070010;
        public static final int action_image = 0x7f070011;
        public static final int action_text = 0x7f070017;
        public static final int actions = 0x7f070018;
        public static final int async = 0x7f07001e;
        public static final int blocking = 0x7f070021;
        public static final int cancel_action = 0x7f07002b;
        public static final int chronometer = 0x7f070031;
        public static final int end_padder = 0x7f07004a;
        public static final int forever = 0x7f070050;
        public static final int icon = 0x7f070054;
        public static final int icon_group = 0x7f070055;
        public static final int info = 0x7f070058;
        public static final int italic = 0x7f07005a;
        public static final int line1 = 0x7f07005d;
        public static final int line3 = 0x7f07005e;
        public static final int media_actions = 0x7f070061;
        public static final int normal = 0x7f070068;
        public static final int notification_background = 0x7f070069;
        public static final int notification_main_column = 0x7f07006a;
        public static final int notification_main_column_container = 0x7f07006b;
        public static final int right_icon = 0x7f070074;
        public static final int right_side = 0x7f070075;
        public static final int status_bar_latest_event_content = 0x7f070091;
        public static final int tag_transition_group = 0x7f070095;
        public static final int text = 0x7f070098;
        public static final int text2 = 0x7f070099;
        public static final int time = 0x7f07009b;
        public static final int title = 0x7f07009c;

        private id() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0b0027;
        public static final int status_bar_notification_info_overflow = 0x7f0b0043;

        private string() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f060067;
        public static final int notification_bg = 0x7f060068;
        public static final int notification_bg_low = 0x7f060069;
        public static final int notification_bg_low_normal = 0x7f06006a;
        public static final int notification_bg_low_pressed = 0x7f06006b;
        public static final int notification_bg_normal = 0x7f06006c;
        public static final int notification_bg_normal_pressed = 0x7f06006d;
        public static final int notification_icon_background = 0x7f06006e;
        public static final int notification_template_icon_bg = 0x7f06006f;
        public static final int notification_template_icon_low_bg = 0x7f060070;
        public static final int notification_tile_bg = 0x7f060071;
        public static final int notify_panel_notification_icon_bg = 0x7f060072;

        private drawable() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f040052;
        public static final int notification_icon_bg_color = 0x7f040053;
        public static final int notification_material_background_media_default_color = 0x7f040054;
        public static final int primary_text_default_material_dark = 0x7f040059;
        public static final int ripple_material_light = 0x7f04005e;
        public static final int secondary_text_default_material_dark = 0x7f04005f;
        public static final int secondary_text_default_material_light = 0x7f040060;

        private color() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f0c00f0;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0c00f1;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0c00f2;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0c00f3;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0c00f4;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f0c00f5;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0c00f6;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0c00f7;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0c00f8;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0c00f9;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0c0163;
        public static final int Widget_Compat_NotificationActionText = 0x7f0c0164;

        private style() {}
    }
}
