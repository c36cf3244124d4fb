package com.welmerix.appenrich.android.sdk;

public final class R {
	public static final class attr {
		public static final int appenrich_textButton=0x7f010000;
	}
	public static final class bool {
		public static final int is_tablet=0x7f0b0000;
	}
	public static final class color {
		public static final int appenrich_dialog_background=0x7f07001c;
		public static final int appenrich_dialog_body_color_dark_gray=0x7f070017;
		public static final int appenrich_dialog_body_text=0x7f070001;
		public static final int appenrich_dialog_button_layout_bk=0x7f07001a;
		public static final int appenrich_dialog_button_negative=0x7f070003;
		public static final int appenrich_dialog_button_negative_border_focused=0x7f07000b;
		public static final int appenrich_dialog_button_negative_disabled=0x7f070005;
		public static final int appenrich_dialog_button_negative_disabled_text=0x7f070006;
		public static final int appenrich_dialog_button_negative_focused=0x7f070007;
		public static final int appenrich_dialog_button_negative_focused_text=0x7f070008;
		public static final int appenrich_dialog_button_negative_pressed=0x7f070009;
		public static final int appenrich_dialog_button_negative_pressed_text=0x7f07000a;
		public static final int appenrich_dialog_button_negative_text=0x7f070004;
		public static final int appenrich_dialog_button_positive=0x7f07000c;
		public static final int appenrich_dialog_button_positive_border_focused=0x7f070014;
		public static final int appenrich_dialog_button_positive_disabled=0x7f07000e;
		public static final int appenrich_dialog_button_positive_disabled_text=0x7f07000f;
		public static final int appenrich_dialog_button_positive_focused=0x7f070010;
		public static final int appenrich_dialog_button_positive_focused_text=0x7f070011;
		public static final int appenrich_dialog_button_positive_pressed=0x7f070012;
		public static final int appenrich_dialog_button_positive_pressed_text=0x7f070013;
		public static final int appenrich_dialog_button_positive_text=0x7f07000d;
		public static final int appenrich_dialog_button_text_color_black=0x7f070018;
		public static final int appenrich_dialog_form_text=0x7f070002;
		public static final int appenrich_dialog_padding_color_transparent=0x7f070019;
		public static final int appenrich_dialog_text_color_dark_gray=0x7f070015;
		public static final int appenrich_dialog_text_color_links=0x7f070016;
		public static final int appenrich_dialog_title_divider_bk=0x7f07001b;
		public static final int appenrich_dialog_title_text=0x7f070000;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin=0x7f080000;
		public static final int activity_vertical_margin=0x7f080001;
		public static final int appenrich_text_large=0x7f080002;
		public static final int appenrich_text_medium=0x7f080003;
		public static final int appenrich_text_medium_small=0x7f080004;
	}
	public static final class drawable {
		public static final int appenrich_btn_bkgd=0x7f02006b;
		public static final int appenrich_btn_normal_without_text=0x7f02006c;
		public static final int appenrich_btn_pressed_without_text=0x7f02006d;
		public static final int appenrich_dialog_background=0x7f02006e;
		public static final int appenrich_dialog_message_status_background=0x7f02024d;
		public static final int appenrich_dialog_negative_button=0x7f02006f;
		public static final int appenrich_dialog_negative_button_text=0x7f020070;
		public static final int appenrich_dialog_positive_button=0x7f020071;
		public static final int appenrich_dialog_positive_button_text=0x7f020072;
		public static final int appenrich_dialog_text_color_black=0x7f02024e;
		public static final int appenrich_edittext_background=0x7f020073;
	}
	public static final class id {
		public static final int body=0x7f0d00a3;
		public static final int buttonLayout=0x7f0d0096;
		public static final int cancel=0x7f0d009d;
		public static final int debug_dialog_title=0x7f0d0093;
		public static final int dialog_divider=0x7f0d0094;
		public static final int discard_dialog_body=0x7f0d009b;
		public static final int discard_dialog_title=0x7f0d009a;
		public static final int discard_message=0x7f0d009c;
		public static final int info=0x7f0d0098;
		public static final int infoItem=0x7f0d0099;
		public static final int info_list=0x7f0d0095;
		public static final int inital_dialog_body=0x7f0d00a0;
		public static final int initial_dialog_title=0x7f0d009f;
		public static final int no=0x7f0d00a1;
		public static final int rate=0x7f0d00a5;
		public static final int remind=0x7f0d00a4;
		public static final int reset=0x7f0d0097;
		public static final int send=0x7f0d009e;
		public static final int title=0x7f0d0050;
		public static final int yes=0x7f0d00a2;
	}
	public static final class layout {
		public static final int appenrich_rating_debug_dialog=0x7f030025;
		public static final int appenrich_rating_debug_info_list_item=0x7f030026;
		public static final int appenrich_rating_discard_dialog=0x7f030027;
		public static final int appenrich_rating_initial_dialog=0x7f030028;
		public static final int appenrich_rating_now_or_later_dialog=0x7f030029;
	}
	public static final class string {
		public static final int appenrich_cancel=0x7f09000a;
		public static final int appenrich_hide_info=0x7f090015;
		public static final int appenrich_info=0x7f090014;
		public static final int appenrich_no=0x7f090009;
		public static final int appenrich_ok=0x7f090007;
		public static final int appenrich_oops=0x7f090006;
		public static final int appenrich_rating_debug_dialog_title=0x7f090012;
		public static final int appenrich_rating_dialog_body=0x7f090001;
		public static final int appenrich_rating_dialog_later_button=0x7f090004;
		public static final int appenrich_rating_dialog_no_thanks_button=0x7f090003;
		public static final int appenrich_rating_dialog_rate_button=0x7f090002;
		public static final int appenrich_rating_dialog_title=0x7f090000;
		public static final int appenrich_rating_discard_dialog_body=0x7f09000f;
		public static final int appenrich_rating_discard_dialog_send_button=0x7f090010;
		public static final int appenrich_rating_discard_dialog_text_hint=0x7f090011;
		public static final int appenrich_rating_discard_dialog_title=0x7f09000e;
		public static final int appenrich_rating_error=0x7f09000d;
		public static final int appenrich_rating_initial_dialog_body=0x7f09000c;
		public static final int appenrich_rating_initial_dialog_title=0x7f09000b;
		public static final int appenrich_rating_provider_no_google_play=0x7f090005;
		public static final int appenrich_reset=0x7f090013;
		public static final int appenrich_yes=0x7f090008;
	}
	public static final class style {
		public static final int AppBaseTheme=0x7f0a0000;
		public static final int AppTheme=0x7f0a0001;
		public static final int TextAppearance=0x7f0a0002;
		public static final int TextAppearance_appenrich=0x7f0a0003;
		public static final int TextAppearance_appenrich_Body=0x7f0a0005;
		public static final int ThemeDialogCustom=0x7f0a0004;
		public static final int appenrich_textButton_large=0x7f0a0006;
		public static final int appenrich_textButton_normal=0x7f0a0007;
		public static final int Theme=0x7f0a0008;
		public static final int Theme_Large=0x7f0a000a;
		public static final int Theme_Normal=0x7f0a0009;
	}
}
