/*
 * Assigns a fixed int to each of 581 drawable names, one public static final field per name, for
 * other code to read directly; the class has no methods, no mutable state and no required call
 * order. Every value shares the upper sixteen bits 0x7f08, and the lower sixteen bits rise by
 * exactly one from each field to the next, from 0x0014 at the first field to 0x0258 at the last.
 * This makes all values distinct and lets a value's position in the listing be computed from it.
 * The names are listed in character-code order, with an underscore sorting before any letter and a
 * shorter prefix before its extensions, and the numbers follow that listing.
 */
package com.lorrelix.social.xjfad;

/**
 * The class is final and all its members are static, so it is never subclassed and no instance is
 * needed to read a value. Each field is a static final int set from a constant expression, which
 * makes it a compile-time constant: the Java compiler copies the number into every class that
 * reads it, and such fields can also serve as switch case labels. Editing a value here therefore
 * reaches only the callers that are compiled again. Because the top byte is 0x7f, every value is
 * positive as a signed int, the largest being 2131231320, below 2147483647. Ordinary int
 * comparison therefore matches hex order, and subtracting one value from another cannot overflow.
 */
public final class R$drawable {
  /**
   * This field opens the run with low half 0x0014, which is 20, so the numbering does not start at
   * zero. In decimal the full value is 0x7f080000 plus 20, or 2130706432 + 524288 + 20 =
   * 2131230740. For any value v in the class, v minus 0x7f080014 gives its zero-based position in
   * the listing. This field is position 0, and a result outside 0 to 580 means the value is not
   * one of these fields.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080014;

  /**
   * The value is the previous one plus one, 0x15 or 21, at position 1. The same single step holds
   * between every pair of neighbouring fields down to the last, so no two fields share a value.
   */
  public static final int abc_action_bar_item_background_material = 0x7f080015;

  public static final int abc_btn_borderless_material = 0x7f080016;

  public static final int abc_btn_check_material = 0x7f080017;

  public static final int abc_btn_check_material_anim = 0x7f080018;

  /**
   * The suffixes 000 and 015 have the same width and are zero-padded, so character order and
   * numeric order agree here. 000 takes 0x19 and 015 takes 0x1a, unlike the unpadded emoji sheet
   * suffixes further down.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080019;

  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08001a;

  public static final int abc_btn_colored_material = 0x7f08001b;

  public static final int abc_btn_default_mtrl_shape = 0x7f08001c;

  public static final int abc_btn_radio_material = 0x7f08001d;

  public static final int abc_btn_radio_material_anim = 0x7f08001e;

  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08001f;

  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080020;

  /**
   * Five-digit zero-padded suffixes, 00001 at 0x21 and 00012 at 0x22, sort as their numbers do
   * because their widths match.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080021;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080022;

  public static final int abc_cab_background_internal_bg = 0x7f080023;

  public static final int abc_cab_background_top_material = 0x7f080024;

  public static final int abc_cab_background_top_mtrl_alpha = 0x7f080025;

  public static final int abc_control_background_material = 0x7f080026;

  public static final int abc_dialog_material_background = 0x7f080027;

  public static final int abc_edit_text_material = 0x7f080028;

  public static final int abc_ic_ab_back_material = 0x7f080029;

  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08002a;

  public static final int abc_ic_clear_material = 0x7f08002b;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08002c;

  public static final int abc_ic_go_search_api_material = 0x7f08002d;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08002e;

  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08002f;

  public static final int abc_ic_menu_overflow_material = 0x7f080030;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080031;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080032;

  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080033;

  public static final int abc_ic_search_api_material = 0x7f080034;

  /**
   * The 16dp, 36dp and 48dp variants take 0x35, 0x36 and 0x37. The sizes are all two digits, so
   * string order equals size order; the star_half set follows at 0x38 to 0x3a because 'b' precedes
   * 'h'.
   */
  public static final int abc_ic_star_black_16dp = 0x7f080035;

  public static final int abc_ic_star_black_36dp = 0x7f080036;

  public static final int abc_ic_star_black_48dp = 0x7f080037;

  public static final int abc_ic_star_half_black_16dp = 0x7f080038;

  public static final int abc_ic_star_half_black_36dp = 0x7f080039;

  public static final int abc_ic_star_half_black_48dp = 0x7f08003a;

  public static final int abc_ic_voice_search_api_material = 0x7f08003b;

  public static final int abc_item_background_holo_dark = 0x7f08003c;

  public static final int abc_item_background_holo_light = 0x7f08003d;

  /**
   * abc_list_divider_material at 0x3e comes before abc_list_divider_mtrl_alpha at 0x3f. The two
   * names first differ at their second letters, 'a' against 't', so the longer word still sorts
   * first.
   */
  public static final int abc_list_divider_material = 0x7f08003e;

  public static final int abc_list_divider_mtrl_alpha = 0x7f08003f;

  public static final int abc_list_focused_holo = 0x7f080040;

  public static final int abc_list_longpressed_holo = 0x7f080041;

  public static final int abc_list_pressed_holo_dark = 0x7f080042;

  public static final int abc_list_pressed_holo_light = 0x7f080043;

  /**
   * The three selector_ pairs are ordered background_transition, disabled, then plain holo, at
   * 0x44 to 0x49, by their first letters b, d and h. Within each pair dark precedes light.
   */
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f080044;

  public static final int abc_list_selector_background_transition_holo_light = 0x7f080045;

  public static final int abc_list_selector_disabled_holo_dark = 0x7f080046;

  public static final int abc_list_selector_disabled_holo_light = 0x7f080047;

  public static final int abc_list_selector_holo_dark = 0x7f080048;

  public static final int abc_list_selector_holo_light = 0x7f080049;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08004a;

  public static final int abc_popup_background_mtrl_mult = 0x7f08004b;

  public static final int abc_ratingbar_indicator_material = 0x7f08004c;

  public static final int abc_ratingbar_material = 0x7f08004d;

  public static final int abc_ratingbar_small_material = 0x7f08004e;

  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08004f;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080050;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080051;

  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080052;

  public static final int abc_scrubber_track_mtrl_alpha = 0x7f080053;

  public static final int abc_seekbar_thumb_material = 0x7f080054;

  public static final int abc_seekbar_tick_mark_material = 0x7f080055;

  public static final int abc_seekbar_track_material = 0x7f080056;

  public static final int abc_spinner_mtrl_am_alpha = 0x7f080057;

  public static final int abc_spinner_textfield_background_material = 0x7f080058;

  public static final int abc_switch_thumb_material = 0x7f080059;

  public static final int abc_switch_track_mtrl_alpha = 0x7f08005a;

  public static final int abc_tab_indicator_material = 0x7f08005b;

  public static final int abc_tab_indicator_mtrl_alpha = 0x7f08005c;

  /**
   * abc_text_cursor_material at 0x5d and the abc_text_select_handle_ fields at 0x5e to 0x63 all
   * come before abc_textfield_ because the underscore after "text" (0x5F) sorts before the letter
   * 'f' (0x66).
   */
  public static final int abc_text_cursor_material = 0x7f08005d;

  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f08005e;

  public static final int abc_text_select_handle_left_mtrl_light = 0x7f08005f;

  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080060;

  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080061;

  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080062;

  public static final int abc_text_select_handle_right_mtrl_light = 0x7f080063;

  /**
   * This field is the first abc_textfield_ name, at 0x64 or 100, position 80, placed only after
   * every abc_text_ name has been numbered.
   */
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f080064;

  public static final int abc_textfield_default_mtrl_alpha = 0x7f080065;

  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080066;

  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080067;

  public static final int abc_textfield_search_material = 0x7f080068;

  /**
   * This field closes the abc_ prefix group at 0x69, which is 105. The group spans 0x69 - 0x14 + 1
   * = 86 fields, and the next field continues at 106 with no gap.
   */
  public static final int abc_vector_test = 0x7f080069;

  public static final int accent_frame_shape = 0x7f08006a;

  public static final int accent_number = 0x7f08006b;

  public static final int accent_right_arrow = 0x7f08006c;

  public static final int accent_round_top_8dp_shape = 0x7f08006d;

  public static final int all_new_edit_shape = 0x7f08006e;

  /**
   * Because 't' (0x74) sorts before 'u' (0x75), attract_btn takes 0x6f and precedes
   * attract_button_shape at 0x70.
   */
  public static final int attract_btn = 0x7f08006f;

  public static final int attract_button_shape = 0x7f080070;

  public static final int attract_top_shape = 0x7f080071;

  /**
   * attraction_icon is 0x72, one after attract_top_shape at 0x71. Comparing "attract_" with
   * "attracti", the underscore (0x5F) sorts before 'i' (0x69), so the shorter stem with its
   * underscore wins.
   */
  public static final int attraction_icon = 0x7f080072;

  public static final int avd_hide_password = 0x7f080073;

  public static final int avd_show_password = 0x7f080074;

  public static final int banner_dot_selector = 0x7f080075;

  public static final int bottom_bar_text_color_selector = 0x7f080076;

  /**
   * The eight btn_checkbox_ and btn_radio_ fields fill 0x77 to 0x7e. Within each state, the _mtrl
   * name comes before the _to_..._animation name because 'm' precedes 't', and checked comes
   * before unchecked, as does off before on.
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f080077;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080078;

  public static final int btn_checkbox_unchecked_mtrl = 0x7f080079;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f08007a;

  public static final int btn_radio_off_mtrl = 0x7f08007b;

  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f08007c;

  public static final int btn_radio_on_mtrl = 0x7f08007d;

  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f08007e;

  public static final int cancel_button_background = 0x7f08007f;

  public static final int chat_add_icon = 0x7f080080;

  public static final int chat_record_selector = 0x7f080081;

  public static final int chat_send_icon = 0x7f080082;

  public static final int chat_voice_icon = 0x7f080083;

  public static final int close_icon = 0x7f080084;

  public static final int common_button_selector = 0x7f080085;

  public static final int common_frame_button = 0x7f080086;

  public static final int common_pressed_background = 0x7f080087;

  public static final int common_state_selector = 0x7f080088;

  public static final int common_white_button_selector = 0x7f080089;

  public static final int common_white_round_dialog_background = 0x7f08008a;

  public static final int conversation_tab_icon_selected = 0x7f08008b;

  public static final int conversation_tab_icon_unselect = 0x7f08008c;

  public static final int countdown_time_shape = 0x7f08008d;

  public static final int country_code_search_background = 0x7f08008e;

  public static final int custom_icon = 0x7f08008f;

  public static final int default_album_background = 0x7f080090;

  public static final int delete_icon = 0x7f080091;

  public static final int delete_input_icon = 0x7f080092;

  public static final int design_bottom_navigation_item_background = 0x7f080093;

  public static final int design_fab_background = 0x7f080094;

  public static final int design_ic_visibility = 0x7f080095;

  public static final int design_ic_visibility_off = 0x7f080096;

  public static final int design_password_eye = 0x7f080097;

  public static final int design_snackbar_background = 0x7f080098;

  public static final int dislike_icon = 0x7f080099;

  public static final int dot_background = 0x7f08009a;

  public static final int dot_indicator = 0x7f08009b;

  public static final int down_icon = 0x7f08009c;

  public static final int download_icon = 0x7f08009d;

  /**
   * emoji_backspace at 0x9e is placed ahead of every emoji_ios_ field because 'b' sorts before
   * 'i'.
   */
  public static final int emoji_backspace = 0x7f08009e;

  /**
   * The eight emoji_ios_category_ fields take 0x9f to 0xa6. All of them precede the sheet fields
   * because 'c' sorts before 's'.
   */
  public static final int emoji_ios_category_activities = 0x7f08009f;

  public static final int emoji_ios_category_animalsandnature = 0x7f0800a0;

  public static final int emoji_ios_category_flags = 0x7f0800a1;

  public static final int emoji_ios_category_foodanddrink = 0x7f0800a2;

  public static final int emoji_ios_category_objects = 0x7f0800a3;

  public static final int emoji_ios_category_smileysandpeople = 0x7f0800a4;

  public static final int emoji_ios_category_symbols = 0x7f0800a5;

  public static final int emoji_ios_category_travelandplaces = 0x7f0800a6;

  /**
   * emoji_ios_sheet_0 is 0xa7, which is 167. Subtracting 20 gives position 147, so it is the 148th
   * field. The sheets run 0 to 50, 51 fields ending at 0xd9 (217), since 217 - 167 + 1 = 51.
   */
  public static final int emoji_ios_sheet_0 = 0x7f0800a7;

  public static final int emoji_ios_sheet_1 = 0x7f0800a8;

  /**
   * sheet_10 is 0xa9, only two above sheet_0, because the unpadded suffixes sort as text: 0, 1, 10
   * to 19, then 2. A sheet's value therefore cannot be found by adding its number to sheet_0's
   * value. For example, sheet_2 is 0xb3, which is 0xa7 + 12, not 0xa7 + 2.
   */
  public static final int emoji_ios_sheet_10 = 0x7f0800a9;

  public static final int emoji_ios_sheet_11 = 0x7f0800aa;

  public static final int emoji_ios_sheet_12 = 0x7f0800ab;

  public static final int emoji_ios_sheet_13 = 0x7f0800ac;

  public static final int emoji_ios_sheet_14 = 0x7f0800ad;

  public static final int emoji_ios_sheet_15 = 0x7f0800ae;

  public static final int emoji_ios_sheet_16 = 0x7f0800af;

  public static final int emoji_ios_sheet_17 = 0x7f0800b0;

  public static final int emoji_ios_sheet_18 = 0x7f0800b1;

  public static final int emoji_ios_sheet_19 = 0x7f0800b2;

  public static final int emoji_ios_sheet_2 = 0x7f0800b3;

  public static final int emoji_ios_sheet_20 = 0x7f0800b4;

  public static final int emoji_ios_sheet_21 = 0x7f0800b5;

  public static final int emoji_ios_sheet_22 = 0x7f0800b6;

  public static final int emoji_ios_sheet_23 = 0x7f0800b7;

  public static final int emoji_ios_sheet_24 = 0x7f0800b8;

  public static final int emoji_ios_sheet_25 = 0x7f0800b9;

  public static final int emoji_ios_sheet_26 = 0x7f0800ba;

  public static final int emoji_ios_sheet_27 = 0x7f0800bb;

  public static final int emoji_ios_sheet_28 = 0x7f0800bc;

  public static final int emoji_ios_sheet_29 = 0x7f0800bd;

  public static final int emoji_ios_sheet_3 = 0x7f0800be;

  public static final int emoji_ios_sheet_30 = 0x7f0800bf;

  public static final int emoji_ios_sheet_31 = 0x7f0800c0;

  public static final int emoji_ios_sheet_32 = 0x7f0800c1;

  public static final int emoji_ios_sheet_33 = 0x7f0800c2;

  public static final int emoji_ios_sheet_34 = 0x7f0800c3;

  public static final int emoji_ios_sheet_35 = 0x7f0800c4;

  public static final int emoji_ios_sheet_36 = 0x7f0800c5;

  public static final int emoji_ios_sheet_37 = 0x7f0800c6;

  public static final int emoji_ios_sheet_38 = 0x7f0800c7;

  public static final int emoji_ios_sheet_39 = 0x7f0800c8;

  public static final int emoji_ios_sheet_4 = 0x7f0800c9;

  public static final int emoji_ios_sheet_40 = 0x7f0800ca;

  public static final int emoji_ios_sheet_41 = 0x7f0800cb;

  public static final int emoji_ios_sheet_42 = 0x7f0800cc;

  public static final int emoji_ios_sheet_43 = 0x7f0800cd;

  public static final int emoji_ios_sheet_44 = 0x7f0800ce;

  public static final int emoji_ios_sheet_45 = 0x7f0800cf;

  public static final int emoji_ios_sheet_46 = 0x7f0800d0;

  public static final int emoji_ios_sheet_47 = 0x7f0800d1;

  public static final int emoji_ios_sheet_48 = 0x7f0800d2;

  public static final int emoji_ios_sheet_49 = 0x7f0800d3;

  /**
   * sheet_5 is 0xd4. Only sheet_50 falls between it and sheet_6 at 0xd6, because no other sheet
   * number starts with 5 once 50 is the highest.
   */
  public static final int emoji_ios_sheet_5 = 0x7f0800d4;

  public static final int emoji_ios_sheet_50 = 0x7f0800d5;

  public static final int emoji_ios_sheet_6 = 0x7f0800d6;

  public static final int emoji_ios_sheet_7 = 0x7f0800d7;

  public static final int emoji_ios_sheet_8 = 0x7f0800d8;

  /**
   * sheet_9 closes the sheets at 0xd9 even though 50 is the largest suffix. A loop over sheet
   * numbers has to map each number to its field by name rather than by offset.
   */
  public static final int emoji_ios_sheet_9 = 0x7f0800d9;

  public static final int emoji_keyboard_selector = 0x7f0800da;

  public static final int emoji_recent = 0x7f0800db;

  public static final int emoji_tab_icon = 0x7f0800dc;

  public static final int emoji_tab_selector = 0x7f0800dd;

  public static final int feedback_icon = 0x7f0800de;

  public static final int gender_female = 0x7f0800df;

  public static final int gender_male = 0x7f0800e0;

  public static final int gender_selector = 0x7f0800e1;

  public static final int gif_background_shape = 0x7f0800e2;

  public static final int git_tab_icon = 0x7f0800e3;

  /**
   * The ten good_voice_ fields run from 0xe4 to 0xed: female1 to female5, then general, then male1
   * to male4, following the first letters f, g and m. The single-digit suffixes keep numeric order
   * within each set.
   */
  public static final int good_voice_female1 = 0x7f0800e4;

  public static final int good_voice_female2 = 0x7f0800e5;

  public static final int good_voice_female3 = 0x7f0800e6;

  public static final int good_voice_female4 = 0x7f0800e7;

  public static final int good_voice_female5 = 0x7f0800e8;

  public static final int good_voice_general = 0x7f0800e9;

  public static final int good_voice_male1 = 0x7f0800ea;

  public static final int good_voice_male2 = 0x7f0800eb;

  public static final int good_voice_male3 = 0x7f0800ec;

  public static final int good_voice_male4 = 0x7f0800ed;

  public static final int gray_area_shape = 0x7f0800ee;

  public static final int gray_edit_area = 0x7f0800ef;

  public static final int hangup_icon_84 = 0x7f0800f0;

  public static final int hide_pwd_icon = 0x7f0800f1;

  public static final int ic_launcher_foreground = 0x7f0800f2;

  public static final int ic_mtrl_checked_circle = 0x7f0800f3;

  public static final int ic_mtrl_chip_checked_black = 0x7f0800f4;

  public static final int ic_mtrl_chip_checked_circle = 0x7f0800f5;

  public static final int ic_mtrl_chip_close_circle = 0x7f0800f6;

  /**
   * icon_emoji_72 at 0xf7 follows ic_mtrl_chip_close_circle at 0xf6. After "ic", the underscore
   * (0x5F) in the ic_ names sorts before the 'o' (0x6F) of "icon", so every ic_ name is numbered
   * first.
   */
  public static final int icon_emoji_72 = 0x7f0800f7;

  public static final int icon_gray_shape = 0x7f0800f8;

  public static final int icon_keyboard_72 = 0x7f0800f9;

  public static final int icon_mic_on_72 = 0x7f0800fa;

  public static final int icon_my_face_auth = 0x7f0800fb;

  public static final int icon_v_3d_menu_72 = 0x7f0800fc;

  public static final int im_system_message_background = 0x7f0800fd;

  public static final int im_text_received_message_background = 0x7f0800fe;

  /**
   * This field is 0xff, or 255, the last value whose low byte fits below 0x100.
   */
  public static final int im_text_send_message_background = 0x7f0800ff;

  /**
   * image_holder_shape is 0x100, which is 256, or 2131230976 in full. The step from 0xff is still
   * exactly one, so plain int arithmetic needs no special case at this byte boundary. It also
   * follows the im_ names because the underscore in "im_" sorts before the 'a' in "ima".
   */
  public static final int image_holder_shape = 0x7f080100;

  public static final int item_photo_shape = 0x7f080101;

  public static final int item_quick_index_bar_background = 0x7f080102;

  public static final int item_quick_index_bar_text_color = 0x7f080103;

  public static final int item_selected_icon = 0x7f080104;

  public static final int item_state_selector = 0x7f080105;

  public static final int item_unselected_icon = 0x7f080106;

  public static final int left_arrow_icon = 0x7f080107;

  public static final int like_action_mask = 0x7f080108;

  public static final int like_icon = 0x7f080109;

  public static final int like_me_anim_icon = 0x7f08010a;

  public static final int like_me_popup_window_bg = 0x7f08010b;

  public static final int like_me_remind_shape = 0x7f08010c;

  /**
   * The eleven liveness_ fields occupy 0x10d to 0x117. In each pair, close or down or left comes
   * before open or up or right by plain letter order.
   */
  public static final int liveness_blink_eye_close = 0x7f08010d;

  public static final int liveness_blink_eye_open = 0x7f08010e;

  public static final int liveness_home_closeicon = 0x7f08010f;

  public static final int liveness_home_loadingicon = 0x7f080110;

  public static final int liveness_image_center = 0x7f080111;

  public static final int liveness_mouth_close = 0x7f080112;

  public static final int liveness_mouth_open = 0x7f080113;

  public static final int liveness_nod_down = 0x7f080114;

  public static final int liveness_nod_up = 0x7f080115;

  public static final int liveness_shakehead_left = 0x7f080116;

  public static final int liveness_shakehead_right = 0x7f080117;

  /**
   * loading_anim at 0x118 precedes loading_anim_background at 0x119 because a name that is a
   * prefix of another sorts first.
   */
  public static final int loading_anim = 0x7f080118;

  public static final int loading_anim_background = 0x7f080119;

  public static final int login_background_shape = 0x7f08011a;

  public static final int login_button_background = 0x7f08011b;

  public static final int login_dot_selector = 0x7f08011c;

  public static final int login_guide_1 = 0x7f08011d;

  public static final int login_guide_2 = 0x7f08011e;

  public static final int login_guide_3 = 0x7f08011f;

  public static final int login_out_background = 0x7f080120;

  public static final int main_tab_conversations_selector = 0x7f080121;

  public static final int main_tab_mine_selector = 0x7f080122;

  public static final int main_tab_sawa_selector = 0x7f080123;

  public static final int match_search_background_shape = 0x7f080124;

  public static final int material_ic_calendar_black_24dp = 0x7f080125;

  public static final int material_ic_clear_black_24dp = 0x7f080126;

  public static final int material_ic_edit_black_24dp = 0x7f080127;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f080128;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f080129;

  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f08012a;

  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f08012b;

  /**
   * The eleven fields from this one through 0x136 share one prefix and are numbered 0x12c to 0x136
   * in letter order of what follows it.
   */
  public static final int megvii_liveness_left_shadow = 0x7f08012c;

  public static final int megvii_liveness_selector_checkbox = 0x7f08012d;

  public static final int megvii_liveness_selector_start_button = 0x7f08012e;

  public static final int megvii_liveness_shape_agreement_toast_bg = 0x7f08012f;

  public static final int megvii_liveness_shape_dialog_bg = 0x7f080130;

  public static final int megvii_liveness_shape_start_button_disable = 0x7f080131;

  public static final int megvii_liveness_shape_start_button_enable = 0x7f080132;

  public static final int megvii_liveness_shape_start_button_pressed = 0x7f080133;

  public static final int megvii_liveness_shape_toast_bg = 0x7f080134;

  public static final int megvii_liveness_start_button_bg = 0x7f080135;

  public static final int megvii_liveness_toast_bg = 0x7f080136;

  public static final int menu_light_window_background = 0x7f080137;

  public static final int menu_night_window_background = 0x7f080138;

  public static final int message_send_background = 0x7f080139;

  public static final int message_tab_text_color = 0x7f08013a;

  public static final int migrating_progressbar = 0x7f08013b;

  public static final int mine_tab_icon_selected = 0x7f08013c;

  public static final int mine_tab_icon_unselect = 0x7f08013d;

  public static final int mode_change_message_shape = 0x7f08013e;

  public static final int mtrl_dialog_background = 0x7f08013f;

  public static final int mtrl_dropdown_arrow = 0x7f080140;

  public static final int mtrl_ic_arrow_drop_down = 0x7f080141;

  public static final int mtrl_ic_arrow_drop_up = 0x7f080142;

  public static final int mtrl_ic_cancel = 0x7f080143;

  public static final int mtrl_ic_error = 0x7f080144;

  public static final int mtrl_popupmenu_background = 0x7f080145;

  public static final int mtrl_popupmenu_background_dark = 0x7f080146;

  public static final int mtrl_tabs_default_indicator = 0x7f080147;

  public static final int navigation_empty_icon = 0x7f080148;

  public static final int new_icon = 0x7f080149;

  public static final int new_white_back_icon = 0x7f08014a;

  public static final int note_book_info_shape = 0x7f08014b;

  public static final int notification_action_background = 0x7f08014c;

  public static final int notification_bg = 0x7f08014d;

  public static final int notification_bg_low = 0x7f08014e;

  public static final int notification_bg_low_normal = 0x7f08014f;

  public static final int notification_bg_low_pressed = 0x7f080150;

  public static final int notification_bg_normal = 0x7f080151;

  public static final int notification_bg_normal_pressed = 0x7f080152;

  public static final int notification_icon_background = 0x7f080153;

  public static final int notification_template_icon_bg = 0x7f080154;

  public static final int notification_template_icon_low_bg = 0x7f080155;

  public static final int notification_tile_bg = 0x7f080156;

  /**
   * notify_panel_notification_icon_bg at 0x157 comes after all notification_ fields because, after
   * "notif", 'i' sorts before 'y'.
   */
  public static final int notify_panel_notification_icon_bg = 0x7f080157;

  public static final int online_icon = 0x7f080158;

  public static final int personal_bottom_mask = 0x7f080159;

  public static final int personal_edit_icon = 0x7f08015a;

  public static final int phone_call_accept_icon = 0x7f08015b;

  public static final int phone_call_button_selector = 0x7f08015c;

  public static final int phone_call_dial_icon = 0x7f08015d;

  public static final int phone_call_float_icon = 0x7f08015e;

  /**
   * The phone_call_mute_ fields are off at 0x15f, on at 0x160 and selector at 0x161, ordered by
   * letter. The speak_ fields repeat that pattern at 0x162 to 0x164.
   */
  public static final int phone_call_mute_off = 0x7f08015f;

  public static final int phone_call_mute_on = 0x7f080160;

  public static final int phone_call_mute_selector = 0x7f080161;

  public static final int phone_call_speak_off = 0x7f080162;

  public static final int phone_call_speak_on = 0x7f080163;

  public static final int phone_call_speak_selector = 0x7f080164;

  public static final int photo_number_large = 0x7f080165;

  public static final int photo_number_small = 0x7f080166;

  /**
   * pic_add_36 is 0x167 and lands just before every picture_ field, because the underscore in
   * "pic_" sorts before the 't' in "pict".
   */
  public static final int pic_add_36 = 0x7f080167;

  /**
   * This field opens the picture_ prefix group, the largest here, at 0x168. It runs to 0x1b7:
   * 0x1b7 - 0x168 + 1 = 80 fields, positions 340 to 419.
   */
  public static final int picture_album_bg = 0x7f080168;

  public static final int picture_anim_progress = 0x7f080169;

  public static final int picture_audio_placeholder = 0x7f08016a;

  public static final int picture_btn_bottom_selector = 0x7f08016b;

  public static final int picture_btn_left_bottom_selector = 0x7f08016c;

  public static final int picture_btn_left_false = 0x7f08016d;

  public static final int picture_btn_left_true = 0x7f08016e;

  public static final int picture_btn_music_shape = 0x7f08016f;

  public static final int picture_btn_right_bottom_selector = 0x7f080170;

  public static final int picture_btn_right_false = 0x7f080171;

  public static final int picture_btn_right_true = 0x7f080172;

  public static final int picture_check_green = 0x7f080173;

  public static final int picture_checkbox_num_selector = 0x7f080174;

  public static final int picture_checkbox_selector = 0x7f080175;

  public static final int picture_dialog_custom_bg = 0x7f080176;

  public static final int picture_dialog_shadow = 0x7f080177;

  public static final int picture_gif_tag = 0x7f080178;

  public static final int picture_ic_camera = 0x7f080179;

  public static final int picture_ic_flash_auto = 0x7f08017a;

  public static final int picture_ic_flash_off = 0x7f08017b;

  public static final int picture_ic_flash_on = 0x7f08017c;

  public static final int picture_icon_arrow_down = 0x7f08017d;

  public static final int picture_icon_arrow_up = 0x7f08017e;

  public static final int picture_icon_audio = 0x7f08017f;

  public static final int picture_icon_audio_bg = 0x7f080180;

  public static final int picture_icon_back = 0x7f080181;

  public static final int picture_icon_back_arrow = 0x7f080182;

  public static final int picture_icon_black_delete = 0x7f080183;

  public static final int picture_icon_blue_org_normal = 0x7f080184;

  public static final int picture_icon_camera = 0x7f080185;

  public static final int picture_icon_check = 0x7f080186;

  public static final int picture_icon_checked = 0x7f080187;

  public static final int picture_icon_close = 0x7f080188;

  public static final int picture_icon_data_error = 0x7f080189;

  public static final int picture_icon_def = 0x7f08018a;

  public static final int picture_icon_def_qq = 0x7f08018b;

  public static final int picture_icon_delete = 0x7f08018c;

  public static final int picture_icon_delete_photo = 0x7f08018d;

  public static final int picture_icon_grey_org_normal = 0x7f08018e;

  public static final int picture_icon_more = 0x7f08018f;

  public static final int picture_icon_no_data = 0x7f080190;

  public static final int picture_icon_orange_arrow_down = 0x7f080191;

  public static final int picture_icon_orange_arrow_up = 0x7f080192;

  public static final int picture_icon_org_normal = 0x7f080193;

  public static final int picture_icon_org_selected = 0x7f080194;

  public static final int picture_icon_placeholder = 0x7f080195;

  public static final int picture_icon_progress = 0x7f080196;

  public static final int picture_icon_sel = 0x7f080197;

  public static final int picture_icon_sel_qq = 0x7f080198;

  public static final int picture_icon_shadow_bg = 0x7f080199;

  public static final int picture_icon_video = 0x7f08019a;

  public static final int picture_icon_video_play = 0x7f08019b;

  public static final int picture_icon_warning = 0x7f08019c;

  public static final int picture_icon_wechat_check = 0x7f08019d;

  public static final int picture_icon_wechat_down = 0x7f08019e;

  public static final int picture_icon_wechat_up = 0x7f08019f;

  public static final int picture_image_placeholder = 0x7f0801a0;

  public static final int picture_item_select_bg = 0x7f0801a1;

  public static final int picture_layer_progress = 0x7f0801a2;

  public static final int picture_num_oval = 0x7f0801a3;

  public static final int picture_num_oval_blue = 0x7f0801a4;

  public static final int picture_num_oval_blue_def = 0x7f0801a5;

  public static final int picture_orange_oval = 0x7f0801a6;

  /**
   * The picture_original_ fields start at 0x1a7, just after picture_orange_oval at 0x1a6, because
   * "ora" sorts before "ori".
   */
  public static final int picture_original_blue_checkbox = 0x7f0801a7;

  public static final int picture_original_checkbox = 0x7f0801a8;

  public static final int picture_original_wechat_checkbox = 0x7f0801a9;

  public static final int picture_original_wechat_normal = 0x7f0801aa;

  public static final int picture_original_wechat_selected = 0x7f0801ab;

  public static final int picture_preview_gallery_border_bg = 0x7f0801ac;

  public static final int picture_sb_thumb = 0x7f0801ad;

  public static final int picture_seek_bar_thumb_normal = 0x7f0801ae;

  public static final int picture_seek_bar_thumb_pressed = 0x7f0801af;

  public static final int picture_send_button_bg = 0x7f0801b0;

  public static final int picture_send_button_default_bg = 0x7f0801b1;

  public static final int picture_view_normal = 0x7f0801b2;

  public static final int picture_view_press = 0x7f0801b3;

  public static final int picture_wechat_num_oval_normal = 0x7f0801b4;

  public static final int picture_wechat_num_oval_selected = 0x7f0801b5;

  public static final int picture_wechat_num_selector = 0x7f0801b6;

  public static final int picture_wechat_select_cb = 0x7f0801b7;

  public static final int placeholder_female_icon = 0x7f0801b8;

  public static final int placeholder_male_icon = 0x7f0801b9;

  public static final int player_accent_seek_bar_indicator = 0x7f0801ba;

  public static final int player_accent_seek_bar_selector = 0x7f0801bb;

  public static final int player_white_seek_bar_indicator = 0x7f0801bc;

  public static final int player_white_seek_bar_selector = 0x7f0801bd;

  public static final int question_hollow_icon = 0x7f0801be;

  public static final int question_icon = 0x7f0801bf;

  public static final int real_p_icon = 0x7f0801c0;

  public static final int real_tag_shape = 0x7f0801c1;

  public static final int real_user_guide_shape = 0x7f0801c2;

  public static final int receive_miss_call = 0x7f0801c3;

  public static final int receive_read = 0x7f0801c4;

  public static final int receive_unread = 0x7f0801c5;

  public static final int record_play = 0x7f0801c6;

  public static final int record_playing_background = 0x7f0801c7;

  public static final int record_restart = 0x7f0801c8;

  public static final int record_send = 0x7f0801c9;

  public static final int record_start = 0x7f0801ca;

  public static final int red_button_selector = 0x7f0801cb;

  public static final int red_circle_selector = 0x7f0801cc;

  public static final int red_mark_background = 0x7f0801cd;

  public static final int red_mark_shape = 0x7f0801ce;

  public static final int register_icon_placeholder = 0x7f0801cf;

  public static final int request_safe_mode_button_container = 0x7f0801d0;

  public static final int request_safe_mode_receive_shape = 0x7f0801d1;

  public static final int request_safe_mode_send_shape = 0x7f0801d2;

  public static final int request_safe_mode_state_shape = 0x7f0801d3;

  public static final int reset_pwd_icon = 0x7f0801d4;

  public static final int round_send_button = 0x7f0801d5;

  public static final int safe_mode_switch_selector = 0x7f0801d6;

  public static final int sawa_gray_mask = 0x7f0801d7;

  public static final int sawa_tab_icon_selected = 0x7f0801d8;

  public static final int sawa_tab_icon_unselected = 0x7f0801d9;

  public static final int search_music_icon = 0x7f0801da;

  public static final int selector_send_msg = 0x7f0801db;

  public static final int send_img_msg_progress = 0x7f0801dc;

  public static final int send_read = 0x7f0801dd;

  public static final int send_unread = 0x7f0801de;

  public static final int sex_tag_shape = 0x7f0801df;

  public static final int shape_chat_input_background = 0x7f0801e0;

  public static final int shape_colorful_light_bg = 0x7f0801e1;

  public static final int show_pwd_icon = 0x7f0801e2;

  public static final int solid_white_circle_shape = 0x7f0801e3;

  public static final int splash_background_cn = 0x7f0801e4;

  /**
   * The three splash_background_ fields take 0x1e4 to 0x1e6 in the order cn, default, ug, by first
   * letters c, d and u.
   */
  public static final int splash_background_default = 0x7f0801e5;

  public static final int splash_background_ug = 0x7f0801e6;

  public static final int square_button_background = 0x7f0801e7;

  public static final int square_item_play = 0x7f0801e8;

  public static final int square_item_player_selector = 0x7f0801e9;

  public static final int square_item_stop = 0x7f0801ea;

  public static final int square_like_shape = 0x7f0801eb;

  public static final int square_player_selector = 0x7f0801ec;

  public static final int star_user_icon = 0x7f0801ed;

  public static final int start_bottom_cn = 0x7f0801ee;

  public static final int start_bottom_ug = 0x7f0801ef;

  public static final int start_top = 0x7f0801f0;

  public static final int step_1_icon = 0x7f0801f1;

  public static final int step_2_icon = 0x7f0801f2;

  public static final int step_done_icon = 0x7f0801f3;

  public static final int step_progress_icon = 0x7f0801f4;

  public static final int step_progress_selector = 0x7f0801f5;

  /**
   * svg_add_icon_18 at 0x1f6 opens the svg_ group. The group spans 0x1f6 to 0x22d, which is 0x22d
   * - 0x1f6 + 1 = 56 fields, and the two-digit suffixes 18 and 24 keep numeric order.
   */
  public static final int svg_add_icon_18 = 0x7f0801f6;

  public static final int svg_add_icon_24 = 0x7f0801f7;

  public static final int svg_animal_icon = 0x7f0801f8;

  public static final int svg_arrow_down = 0x7f0801f9;

  public static final int svg_camera_exit = 0x7f0801fa;

  public static final int svg_camera_icon_120 = 0x7f0801fb;

  public static final int svg_camera_person = 0x7f0801fc;

  public static final int svg_camera_placeholder = 0x7f0801fd;

  public static final int svg_camera_rotation = 0x7f0801fe;

  public static final int svg_cancel_icon = 0x7f0801ff;

  /**
   * svg_connect_error is 0x200, which is 512, at position 492, where the low half moves into the
   * next multiple of 0x100.
   */
  public static final int svg_connect_error = 0x7f080200;

  public static final int svg_delete_icon = 0x7f080201;

  public static final int svg_dialog_close = 0x7f080202;

  public static final int svg_done_icon = 0x7f080203;

  public static final int svg_down_arrow = 0x7f080204;

  /**
   * svg_downtime_bg at 0x205 follows svg_down_arrow at 0x204 because the underscore after "down"
   * sorts before 't'.
   */
  public static final int svg_downtime_bg = 0x7f080205;

  public static final int svg_drop_icon = 0x7f080206;

  public static final int svg_edit_icon = 0x7f080207;

  public static final int svg_expand_selector = 0x7f080208;

  public static final int svg_gender_female = 0x7f080209;

  public static final int svg_gender_male = 0x7f08020a;

  public static final int svg_heart_icon = 0x7f08020b;

  public static final int svg_homepage_dislike = 0x7f08020c;

  public static final int svg_homepage_like = 0x7f08020d;

  public static final int svg_image_error_s = 0x7f08020e;

  public static final int svg_in_safe_mode = 0x7f08020f;

  public static final int svg_left_arrow_icon = 0x7f080210;

  public static final int svg_likeme_dislike = 0x7f080211;

  public static final int svg_likeme_match = 0x7f080212;

  public static final int svg_match_success_dialog_title = 0x7f080213;

  public static final int svg_movie_icon = 0x7f080214;

  public static final int svg_music_icon = 0x7f080215;

  public static final int svg_out_safe_mode = 0x7f080216;

  public static final int svg_pause_icon = 0x7f080217;

  public static final int svg_phone_icon_120 = 0x7f080218;

  public static final int svg_phone_login = 0x7f080219;

  public static final int svg_picture_icon_120 = 0x7f08021a;

  public static final int svg_play_icon = 0x7f08021b;

  /**
   * svg_player_selector at 0x21c follows svg_play_icon at 0x21b because, after "play", the
   * underscore sorts before 'e'.
   */
  public static final int svg_player_selector = 0x7f08021c;

  public static final int svg_retry_login = 0x7f08021d;

  public static final int svg_safe_mode_flag = 0x7f08021e;

  public static final int svg_safe_mode_help = 0x7f08021f;

  public static final int svg_search_icon_24 = 0x7f080220;

  public static final int svg_send_error = 0x7f080221;

  public static final int svg_sex_selector = 0x7f080222;

  public static final int svg_sport_icon = 0x7f080223;

  public static final int svg_take_photo_icon = 0x7f080224;

  public static final int svg_thumb_error_h = 0x7f080225;

  public static final int svg_thumb_error_v = 0x7f080226;

  public static final int svg_up_arrow = 0x7f080227;

  public static final int svg_user_job_icon = 0x7f080228;

  public static final int svg_vip_flag = 0x7f080229;

  public static final int svg_voice_play_icon = 0x7f08022a;

  public static final int svg_voice_stop_icon = 0x7f08022b;

  public static final int svg_wechat_icon = 0x7f08022c;

  public static final int svg_wechat_round = 0x7f08022d;

  public static final int switch_input_visible_selector = 0x7f08022e;

  public static final int switch_thumb_shape = 0x7f08022f;

  public static final int switch_track_shape = 0x7f080230;

  public static final int test_custom_background = 0x7f080231;

  public static final int tippers_button_shape = 0x7f080232;

  public static final int tippers_popup_shape = 0x7f080233;

  public static final int to_min_icon = 0x7f080234;

  /**
   * to_min_icon at 0x234 sorts ahead of tooltip_frame_dark because "to_" has an underscore where
   * "too" has 'o'. top_left_right_round_white_background comes after both tooltip_ fields at 0x237
   * because 'o' precedes 'p'.
   */
  public static final int tooltip_frame_dark = 0x7f080235;

  public static final int tooltip_frame_light = 0x7f080236;

  public static final int top_left_right_round_white_background = 0x7f080237;

  /**
   * The ucrop_ group runs from 0x238 to 0x24d, 22 fields. Pairs such as ucrop_ic_crop and
   * ucrop_ic_crop_unselected follow the rule that a prefix sorts before its extensions.
   */
  public static final int ucrop_crop = 0x7f080238;

  public static final int ucrop_gif_bg = 0x7f080239;

  public static final int ucrop_ic_angle = 0x7f08023a;

  public static final int ucrop_ic_crop = 0x7f08023b;

  public static final int ucrop_ic_crop_unselected = 0x7f08023c;

  public static final int ucrop_ic_cross = 0x7f08023d;

  public static final int ucrop_ic_default_video = 0x7f08023e;

  public static final int ucrop_ic_done = 0x7f08023f;

  public static final int ucrop_ic_next = 0x7f080240;

  public static final int ucrop_ic_reset = 0x7f080241;

  public static final int ucrop_ic_rotate = 0x7f080242;

  public static final int ucrop_ic_rotate_unselected = 0x7f080243;

  public static final int ucrop_ic_scale = 0x7f080244;

  public static final int ucrop_ic_scale_unselected = 0x7f080245;

  public static final int ucrop_oval_true = 0x7f080246;

  public static final int ucrop_rotate = 0x7f080247;

  public static final int ucrop_scale = 0x7f080248;

  public static final int ucrop_shadow_upside = 0x7f080249;

  public static final int ucrop_vector_ic_crop = 0x7f08024a;

  public static final int ucrop_vector_loader = 0x7f08024b;

  public static final int ucrop_vector_loader_animated = 0x7f08024c;

  public static final int ucrop_wrapper_controls_shape = 0x7f08024d;

  public static final int user_level_progress = 0x7f08024e;

  public static final int verify_step_selector = 0x7f08024f;

  public static final int voice_gif = 0x7f080250;

  public static final int wechat_login_button_background = 0x7f080251;

  public static final int white_button_selector = 0x7f080252;

  public static final int white_cursor = 0x7f080253;

  public static final int white_dot_shape = 0x7f080254;

  public static final int white_female_icon = 0x7f080255;

  public static final int white_male_icon = 0x7f080256;

  public static final int white_round_top_8dp_shape = 0x7f080257;

  /**
   * This field closes the run at 0x258, which is 600, or 2131231320 in full. Its position is 600 -
   * 20 = 580, confirming 581 fields in all. Because the run has no gaps, the only unused values
   * next to it are 0x7f080013 below the first field and 0x7f080259 above this one. A value placed
   * between two existing fields would require shifting every later field's number.
   */
  public static final int white_sex_selector = 0x7f080258;
}
