/*
 * Holds 465 named int constants in one final class that cannot be instantiated, each a distinct
 * identifier in the Android resource-ID form for a color entry, so other code can name a color by
 * field instead of by raw number. The values are consecutive, from 0x7f060000 to 0x7f0601d0. They
 * rise in the same order as the field names sorted by character code, which puts the names
 * starting with an uppercase letter ahead of all the lowercase ones. Every field is a compile-time
 * constant, so callers copy the number into their own bytecode when they compile rather than
 * reading it from here at run time.
 */
package com.pelsalia.kaavefali;

/**
 * Final, with only a private constructor, so the class can be neither subclassed nor instantiated
 * and works purely as a holder of static fields. Its binary name is the one the Java compiler
 * gives a nested class color inside a class R in this package, so those two cannot both exist
 * here.
 */
public final class R$color {
  /**
   * This is the first entry. All values in this class share the upper sixteen bits 0x7f06, and the
   * lower sixteen bits count up from 0x0000, so a field's position is its value minus 0x7f060000,
   * which is 0 here. Because this is a static final int set from a literal, the compiler inlines
   * 0x7f060000 into every class that reads it, and editing the literal changes nothing in those
   * classes until they are recompiled.
   */
  public static final int ARMSBackground = 0x7f060000;

  /**
   * Position 1. The seven ARMS-prefixed fields, 0x7f060000 through 0x7f060006, open the file
   * because uppercase A has the lowest character code of any initial used here. Within the group,
   * ARMSNativeAd names precede ARMSNativeBackground because A (65) sorts below B (66).
   */
  public static final int ARMSNativeAdBodyColor = 0x7f060001;

  public static final int ARMSNativeAdSponsoredColor = 0x7f060002;

  public static final int ARMSNativeAdTitleColor = 0x7f060003;

  public static final int ARMSNativeBackground = 0x7f060004;

  public static final int ARMSNativeButtonColor = 0x7f060005;

  public static final int ARMSTransparent = 0x7f060006;

  /**
   * Black is 0x7f060007, position 7, while lowercase black further down is 0x7f060035, position
   * 53. Java names are case-sensitive, so these are two separate fields with separate identifiers.
   * Swapping one for the other in a caller changes which entry is looked up, even though the names
   * differ only in case.
   */
  public static final int Black = 0x7f060007;

  public static final int Chocolate = 0x7f060008;

  public static final int DarkBrown = 0x7f060009;

  public static final int DarkGrey = 0x7f06000a;

  /**
   * DarkGrey (0x7f06000a) sits directly before DarkGreyTransparent (0x7f06000b) because a name
   * that is a prefix of another sorts first. The same rule puts shorter names ahead of their
   * longer extensions throughout the file. DarkerBrown follows at 0x7f06000c because uppercase G
   * (71) sorts below lowercase e (101).
   */
  public static final int DarkGreyTransparent = 0x7f06000b;

  public static final int DarkerBrown = 0x7f06000c;

  public static final int Grey = 0x7f06000d;

  public static final int Orange = 0x7f06000e;

  /**
   * White closes the uppercase-initial block at position 15 (0x0f), and the next field, at
   * position 16, is the first lowercase name. Its lowercase twin white sits near the end at
   * 0x7f0601cb, so the two identifiers are 0x1bc, or 444 entries, apart.
   */
  public static final int White = 0x7f06000f;

  /**
   * From here on the names start with lowercase letters and stay in character-code order. The abc_
   * group fills 0x7f060010 to 0x7f060027, twenty-four consecutive identifiers, and its last member
   * abc_tint_switch_track is followed by accent_material_dark because b sorts below c.
   */
  public static final int abc_background_cache_hint_selector_material_dark = 0x7f060010;

  public static final int abc_background_cache_hint_selector_material_light = 0x7f060011;

  public static final int abc_btn_colored_borderless_text_material = 0x7f060012;

  public static final int abc_btn_colored_text_material = 0x7f060013;

  public static final int abc_color_highlight_material = 0x7f060014;

  public static final int abc_hint_foreground_material_dark = 0x7f060015;

  public static final int abc_hint_foreground_material_light = 0x7f060016;

  public static final int abc_input_method_navigation_guard = 0x7f060017;

  public static final int abc_primary_text_disable_only_material_dark = 0x7f060018;

  public static final int abc_primary_text_disable_only_material_light = 0x7f060019;

  public static final int abc_primary_text_material_dark = 0x7f06001a;

  public static final int abc_primary_text_material_light = 0x7f06001b;

  /**
   * abc_search_url_text (0x7f06001c) precedes its _normal, _pressed and _selected extensions at
   * 0x1d, 0x1e and 0x1f because it is their common prefix. The extensions then sort by their first
   * differing letter: n, p, s.
   */
  public static final int abc_search_url_text = 0x7f06001c;

  public static final int abc_search_url_text_normal = 0x7f06001d;

  public static final int abc_search_url_text_pressed = 0x7f06001e;

  public static final int abc_search_url_text_selected = 0x7f06001f;

  public static final int abc_secondary_text_material_dark = 0x7f060020;

  public static final int abc_secondary_text_material_light = 0x7f060021;

  public static final int abc_tint_btn_checkable = 0x7f060022;

  public static final int abc_tint_default = 0x7f060023;

  public static final int abc_tint_edittext = 0x7f060024;

  public static final int abc_tint_seek_thumb = 0x7f060025;

  public static final int abc_tint_spinner = 0x7f060026;

  public static final int abc_tint_switch_track = 0x7f060027;

  public static final int accent_material_dark = 0x7f060028;

  public static final int accent_material_light = 0x7f060029;

  public static final int ampm_text_color = 0x7f06002a;

  public static final int androidx_core_ripple_material_light = 0x7f06002b;

  public static final int androidx_core_secondary_text_default_material_light = 0x7f06002c;

  public static final int apptheme_accent = 0x7f06002d;

  public static final int apptheme_primary = 0x7f06002e;

  public static final int apptheme_primary_dark = 0x7f06002f;

  public static final int apptheme_primary_darker = 0x7f060030;

  public static final int background_floating_material_dark = 0x7f060031;

  public static final int background_floating_material_light = 0x7f060032;

  public static final int background_material_dark = 0x7f060033;

  public static final int background_material_light = 0x7f060034;

  /**
   * Position 53. Unlike Black at 0x7f060007, this field falls among the other b names, after
   * background_material_light and before blue, so its place comes from full-name character order
   * and not from any grouping by color.
   */
  public static final int black = 0x7f060035;

  public static final int blue = 0x7f060036;

  public static final int blue_btn_bg_color = 0x7f060037;

  public static final int blue_btn_bg_pressed_color = 0x7f060038;

  /**
   * bpBlue (0x7f060039) lands well before bp_disabled_day (0x7f060046) and bpblack (0x7f060047).
   * Uppercase letters (65 to 90) sort below the underscore (95), which sorts below lowercase
   * letters (97 to 122), so fields with the shared bp prefix are not all adjacent.
   */
  public static final int bpBlue = 0x7f060039;

  public static final int bpBlue_focused = 0x7f06003a;

  public static final int bpDark_gray = 0x7f06003b;

  public static final int bpDarker_blue = 0x7f06003c;

  public static final int bpDarker_red = 0x7f06003d;

  public static final int bpLight_gray = 0x7f06003e;

  public static final int bpLine_background = 0x7f06003f;

  public static final int bpLine_dark = 0x7f060040;

  public static final int bpRed = 0x7f060041;

  public static final int bpRed_focused = 0x7f060042;

  public static final int bpTransparent = 0x7f060043;

  public static final int bpTransparent_black = 0x7f060044;

  public static final int bpWhite = 0x7f060045;

  public static final int bp_disabled_day = 0x7f060046;

  /**
   * Position 71. The three black-named fields, Black, black and bpblack, hold 0x7f060007,
   * 0x7f060035 and 0x7f060047. Nothing in this class maps one onto another, so code must name the
   * exact field it needs.
   */
  public static final int bpblack = 0x7f060047;

  public static final int bright_foreground_disabled_material_dark = 0x7f060048;

  public static final int bright_foreground_disabled_material_light = 0x7f060049;

  public static final int bright_foreground_inverse_material_dark = 0x7f06004a;

  public static final int bright_foreground_inverse_material_light = 0x7f06004b;

  public static final int bright_foreground_material_dark = 0x7f06004c;

  public static final int bright_foreground_material_light = 0x7f06004d;

  public static final int brown_btn_bg_color = 0x7f06004e;

  public static final int brown_btn_bg_pressed_color = 0x7f06004f;

  public static final int browser_actions_bg_grey = 0x7f060050;

  public static final int browser_actions_divider_color = 0x7f060051;

  public static final int browser_actions_text_color = 0x7f060052;

  public static final int browser_actions_title_color = 0x7f060053;

  public static final int buttonGray = 0x7f060054;

  public static final int buttonOrange = 0x7f060055;

  public static final int button_material_dark = 0x7f060056;

  public static final int button_material_light = 0x7f060057;

  public static final int button_text_color = 0x7f060058;

  public static final int calendar_header = 0x7f060059;

  public static final int calendar_selected_date_text = 0x7f06005a;

  public static final int cardview_dark_background = 0x7f06005b;

  public static final int cardview_light_background = 0x7f06005c;

  public static final int cardview_shadow_end_color = 0x7f06005d;

  public static final int cardview_shadow_start_color = 0x7f06005e;

  /**
   * The three chat_bubble_ fields take 0x7f06005f to 0x7f060061. teller sorts before user, and
   * chat_bubble_user_back precedes chat_bubble_user_back_selected as its prefix.
   */
  public static final int chat_bubble_teller_back = 0x7f06005f;

  public static final int chat_bubble_user_back = 0x7f060060;

  public static final int chat_bubble_user_back_selected = 0x7f060061;

  public static final int circle_background = 0x7f060062;

  public static final int com_facebook_blue = 0x7f060063;

  public static final int com_facebook_button_background_color = 0x7f060064;

  public static final int com_facebook_button_background_color_disabled = 0x7f060065;

  public static final int com_facebook_button_background_color_pressed = 0x7f060066;

  public static final int com_facebook_button_send_background_color = 0x7f060067;

  public static final int com_facebook_button_send_background_color_pressed = 0x7f060068;

  public static final int com_facebook_button_text_color = 0x7f060069;

  public static final int com_facebook_device_auth_text = 0x7f06006a;

  public static final int com_facebook_likeboxcountview_border_color = 0x7f06006b;

  public static final int com_facebook_likeboxcountview_text_color = 0x7f06006c;

  public static final int com_facebook_likeview_text_color = 0x7f06006d;

  public static final int com_facebook_messenger_blue = 0x7f06006e;

  public static final int com_facebook_primary_button_disabled_text_color = 0x7f06006f;

  public static final int com_facebook_primary_button_pressed_text_color = 0x7f060070;

  public static final int com_facebook_primary_button_text_color = 0x7f060071;

  public static final int com_facebook_send_button_text_color = 0x7f060072;

  public static final int com_smart_login_code = 0x7f060073;

  public static final int common_google_signin_btn_text_dark = 0x7f060074;

  public static final int common_google_signin_btn_text_dark_default = 0x7f060075;

  public static final int common_google_signin_btn_text_dark_disabled = 0x7f060076;

  public static final int common_google_signin_btn_text_dark_focused = 0x7f060077;

  public static final int common_google_signin_btn_text_dark_pressed = 0x7f060078;

  public static final int common_google_signin_btn_text_light = 0x7f060079;

  public static final int common_google_signin_btn_text_light_default = 0x7f06007a;

  public static final int common_google_signin_btn_text_light_disabled = 0x7f06007b;

  public static final int common_google_signin_btn_text_light_focused = 0x7f06007c;

  public static final int common_google_signin_btn_text_light_pressed = 0x7f06007d;

  public static final int common_google_signin_btn_tint = 0x7f06007e;

  public static final int cornflower_blue_light_40 = 0x7f06007f;

  public static final int cornflower_blue_two = 0x7f060080;

  /**
   * Digits sort below letters, so cornflower_blue_two_24 (0x7f060081) precedes
   * cornflower_blue_two_dark (0x7f060082). The bare cornflower_blue_two (0x7f060080) comes before
   * both as their prefix, and cornflower_blue_light_40 comes before it because l sorts below t.
   */
  public static final int cornflower_blue_two_24 = 0x7f060081;

  public static final int cornflower_blue_two_dark = 0x7f060082;

  public static final int creditsGold = 0x7f060083;

  /**
   * darkGray (0x7f060084) and dark_gray (0x7f060085) differ only in case and an underscore, yet
   * they are adjacent, separate fields. Uppercase G (71) sorts below the underscore (95), which
   * puts darkGray first. DarkGrey at 0x7f06000a and bpDark_gray at 0x7f06003b are further,
   * unrelated identifiers.
   */
  public static final int darkGray = 0x7f060084;

  public static final int dark_gray = 0x7f060085;

  public static final int dark_grey_two = 0x7f060086;

  public static final int dark_mint = 0x7f060087;

  public static final int date_picker_selector = 0x7f060088;

  public static final int date_picker_text_disabled = 0x7f060089;

  public static final int date_picker_text_normal = 0x7f06008a;

  public static final int date_picker_view_animator = 0x7f06008b;

  public static final int date_picker_year_selector = 0x7f06008c;

  public static final int default_button_background_dark = 0x7f06008d;

  public static final int default_button_background_light = 0x7f06008e;

  public static final int default_button_background_pressed_dark = 0x7f06008f;

  public static final int default_button_background_pressed_light = 0x7f060090;

  /**
   * The default_ group runs from default_button_background_dark (0x7f06008d) to
   * default_underline_indicator_selected_color (0x7f0600a1), twenty-one entries. Within it, the
   * _dark and _light variants of one name sit next to each other because they share everything up
   * to the last word.
   */
  public static final int default_circle_indicator_fill_color = 0x7f060091;

  public static final int default_circle_indicator_page_color = 0x7f060092;

  public static final int default_circle_indicator_stroke_color = 0x7f060093;

  public static final int default_divider_color_dark = 0x7f060094;

  public static final int default_divider_color_light = 0x7f060095;

  public static final int default_keyboard_indicator_color_dark = 0x7f060096;

  public static final int default_keyboard_indicator_color_light = 0x7f060097;

  public static final int default_line_indicator_selected_color = 0x7f060098;

  public static final int default_line_indicator_unselected_color = 0x7f060099;

  public static final int default_text_color_holo_dark = 0x7f06009a;

  public static final int default_text_color_holo_dark_disabled = 0x7f06009b;

  public static final int default_text_color_holo_light = 0x7f06009c;

  public static final int default_text_color_holo_light_disabled = 0x7f06009d;

  public static final int default_title_indicator_footer_color = 0x7f06009e;

  public static final int default_title_indicator_selected_color = 0x7f06009f;

  public static final int default_title_indicator_text_color = 0x7f0600a0;

  public static final int default_underline_indicator_selected_color = 0x7f0600a1;

  public static final int design_bottom_navigation_shadow_color = 0x7f0600a2;

  public static final int design_default_color_primary = 0x7f0600a3;

  public static final int design_default_color_primary_dark = 0x7f0600a4;

  public static final int design_error = 0x7f0600a5;

  public static final int design_fab_shadow_end_color = 0x7f0600a6;

  public static final int design_fab_shadow_mid_color = 0x7f0600a7;

  public static final int design_fab_shadow_start_color = 0x7f0600a8;

  public static final int design_fab_stroke_end_inner_color = 0x7f0600a9;

  public static final int design_fab_stroke_end_outer_color = 0x7f0600aa;

  public static final int design_fab_stroke_top_inner_color = 0x7f0600ab;

  public static final int design_fab_stroke_top_outer_color = 0x7f0600ac;

  public static final int design_snackbar_background_color = 0x7f0600ad;

  public static final int design_tint_password_toggle = 0x7f0600ae;

  public static final int details_bar_background = 0x7f0600af;

  public static final int dialog_date_text = 0x7f0600b0;

  public static final int dialog_divider = 0x7f0600b1;

  public static final int dialog_message_text = 0x7f0600b2;

  public static final int dialog_text_color_holo_dark = 0x7f0600b3;

  public static final int dialog_text_color_holo_light = 0x7f0600b4;

  public static final int dialog_title_text = 0x7f0600b5;

  public static final int dialog_unread_bubble = 0x7f0600b6;

  public static final int dialog_unread_text = 0x7f0600b7;

  public static final int dim_foreground_disabled_material_dark = 0x7f0600b8;

  public static final int dim_foreground_disabled_material_light = 0x7f0600b9;

  public static final int dim_foreground_material_dark = 0x7f0600ba;

  public static final int dim_foreground_material_light = 0x7f0600bb;

  /**
   * done_disabled_dark (0x7f0600bc) precedes the done_text_color family because d sorts below t at
   * the fifth character. done_text_color itself (0x7f0600bd) leads its own _dark, _disabled and
   * _normal extensions as their prefix.
   */
  public static final int done_disabled_dark = 0x7f0600bc;

  public static final int done_text_color = 0x7f0600bd;

  public static final int done_text_color_dark = 0x7f0600be;

  public static final int done_text_color_dark_disabled = 0x7f0600bf;

  public static final int done_text_color_dark_normal = 0x7f0600c0;

  public static final int done_text_color_disabled = 0x7f0600c1;

  public static final int done_text_color_normal = 0x7f0600c2;

  public static final int ef_black_alpha_50 = 0x7f0600c3;

  public static final int ef_black_alpha_aa = 0x7f0600c4;

  public static final int ef_colorAccent = 0x7f0600c5;

  public static final int ef_colorPrimary = 0x7f0600c6;

  public static final int ef_colorPrimaryDark = 0x7f0600c7;

  public static final int ef_colorTextPrimary = 0x7f0600c8;

  public static final int ef_grey = 0x7f0600c9;

  public static final int ef_teal = 0x7f0600ca;

  public static final int ef_white = 0x7f0600cb;

  public static final int emui_color_bg = 0x7f0600cc;

  /**
   * Only the suffixes 1, 10 and 7 exist for emui_color_gray_, at 0x7f0600cd, 0x7f0600ce and
   * 0x7f0600cf. Gaps in the numbering of names leave no gaps in the identifiers, which stay
   * consecutive, and 10 precedes 7 because the text 1 sorts below 7.
   */
  public static final int emui_color_gray_1 = 0x7f0600cd;

  public static final int emui_color_gray_10 = 0x7f0600ce;

  public static final int emui_color_gray_7 = 0x7f0600cf;

  public static final int error_color_material_dark = 0x7f0600d0;

  public static final int error_color_material_light = 0x7f0600d1;

  public static final int error_stroke_color = 0x7f0600d2;

  public static final int fab_ripple = 0x7f0600d3;

  public static final int facebookBlue = 0x7f0600d4;

  public static final int facebookBlueHighlight = 0x7f0600d5;

  public static final int float_transparent = 0x7f0600d6;

  public static final int foreground_material_dark = 0x7f0600d7;

  public static final int foreground_material_light = 0x7f0600d8;

  public static final int gray = 0x7f0600d9;

  public static final int gray_btn_bg_color = 0x7f0600da;

  public static final int gray_btn_bg_pressed_color = 0x7f0600db;

  public static final int gulumserTint = 0x7f0600dc;

  /**
   * The hiad_ group runs from 0x7f0600dd to 0x7f060136, ninety entries. Numbered names inside it
   * sort as text, not as numbers. So hiad_0_percent_black is followed by hiad_10_percent_black and
   * then hiad_10_percent_white, and _62_ falls between _60_ and _70_ only because their first
   * digits agree.
   */
  public static final int hiad_0_percent_black = 0x7f0600dd;

  public static final int hiad_10_percent_black = 0x7f0600de;

  public static final int hiad_10_percent_white = 0x7f0600df;

  public static final int hiad_15_percent_white = 0x7f0600e0;

  public static final int hiad_20_percent_black = 0x7f0600e1;

  public static final int hiad_25_percent_white = 0x7f0600e2;

  public static final int hiad_30_percent_black = 0x7f0600e3;

  public static final int hiad_30_percent_white = 0x7f0600e4;

  public static final int hiad_40_percent_white = 0x7f0600e5;

  public static final int hiad_50_percent_black = 0x7f0600e6;

  public static final int hiad_50_percent_white = 0x7f0600e7;

  public static final int hiad_60_percent_black = 0x7f0600e8;

  public static final int hiad_62_percent_black = 0x7f0600e9;

  public static final int hiad_70_percent_black = 0x7f0600ea;

  public static final int hiad_80_percent_black = 0x7f0600eb;

  public static final int hiad_80_percent_white = 0x7f0600ec;

  /**
   * Once the numbered percent names end, the group moves on to letters, starting with
   * hiad_activie_app_desc_color at 0x7f0600ed. It follows hiad_80_percent_white because every
   * digit sorts below every lowercase letter.
   */
  public static final int hiad_activie_app_desc_color = 0x7f0600ed;

  public static final int hiad_app_down_installing_bg = 0x7f0600ee;

  public static final int hiad_app_down_installing_stroke = 0x7f0600ef;

  public static final int hiad_app_down_installing_text = 0x7f0600f0;

  public static final int hiad_app_down_processing_backgroud = 0x7f0600f1;

  public static final int hiad_app_down_processing_progress = 0x7f0600f2;

  public static final int hiad_app_down_processing_text = 0x7f0600f3;

  public static final int hiad_app_text_color = 0x7f0600f4;

  public static final int hiad_button_bg = 0x7f0600f5;

  public static final int hiad_button_stroke = 0x7f0600f6;

  public static final int hiad_color_black_alpha_20 = 0x7f0600f7;

  public static final int hiad_color_gray_5_dark_no_change = 0x7f0600f8;

  public static final int hiad_continue_play_btn_text = 0x7f0600f9;

  public static final int hiad_dialog_gray_10 = 0x7f0600fa;

  public static final int hiad_down_normal_bg = 0x7f0600fb;

  public static final int hiad_down_normal_bg_press = 0x7f0600fc;

  public static final int hiad_down_normal_stroke = 0x7f0600fd;

  public static final int hiad_down_normal_text = 0x7f0600fe;

  public static final int hiad_dtimageview_shadow_end_color = 0x7f0600ff;

  public static final int hiad_dtimageview_shadow_start_color = 0x7f060100;

  public static final int hiad_emui_8_btn_color = 0x7f060101;

  public static final int hiad_emui_9_btn_color = 0x7f060102;

  public static final int hiad_emui_accent = 0x7f060103;

  public static final int hiad_emui_black = 0x7f060104;

  public static final int hiad_emui_color_1 = 0x7f060105;

  /**
   * Text order puts hiad_emui_color_10 (0x7f060106) and hiad_emui_color_11 (0x7f060107) right
   * after hiad_emui_color_1 (0x7f060105) and before hiad_emui_color_2 (0x7f060108). So the numeric
   * suffix cannot be turned into an identifier by adding it to a base: hiad_emui_color_1 plus 9 is
   * 0x7f06010e, which is hiad_emui_color_8, not hiad_emui_color_10.
   */
  public static final int hiad_emui_color_10 = 0x7f060106;

  public static final int hiad_emui_color_11 = 0x7f060107;

  public static final int hiad_emui_color_2 = 0x7f060108;

  public static final int hiad_emui_color_3 = 0x7f060109;

  public static final int hiad_emui_color_4 = 0x7f06010a;

  public static final int hiad_emui_color_5 = 0x7f06010b;

  public static final int hiad_emui_color_6 = 0x7f06010c;

  public static final int hiad_emui_color_7 = 0x7f06010d;

  public static final int hiad_emui_color_8 = 0x7f06010e;

  public static final int hiad_emui_color_9 = 0x7f06010f;

  public static final int hiad_emui_color_gray_1 = 0x7f060110;

  /**
   * The gray series follows the same text order: hiad_emui_color_gray_1 is 0x7f060110, gray_10 is
   * 0x7f060111, and gray_9 closes it at 0x7f060119. The plain color series ends at 0x7f06010f
   * because 9 sorts below g.
   */
  public static final int hiad_emui_color_gray_10 = 0x7f060111;

  public static final int hiad_emui_color_gray_2 = 0x7f060112;

  public static final int hiad_emui_color_gray_3 = 0x7f060113;

  public static final int hiad_emui_color_gray_4 = 0x7f060114;

  public static final int hiad_emui_color_gray_5 = 0x7f060115;

  public static final int hiad_emui_color_gray_6 = 0x7f060116;

  public static final int hiad_emui_color_gray_7 = 0x7f060117;

  public static final int hiad_emui_color_gray_8 = 0x7f060118;

  public static final int hiad_emui_color_gray_9 = 0x7f060119;

  public static final int hiad_emui_functional_blue = 0x7f06011a;

  public static final int hiad_emui_functional_green = 0x7f06011b;

  public static final int hiad_emui_functional_red = 0x7f06011c;

  public static final int hiad_emui_primary = 0x7f06011d;

  public static final int hiad_emui_white = 0x7f06011e;

  public static final int hiad_font = 0x7f06011f;

  public static final int hiad_landing_app_down_normal_bg = 0x7f060120;

  public static final int hiad_landing_app_down_normal_bg_pressed = 0x7f060121;

  public static final int hiad_open_btn_normal_bg = 0x7f060122;

  public static final int hiad_open_btn_pressed_bg = 0x7f060123;

  public static final int hiad_seekbar_thumb_edge_color = 0x7f060124;

  public static final int hiad_source_shadow_color = 0x7f060125;

  public static final int hiad_text_color_ad_hiden = 0x7f060126;

  public static final int hiad_text_shadow_color = 0x7f060127;

  public static final int hiad_transparent = 0x7f060128;

  public static final int hiad_video_buffer_progress_end = 0x7f060129;

  public static final int hiad_video_buffer_progress_start = 0x7f06012a;

  public static final int hiad_video_progress_bg = 0x7f06012b;

  /**
   * hiad_video_progress_bg, _blue and _buffer (0x7f06012b to 0x7f06012d) sort by their second
   * letter after b: g, l, u. Both buffer_progress fields come earlier, at 0x7f060129 and
   * 0x7f06012a, because buffer sorts below progress.
   */
  public static final int hiad_video_progress_blue = 0x7f06012c;

  public static final int hiad_video_progress_buffer = 0x7f06012d;

  public static final int hiad_video_time_txt = 0x7f06012e;

  public static final int hiad_whythisad_btn_fb_bg_normal_color = 0x7f06012f;

  public static final int hiad_whythisad_btn_fb_bg_special_color = 0x7f060130;

  public static final int hiad_whythisad_btn_fb_text_color = 0x7f060131;

  public static final int hiad_whythisad_btn_hide_text_color = 0x7f060132;

  public static final int hiad_whythisad_btn_why_text_color = 0x7f060133;

  public static final int hiad_whythisad_normal_bg = 0x7f060134;

  public static final int hiad_whythisad_normal_bg_pressed = 0x7f060135;

  public static final int hiad_whythisad_root_bg = 0x7f060136;

  public static final int highlighted_text_material_dark = 0x7f060137;

  public static final int highlighted_text_material_light = 0x7f060138;

  /**
   * Eight hwid_auth_button_color_ fields fill 0x7f060139 to 0x7f060140. text_black and text_white
   * sit between red and white because t falls between r and w.
   */
  public static final int hwid_auth_button_color_black = 0x7f060139;

  public static final int hwid_auth_button_color_blue = 0x7f06013a;

  public static final int hwid_auth_button_color_border = 0x7f06013b;

  public static final int hwid_auth_button_color_gray = 0x7f06013c;

  public static final int hwid_auth_button_color_red = 0x7f06013d;

  public static final int hwid_auth_button_color_text_black = 0x7f06013e;

  public static final int hwid_auth_button_color_text_white = 0x7f06013f;

  public static final int hwid_auth_button_color_white = 0x7f060140;

  public static final int ksw_md_back_color = 0x7f060141;

  public static final int ksw_md_ripple_checked = 0x7f060142;

  public static final int ksw_md_ripple_normal = 0x7f060143;

  public static final int ksw_md_solid_checked = 0x7f060144;

  public static final int ksw_md_solid_checked_disable = 0x7f060145;

  public static final int ksw_md_solid_disable = 0x7f060146;

  public static final int ksw_md_solid_normal = 0x7f060147;

  public static final int ksw_md_solid_shadow = 0x7f060148;

  /**
   * lightPink (0x7f060149) precedes light_gray (0x7f06014a) because uppercase P (80) sorts below
   * the underscore. light_gray precedes lighter_gray (0x7f06014b) because the underscore sorts
   * below lowercase e.
   */
  public static final int lightPink = 0x7f060149;

  public static final int light_gray = 0x7f06014a;

  public static final int lighter_gray = 0x7f06014b;

  public static final int loginColor = 0x7f06014c;

  public static final int logoutColor = 0x7f06014d;

  public static final int maroon = 0x7f06014e;

  /**
   * material_blue_grey_80 (0x7f06014f) is followed directly by material_blue_grey_800
   * (0x7f060150), then _90 and _900, because each shorter name is a prefix of the longer one. So
   * neighbouring identifiers alternate between the two numbering series.
   */
  public static final int material_blue_grey_80 = 0x7f06014f;

  public static final int material_blue_grey_800 = 0x7f060150;

  public static final int material_blue_grey_90 = 0x7f060151;

  public static final int material_blue_grey_900 = 0x7f060152;

  public static final int material_blue_grey_95 = 0x7f060153;

  public static final int material_blue_grey_950 = 0x7f060154;

  public static final int material_deep_teal_20 = 0x7f060155;

  public static final int material_deep_teal_200 = 0x7f060156;

  public static final int material_deep_teal_50 = 0x7f060157;

  public static final int material_deep_teal_500 = 0x7f060158;

  public static final int material_grey_100 = 0x7f060159;

  public static final int material_grey_300 = 0x7f06015a;

  /**
   * 50 sorts after 300 because the character 5 is above 3. So material_grey_50 is 0x7f06015b,
   * between material_grey_300 at 0x7f06015a and material_grey_600 at 0x7f06015c, even though its
   * number is the smallest.
   */
  public static final int material_grey_50 = 0x7f06015b;

  public static final int material_grey_600 = 0x7f06015c;

  public static final int material_grey_800 = 0x7f06015d;

  public static final int material_grey_850 = 0x7f06015e;

  public static final int material_grey_900 = 0x7f06015f;

  public static final int media2_widget_black_opacity_70 = 0x7f060160;

  public static final int media2_widget_bottom_bar_background = 0x7f060161;

  public static final int media2_widget_center_view_background = 0x7f060162;

  public static final int media2_widget_gray = 0x7f060163;

  public static final int media2_widget_music_view_default_background = 0x7f060164;

  public static final int media2_widget_title_bar_gradient_end = 0x7f060165;

  public static final int media2_widget_title_bar_gradient_start = 0x7f060166;

  public static final int media2_widget_white = 0x7f060167;

  public static final int media2_widget_white_opacity_70 = 0x7f060168;

  /**
   * The mtrl_ group takes twenty-six consecutive identifiers, 0x7f060169 through 0x7f060182. Its
   * btn fields come before chip, fab, scrim, tabs, text and textinput, and text_btn comes before
   * textinput because the underscore sorts below i.
   */
  public static final int mtrl_bottom_nav_colored_item_tint = 0x7f060169;

  public static final int mtrl_bottom_nav_item_tint = 0x7f06016a;

  public static final int mtrl_btn_bg_color_disabled = 0x7f06016b;

  public static final int mtrl_btn_bg_color_selector = 0x7f06016c;

  public static final int mtrl_btn_ripple_color = 0x7f06016d;

  public static final int mtrl_btn_stroke_color_selector = 0x7f06016e;

  public static final int mtrl_btn_text_btn_ripple_color = 0x7f06016f;

  public static final int mtrl_btn_text_color_disabled = 0x7f060170;

  public static final int mtrl_btn_text_color_selector = 0x7f060171;

  public static final int mtrl_btn_transparent_bg_color = 0x7f060172;

  public static final int mtrl_chip_background_color = 0x7f060173;

  public static final int mtrl_chip_close_icon_tint = 0x7f060174;

  public static final int mtrl_chip_ripple_color = 0x7f060175;

  public static final int mtrl_chip_text_color = 0x7f060176;

  public static final int mtrl_fab_ripple_color = 0x7f060177;

  public static final int mtrl_scrim_color = 0x7f060178;

  public static final int mtrl_tabs_colored_ripple_color = 0x7f060179;

  public static final int mtrl_tabs_icon_color_selector = 0x7f06017a;

  public static final int mtrl_tabs_icon_color_selector_colored = 0x7f06017b;

  public static final int mtrl_tabs_legacy_text_color_selector = 0x7f06017c;

  public static final int mtrl_tabs_ripple_color = 0x7f06017d;

  public static final int mtrl_text_btn_text_color_selector = 0x7f06017e;

  public static final int mtrl_textinput_default_box_stroke_color = 0x7f06017f;

  public static final int mtrl_textinput_disabled_color = 0x7f060180;

  public static final int mtrl_textinput_filled_box_default_background_color = 0x7f060181;

  public static final int mtrl_textinput_hovered_box_stroke_color = 0x7f060182;

  public static final int neutral_pressed = 0x7f060183;

  public static final int notification_action_color_filter = 0x7f060184;

  public static final int notification_icon_bg_color = 0x7f060185;

  public static final int notification_material_background_media_default_color = 0x7f060186;

  public static final int numbers_text_color = 0x7f060187;

  public static final int optionDrawerBackground = 0x7f060188;

  public static final int optionDrawerSelectedBackground = 0x7f060189;

  public static final int orange_btn_bg_color = 0x7f06018a;

  public static final int orange_btn_bg_pressed_color = 0x7f06018b;

  public static final int pressed_kaavefali = 0x7f06018c;

  public static final int primary_dark_material_dark = 0x7f06018d;

  public static final int primary_dark_material_light = 0x7f06018e;

  public static final int primary_material_dark = 0x7f06018f;

  public static final int primary_material_light = 0x7f060190;

  public static final int primary_text_default_material_dark = 0x7f060191;

  public static final int primary_text_default_material_light = 0x7f060192;

  public static final int primary_text_disabled_material_dark = 0x7f060193;

  public static final int primary_text_disabled_material_light = 0x7f060194;

  public static final int profileDrawerBackground = 0x7f060195;

  public static final int radial_gray_light = 0x7f060196;

  public static final int recurrence_bubble_text_color = 0x7f060197;

  public static final int recurrence_bubble_text_normal = 0x7f060198;

  public static final int recurrence_picker_background = 0x7f060199;

  public static final int recurrence_spinner_text_color = 0x7f06019a;

  public static final int red = 0x7f06019b;

  public static final int red_btn_bg_color = 0x7f06019c;

  public static final int red_btn_bg_pressed_color = 0x7f06019d;

  public static final int ripple_material_dark = 0x7f06019e;

  public static final int ripple_material_light = 0x7f06019f;

  public static final int secondary_text_default_material_dark = 0x7f0601a0;

  public static final int secondary_text_default_material_light = 0x7f0601a1;

  public static final int secondary_text_disabled_material_dark = 0x7f0601a2;

  public static final int secondary_text_disabled_material_light = 0x7f0601a3;

  public static final int selectedTag = 0x7f0601a4;

  public static final int success_stroke_color = 0x7f0601a5;

  public static final int sweet_dialog_bg_color = 0x7f0601a6;

  public static final int switch_thumb_disabled_material_dark = 0x7f0601a7;

  public static final int switch_thumb_disabled_material_light = 0x7f0601a8;

  public static final int switch_thumb_material_dark = 0x7f0601a9;

  public static final int switch_thumb_material_light = 0x7f0601aa;

  public static final int switch_thumb_normal_material_dark = 0x7f0601ab;

  public static final int switch_thumb_normal_material_light = 0x7f0601ac;

  public static final int text_color = 0x7f0601ad;

  public static final int text_primary = 0x7f0601ae;

  public static final int text_secondary = 0x7f0601af;

  public static final int tooltip_background_dark = 0x7f0601b0;

  public static final int tooltip_background_light = 0x7f0601b1;

  public static final int tooltip_text_color = 0x7f0601b2;

  public static final int trans_success_stroke_color = 0x7f0601b3;

  /**
   * Several separate fields carry transparent in their names: ARMSTransparent 0x7f060006,
   * bpTransparent 0x7f060043, float_transparent 0x7f0600d6, hiad_transparent 0x7f060128 and this
   * one at 0x7f0601b4. They are distinct identifiers, and nothing here says whether the entries
   * they point to hold equal colors.
   */
  public static final int transparent = 0x7f0601b4;

  public static final int transparentWhite = 0x7f0601b5;

  /**
   * upsdk_color_gray_ repeats the 1, 10, 7 suffix pattern of the emui_ fields at 0x7f0601b6 to
   * 0x7f0601b8. These are separate identifiers from those at 0x7f0600cd to 0x7f0600cf, even though
   * the suffixes match.
   */
  public static final int upsdk_color_gray_1 = 0x7f0601b6;

  public static final int upsdk_color_gray_10 = 0x7f0601b7;

  public static final int upsdk_color_gray_7 = 0x7f0601b8;

  public static final int viewfinder_border = 0x7f0601b9;

  public static final int viewfinder_laser = 0x7f0601ba;

  public static final int viewfinder_mask = 0x7f0601bb;

  /**
   * The double underscore is part of the name as written. The ten vpi__ fields run from 0x7f0601bc
   * to 0x7f0601c5, and vpi__dark_theme and vpi__light_theme close the group because d and l sort
   * above b.
   */
  public static final int vpi__background_holo_dark = 0x7f0601bc;

  public static final int vpi__background_holo_light = 0x7f0601bd;

  public static final int vpi__bright_foreground_disabled_holo_dark = 0x7f0601be;

  public static final int vpi__bright_foreground_disabled_holo_light = 0x7f0601bf;

  public static final int vpi__bright_foreground_holo_dark = 0x7f0601c0;

  public static final int vpi__bright_foreground_holo_light = 0x7f0601c1;

  public static final int vpi__bright_foreground_inverse_holo_dark = 0x7f0601c2;

  public static final int vpi__bright_foreground_inverse_holo_light = 0x7f0601c3;

  public static final int vpi__dark_theme = 0x7f0601c4;

  public static final int vpi__light_theme = 0x7f0601c5;

  /**
   * Spelled-out numbers sort alphabetically, so warm_grey_four (0x7f0601c7) comes before
   * warm_grey_three and warm_grey_two, and the bare warm_grey (0x7f0601c6) leads as their prefix.
   * warning_stroke_color follows because m sorts below n.
   */
  public static final int warm_grey = 0x7f0601c6;

  public static final int warm_grey_four = 0x7f0601c7;

  public static final int warm_grey_three = 0x7f0601c8;

  public static final int warm_grey_two = 0x7f0601c9;

  public static final int warning_stroke_color = 0x7f0601ca;

  public static final int white = 0x7f0601cb;

  /**
   * white60 (0x7f0601cc) sorts before white_five because the digit 6 (54) is below the underscore
   * (95). The white_ words that follow are again in alphabetical order, not numeric order: five,
   * four, three, two.
   */
  public static final int white60 = 0x7f0601cc;

  public static final int white_five = 0x7f0601cd;

  public static final int white_four = 0x7f0601ce;

  public static final int white_three = 0x7f0601cf;

  /**
   * This is the last entry, position 464 (0x1d0), so the class holds 465 identifiers. The largest
   * value, 0x7f0601d0, is below Integer.MAX_VALUE (0x7fffffff), so every field is a positive int
   * and none is zero.
   */
  public static final int white_two = 0x7f0601d0;

  /**
   * Private and empty, this constructor only stops instances from being made, since every member
   * here is static and constant. No code in this class calls it.
   */
  private R$color() {}
}
