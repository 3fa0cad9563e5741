/*
 * Maps each string resource name of the app package to the integer id that Android resource
 * lookups such as Resources.getString(int) take, one public static final int per name. Each id
 * reads as 0xPPTTEEEE: package byte 0x7f, type byte 0x11 shared by every field here, and a 16-bit
 * entry index that rises with the field name from 0x0000 at the top to 0x0528 at the bottom. The
 * class holds no state and runs no code; a caller reads a field and hands the number to a resource
 * call, which returns the text for the current locale and configuration. The fields are Java
 * compile-time constants, so their values are copied into each class that reads them, and such a
 * class keeps the value it was built with.
 */
package com.pelsalia.kaavefali;

/**
 * Declared final, with a private constructor, so it is neither subclassed nor instantiated; it is
 * only a namespace whose static fields are read as R$string.name, and nothing in it depends on
 * call order or shared state.
 */
public final class R$string {
    /**
     * Entry index 0x0000, the lowest id in the class. Worked split: 0x7f110000 = 0x7f000000
     * (package 0x7f) + 0x00110000 (type 0x11) + 0x0000 (entry), which is 2131820544 in decimal,
     * the form a log prints for a plain int. Uppercase letters have lower character codes (65 to
     * 90) than lowercase ones (97 to 122), so names that start with a capital, such as this one
     * and the ARMS_ and MediaControlView_ names, take the smallest entry indexes.
     */
    public static final int ARMSGo = 0x7f110000;

    /**
     * Takes entry 0x0001, right after ARMSGo: the two names first differ at their fifth character,
     * where 'G' (71) is below '_' (95), so ARMSGo comes first and this name gets the next id.
     */
    public static final int ARMS_text_ad_all_caps = 0x7f110001;

    public static final int ARMS_text_sponsored = 0x7f110002;

    /**
     * First of fourteen MediaControlView_ fields, entries 0x0003 through 0x0010 (0x10 - 0x03 + 1 =
     * 14). Their capital M (77) puts them above the ARMS_ names, since 'M' is above 'A', and below
     * every lowercase name, which is why abc_ starts only at 0x0011.
     */
    public static final int MediaControlView_ad_remaining_time = 0x7f110003;

    public static final int MediaControlView_ad_skip_wait_time = 0x7f110004;

    public static final int MediaControlView_ad_text = 0x7f110005;

    public static final int MediaControlView_audio_track_none_text = 0x7f110006;

    public static final int MediaControlView_audio_track_number_text = 0x7f110007;

    public static final int MediaControlView_audio_track_text = 0x7f110008;

    /**
     * Takes entry 0x0009, ahead of the two MediaControlView_playback_speed_ fields at 0x000a and
     * 0x000b because the names split after MediaControlView_ at 'c' (99) against 'p' (112); the
     * three ids are independent and are not derived from one another.
     */
    public static final int MediaControlView_custom_playback_speed_text = 0x7f110009;

    public static final int MediaControlView_playback_speed_normal = 0x7f11000a;

    public static final int MediaControlView_playback_speed_text = 0x7f11000b;

    public static final int MediaControlView_subtitle_off_text = 0x7f11000c;

    public static final int MediaControlView_subtitle_track_number_and_lang_text = 0x7f11000d;

    public static final int MediaControlView_subtitle_track_number_text = 0x7f11000e;

    /**
     * Takes entry 0x000f. The field time_placeholder lower in this class is a different name with
     * its own id, 0x7f110472, so resolving one of them never yields the other's text.
     */
    public static final int MediaControlView_time_placeholder = 0x7f11000f;

    public static final int MediaControlView_video_quality_auto_text = 0x7f110010;

    /**
     * Opens a run of thirty-nine abc_ fields, 0x7f110011 through 0x7f110037 (0x37 - 0x11 = 0x26 =
     * 38, plus one). Entry 0x11 is decimal 17, so this id is 2131820544 + 17 = 2131820561 in
     * decimal.
     */
    public static final int abc_action_bar_home_description = 0x7f110011;

    public static final int abc_action_bar_up_description = 0x7f110012;

    public static final int abc_action_menu_overflow_description = 0x7f110013;

    public static final int abc_action_mode_done = 0x7f110014;

    public static final int abc_activity_chooser_view_see_all = 0x7f110015;

    public static final int abc_activitychooserview_choose_application = 0x7f110016;

    /**
     * abc_capital_off takes 0x0017 and abc_capital_on takes 0x0018 only because 'f' (102) sorts
     * below 'n' (110); which of the two a caller shows for which state is fixed by the name it
     * reads, not by the order of the numbers.
     */
    public static final int abc_capital_off = 0x7f110017;

    public static final int abc_capital_on = 0x7f110018;

    public static final int abc_font_family_body_1_material = 0x7f110019;

    public static final int abc_font_family_body_2_material = 0x7f11001a;

    public static final int abc_font_family_button_material = 0x7f11001b;

    public static final int abc_font_family_caption_material = 0x7f11001c;

    public static final int abc_font_family_display_1_material = 0x7f11001d;

    public static final int abc_font_family_display_2_material = 0x7f11001e;

    public static final int abc_font_family_display_3_material = 0x7f11001f;

    public static final int abc_font_family_display_4_material = 0x7f110020;

    public static final int abc_font_family_headline_material = 0x7f110021;

    public static final int abc_font_family_menu_material = 0x7f110022;

    public static final int abc_font_family_subhead_material = 0x7f110023;

    public static final int abc_font_family_title_material = 0x7f110024;

    /**
     * First of nine abc_menu_*_shortcut_label fields, entries 0x0025 through 0x002d;
     * abc_prepend_shortcut_label at 0x002e follows them only because "menu" sorts before
     * "prepend", and the ids carry no grouping of their own.
     */
    public static final int abc_menu_alt_shortcut_label = 0x7f110025;

    public static final int abc_menu_ctrl_shortcut_label = 0x7f110026;

    public static final int abc_menu_delete_shortcut_label = 0x7f110027;

    public static final int abc_menu_enter_shortcut_label = 0x7f110028;

    public static final int abc_menu_function_shortcut_label = 0x7f110029;

    public static final int abc_menu_meta_shortcut_label = 0x7f11002a;

    public static final int abc_menu_shift_shortcut_label = 0x7f11002b;

    public static final int abc_menu_space_shortcut_label = 0x7f11002c;

    public static final int abc_menu_sym_shortcut_label = 0x7f11002d;

    public static final int abc_prepend_shortcut_label = 0x7f11002e;

    public static final int abc_search_hint = 0x7f11002f;

    /**
     * Starts five abc_searchview_description_ fields, 0x0030 through 0x0034. The separate name
     * searchview_description_clear, without the abc_ prefix, has its own id 0x7f110354, so the two
     * "clear" entries are looked up and localized independently.
     */
    public static final int abc_searchview_description_clear = 0x7f110030;

    public static final int abc_searchview_description_query = 0x7f110031;

    public static final int abc_searchview_description_search = 0x7f110032;

    public static final int abc_searchview_description_submit = 0x7f110033;

    public static final int abc_searchview_description_voice = 0x7f110034;

    public static final int abc_shareactionprovider_share_with = 0x7f110035;

    public static final int abc_shareactionprovider_share_with_application = 0x7f110036;

    public static final int abc_toolbar_collapse_description = 0x7f110037;

    public static final int about_copyright = 0x7f110038;

    public static final int about_creative = 0x7f110039;

    public static final int about_idea = 0x7f11003a;

    public static final int about_illustration = 0x7f11003b;

    public static final int about_music = 0x7f11003c;

    public static final int about_text = 0x7f11003d;

    public static final int about_thanks = 0x7f11003e;

    public static final int about_version = 0x7f11003f;

    public static final int acessibility_recurrence_choose_end_date_description = 0x7f110040;

    public static final int activity_title_pick_one = 0x7f110041;

    /**
     * ad_ad (0x0042) and ad_sponsored (0x0043) sort before the ads_ names because the third
     * character '_' (95) is below 's' (115); a prefix followed by an underscore does not always
     * come before a longer word that shares the prefix.
     */
    public static final int ad_ad = 0x7f110042;

    public static final int ad_sponsored = 0x7f110043;

    /**
     * Opens five ads_quick_reading_ fields, 0x0044 through 0x0048: desc, fail_desc, launch_desc,
     * teller_desc, teller_video.
     */
    public static final int ads_quick_reading_desc = 0x7f110044;

    public static final int ads_quick_reading_fail_desc = 0x7f110045;

    public static final int ads_quick_reading_launch_desc = 0x7f110046;

    public static final int ads_quick_reading_teller_desc = 0x7f110047;

    public static final int ads_quick_reading_teller_video = 0x7f110048;

    /**
     * First of twenty agc_ fields, 0x7f110049 through 0x7f11005c (0x5c - 0x49 + 1 = 20). The long
     * suffixes are taken as they stand and are ordered character by character like any other name:
     * digits (48 to 57) come before capitals (65 to 90), which is why the suffix starting with 0
     * takes 0x0049 and the one starting with F takes 0x005c.
     */
    public static final int agc_039385256A8E064A3FBA0E5DC382B8F03961789D7A12A9D0BB248FFEDD6D1470 = 0x7f110049;

    public static final int agc_109B7B0344C0EDE50A1F3332C0015C78281E801719F522B4F20FDF815A5BCC3F = 0x7f11004a;

    public static final int agc_1F79ACBA9BD8A7666759524C3052C88689CBB5873811854517CBBE65DC268EAA = 0x7f11004b;

    public static final int agc_2CF9BE2236D08368B0649449A8546AA52B2038D467F630312C146F9EA821AC2E = 0x7f11004c;

    public static final int agc_3C5E7223FA10AEB1FFA081C86F85F3C23A0526877FBC6A3A77C4D36A7BA9AAB3 = 0x7f11004d;

    public static final int agc_3D7A0A63AA0374539D58FF4B3034CF00D2353E3A780A0F85C35566E329358934 = 0x7f11004e;

    public static final int agc_42CFA4FE0F87541B3B3F9793F5D829BE381703BB99853CCC25D018996F251536 = 0x7f11004f;

    public static final int agc_4A1001369614B0D938752C6AB4967DE352A3ADD13CAE741A7DF78EE728F74136 = 0x7f110050;

    public static final int agc_4D79CE1E9E81D44FFC3CBFEC80D073F18409AAC96E2DAFB11951005E99B02EDB = 0x7f110051;

    public static final int agc_52C6C717F2BEA9936D7DEDC27E412B9E7AC9A6642A6D0AEE353B2B14737100F5 = 0x7f110052;

    public static final int agc_5B5AF298A58B98DB86A04DB0E3B1924F7EAC7A14CA781F042E5F999BD413CC9E = 0x7f110053;

    public static final int agc_69589FA8E5257AA8E3C477503B5586F4B4981C77F69B612318E3FC7AF1B00890 = 0x7f110054;

    public static final int agc_7946AE46AB6C7F8CBDCAF61B99109C7C5309E95125FEA7458FBF603EC34F79F0 = 0x7f110055;

    public static final int agc_B306EDA810E24A85B9E96B29457CBA22E7AB7624F9F2D241D325EAA1B74DAB4B = 0x7f110056;

    public static final int agc_B67855847386884DB0CC7F366F0BDBE5590016B80BB3F5DD82FCAB6DA71B308E = 0x7f110057;

    public static final int agc_B9EAB77AB7FDFB9A9577EEAC5B15C13D00CD198883FD8D2BCF6CD048B1DB8EAC = 0x7f110058;

    public static final int agc_C614C7C98C4CAB19398311B2C2FE838A2E7F3C715B230710A5E58E3E578F45BB = 0x7f110059;

    public static final int agc_C84FA3884427F8CBBA6C61F1A49F27195E388EEB48D06EBE4BF55B847BA24A19 = 0x7f11005a;

    public static final int agc_D96112F0F656550C8068DE16CF313478D253DDAF4E18EEE01F6D94CA6DD5013F = 0x7f11005b;

    public static final int agc_F56D9E20C47154729D3F411FD73FA2BDDF0330EB0A9873ACC352CC371FC5A767 = 0x7f11005c;

    public static final int alert_faci_filter_instagram_campaign = 0x7f11005d;

    public static final int ampm_circle_radius_multiplier = 0x7f11005e;

    public static final int app_hashtag = 0x7f11005f;

    public static final int app_id = 0x7f110060;

    /**
     * Entry 0x0061, decimal 97. Worked: 0x7f110061 = 0x7f110000 + 0x61 = 2131820544 + 97 =
     * 2131820641. It follows app_hashtag (0x005f) and app_id (0x0060) because 'h' < 'i' < 'n' at
     * the fifth character.
     */
    public static final int app_name = 0x7f110061;

    public static final int appbar_scrolling_view_behavior = 0x7f110062;

    /**
     * First of sixteen bonus_credits_for_ fields, 0x0063 through 0x0072, forming eight description
     * and title pairs. Because 'd' (100) sorts below 't' (116), each description comes first and
     * its title has the next id, e.g. 0x0063 then 0x0064. Code that turns a description id into a
     * title id by adding one leans on that spacing alone; reading both fields by name keeps
     * working if the spacing changes.
     */
    public static final int bonus_credits_for_instagram_description = 0x7f110063;

    public static final int bonus_credits_for_instagram_title = 0x7f110064;

    public static final int bonus_credits_for_inviting_description = 0x7f110065;

    public static final int bonus_credits_for_inviting_title = 0x7f110066;

    public static final int bonus_credits_for_login_description = 0x7f110067;

    public static final int bonus_credits_for_login_title = 0x7f110068;

    public static final int bonus_credits_for_phone_description = 0x7f110069;

    public static final int bonus_credits_for_phone_title = 0x7f11006a;

    public static final int bonus_credits_for_rating_description = 0x7f11006b;

    public static final int bonus_credits_for_rating_title = 0x7f11006c;

    public static final int bonus_credits_for_sharing_description = 0x7f11006d;

    public static final int bonus_credits_for_sharing_title = 0x7f11006e;

    public static final int bonus_credits_for_survey_description = 0x7f11006f;

    public static final int bonus_credits_for_survey_title = 0x7f110070;

    public static final int bonus_credits_for_video_description = 0x7f110071;

    public static final int bonus_credits_for_video_title = 0x7f110072;

    /**
     * bonus_freebies_from_friend_description (0x0073) and _title (0x0074) repeat the
     * description-then-title layout of the bonus_credits_for_ pairs, making nine such pairs in the
     * bonus_ names.
     */
    public static final int bonus_freebies_from_friend_description = 0x7f110073;

    public static final int bonus_freebies_from_friend_title = 0x7f110074;

    public static final int bottom_sheet_behavior = 0x7f110075;

    public static final int button_auto_teller_both = 0x7f110076;

    public static final int button_auto_teller_jasmine = 0x7f110077;

    public static final int button_auto_teller_melekabla = 0x7f110078;

    /**
     * Holds only an id; any placeholders the referenced text may contain are filled by the caller
     * passing format arguments to the lookup, not by anything in this class.
     */
    public static final int button_credits_amount = 0x7f110079;

    public static final int button_custom_teller_failed = 0x7f11007a;

    public static final int button_custom_teller_finished = 0x7f11007b;

    public static final int button_custom_teller_reading = 0x7f11007c;

    public static final int button_custom_teller_waiting = 0x7f11007d;

    public static final int button_freebies_amount = 0x7f11007e;

    public static final int button_not_now_maybe_later = 0x7f11007f;

    public static final int button_sms_cancelled_pick_other_teller = 0x7f110080;

    public static final int button_sms_sent_check_payment = 0x7f110081;

    /**
     * button_subscription (0x0082) comes before its four extended names because a name sorts ahead
     * of every longer name it is a prefix of; the four then follow as _gold, _monthly, _platinum,
     * _weekly (0x0083 to 0x0086) by their first differing letters g < m < p < w.
     */
    public static final int button_subscription = 0x7f110082;

    public static final int button_subscription_gold = 0x7f110083;

    public static final int button_subscription_monthly = 0x7f110084;

    public static final int button_subscription_platinum = 0x7f110085;

    public static final int button_subscription_weekly = 0x7f110086;

    public static final int button_title_share = 0x7f110087;

    /**
     * Entry 0x0088, decimal 136. dialog_button_cancel (0x00fc), hiad_dialog_cancel (0x0206),
     * hms_cancel (0x0245), picker_cancel (0x02e6) and upsdk_cancel (0x04ff) are separate entries,
     * so changing the text behind one of them leaves the others as they are.
     */
    public static final int cancel = 0x7f110088;

    public static final int character_counter_content_description = 0x7f110089;

    public static final int character_counter_pattern = 0x7f11008a;

    /**
     * Opens twenty-two chat_ fields, 0x008b through 0x00a0 (0xa0 - 0x8b = 21, plus one), ending
     * with the chat_wish_forecast_ pair.
     */
    public static final int chat_abortion_message = 0x7f11008b;

    public static final int chat_connection_message = 0x7f11008c;

    public static final int chat_connection_message_sub01 = 0x7f11008d;

    public static final int chat_connection_message_sub02 = 0x7f11008e;

    public static final int chat_connection_message_sub03 = 0x7f11008f;

    /**
     * First of five chat_counsel_teller_ fields (0x0090 to 0x0094) whose suffixes negative_rating,
     * notrated_rating, positive_rating, rate and rating_failure recur under chat_teller_ at 0x009a
     * to 0x009e. Each chat_teller_ id is the matching chat_counsel_teller_ id plus 10, e.g. 0x0090
     * + 10 = 0x009a; that offset is only a fact of this listing, so pair them by name.
     */
    public static final int chat_counsel_teller_negative_rating = 0x7f110090;

    public static final int chat_counsel_teller_notrated_rating = 0x7f110091;

    public static final int chat_counsel_teller_positive_rating = 0x7f110092;

    public static final int chat_counsel_teller_rate = 0x7f110093;

    public static final int chat_counsel_teller_rating_failure = 0x7f110094;

    /**
     * chat_counsel_teller_unavailable (0x0095), chat_counseling_teller_unavailable (0x0096) and
     * chat_reading_teller_unavailable (0x0097) are three distinct names with three ids; "counsel_"
     * sorts before "counseling_" because '_' (95) is below 'i' (105).
     */
    public static final int chat_counsel_teller_unavailable = 0x7f110095;

    public static final int chat_counseling_teller_unavailable = 0x7f110096;

    public static final int chat_reading_teller_unavailable = 0x7f110097;

    public static final int chat_reading_teller_unavailable_okay = 0x7f110098;

    public static final int chat_teller_messaging = 0x7f110099;

    public static final int chat_teller_negative_rating = 0x7f11009a;

    public static final int chat_teller_notrated_rating = 0x7f11009b;

    public static final int chat_teller_positive_rating = 0x7f11009c;

    public static final int chat_teller_rate = 0x7f11009d;

    public static final int chat_teller_rating_failure = 0x7f11009e;

    public static final int chat_wish_forecast_description = 0x7f11009f;

    public static final int chat_wish_forecast_progress = 0x7f1100a0;

    /**
     * circle_radius_multiplier (0x00a1) precedes circle_radius_multiplier_24HourMode (0x00a2)
     * because a name sorts before any longer name it begins. Both are string entries, so a caller
     * wanting a number has to parse the returned text itself.
     */
    public static final int circle_radius_multiplier = 0x7f1100a1;

    public static final int circle_radius_multiplier_24HourMode = 0x7f1100a2;

    public static final int close_button = 0x7f1100a3;

    public static final int com_crashlytics_android_build_id = 0x7f1100a4;

    /**
     * First of twenty-three com_facebook_ fields, 0x00a5 through 0x00bb (0xbb - 0xa5 = 22, plus
     * one). They come after com_crashlytics_android_build_id (0x00a4) because 'c' < 'f' at the
     * fifth character, and before com_mopub_nativeads_sponsored_by (0x00bc).
     */
    public static final int com_facebook_device_auth_instructions = 0x7f1100a5;

    public static final int com_facebook_image_download_unknown_error = 0x7f1100a6;

    public static final int com_facebook_internet_permission_error_message = 0x7f1100a7;

    public static final int com_facebook_internet_permission_error_title = 0x7f1100a8;

    public static final int com_facebook_like_button_liked = 0x7f1100a9;

    public static final int com_facebook_like_button_not_liked = 0x7f1100aa;

    public static final int com_facebook_loading = 0x7f1100ab;

    public static final int com_facebook_loginview_cancel_action = 0x7f1100ac;

    public static final int com_facebook_loginview_log_in_button = 0x7f1100ad;

    public static final int com_facebook_loginview_log_in_button_continue = 0x7f1100ae;

    public static final int com_facebook_loginview_log_in_button_long = 0x7f1100af;

    public static final int com_facebook_loginview_log_out_action = 0x7f1100b0;

    public static final int com_facebook_loginview_log_out_button = 0x7f1100b1;

    public static final int com_facebook_loginview_logged_in_as = 0x7f1100b2;

    public static final int com_facebook_loginview_logged_in_using_facebook = 0x7f1100b3;

    public static final int com_facebook_send_button_text = 0x7f1100b4;

    public static final int com_facebook_share_button_text = 0x7f1100b5;

    public static final int com_facebook_smart_device_instructions = 0x7f1100b6;

    public static final int com_facebook_smart_device_instructions_or = 0x7f1100b7;

    public static final int com_facebook_smart_login_confirmation_cancel = 0x7f1100b8;

    public static final int com_facebook_smart_login_confirmation_continue_as = 0x7f1100b9;

    public static final int com_facebook_smart_login_confirmation_title = 0x7f1100ba;

    public static final int com_facebook_tooltip_default = 0x7f1100bb;

    public static final int com_mopub_nativeads_sponsored_by = 0x7f1100bc;

    /**
     * First of fifteen common_google_play_services_ fields, 0x00bd through 0x00cb. Every com_ name
     * comes before every common_ name because at the fourth character '_' (95) is below 'm' (109).
     */
    public static final int common_google_play_services_enable_button = 0x7f1100bd;

    public static final int common_google_play_services_enable_text = 0x7f1100be;

    public static final int common_google_play_services_enable_title = 0x7f1100bf;

    public static final int common_google_play_services_install_button = 0x7f1100c0;

    public static final int common_google_play_services_install_text = 0x7f1100c1;

    public static final int common_google_play_services_install_title = 0x7f1100c2;

    public static final int common_google_play_services_notification_channel_name = 0x7f1100c3;

    public static final int common_google_play_services_notification_ticker = 0x7f1100c4;

    public static final int common_google_play_services_unknown_issue = 0x7f1100c5;

    public static final int common_google_play_services_unsupported_text = 0x7f1100c6;

    public static final int common_google_play_services_update_button = 0x7f1100c7;

    public static final int common_google_play_services_update_text = 0x7f1100c8;

    public static final int common_google_play_services_update_title = 0x7f1100c9;

    public static final int common_google_play_services_updating_text = 0x7f1100ca;

    public static final int common_google_play_services_wear_update_text = 0x7f1100cb;

    /**
     * common_open_on_phone (0x00cc) and the two common_signin_button_ fields (0x00cd, 0x00ce)
     * follow the common_google_play_services_ run because 'g' < 'o' < 's' after common_; the _long
     * field sorts after its shorter prefix.
     */
    public static final int common_open_on_phone = 0x7f1100cc;

    public static final int common_signin_button_text = 0x7f1100cd;

    public static final int common_signin_button_text_long = 0x7f1100ce;

    public static final int counsel_submission_explanation = 0x7f1100cf;

    public static final int counselor_balloon_text_fb = 0x7f1100d0;

    public static final int counselor_balloon_text_js = 0x7f1100d1;

    public static final int counselor_balloon_text_ma = 0x7f1100d2;

    public static final int counselor_explanation = 0x7f1100d3;

    public static final int credit_count = 0x7f1100d4;

    public static final int cta_tap = 0x7f1100d5;

    public static final int custom_reading_mode_chat_description = 0x7f1100d6;

    public static final int custom_reading_mode_chat_name = 0x7f1100d7;

    public static final int custom_reading_mode_text_description = 0x7f1100d8;

    public static final int custom_reading_mode_text_name = 0x7f1100d9;

    /**
     * Three daily_free_double_ fields at 0x00da to 0x00dc in name order fail, offer, success;
     * their order says nothing about the order a screen shows them in.
     */
    public static final int daily_free_double_fail = 0x7f1100da;

    public static final int daily_free_double_offer = 0x7f1100db;

    public static final int daily_free_double_success = 0x7f1100dc;

    /**
     * Four data_sharing_permission_ fields, 0x00dd through 0x00e0: agree, disagree, message,
     * title, ordered a < d < m < t.
     */
    public static final int data_sharing_permission_agree = 0x7f1100dd;

    public static final int data_sharing_permission_disagree = 0x7f1100de;

    public static final int data_sharing_permission_message = 0x7f1100df;

    public static final int data_sharing_permission_title = 0x7f1100e0;

    /**
     * First of four date_format_ fields, 0x00e1 through 0x00e4: month_day, today, year_month_day,
     * yesterday. year_ precedes yesterday because "yea" sorts below "yes" ('a' < 's'). The plain
     * names today (0x04eb) and yesterday (0x0528) are separate entries with their own ids.
     */
    public static final int date_format_month_day = 0x7f1100e1;

    public static final int date_format_today = 0x7f1100e2;

    public static final int date_format_year_month_day = 0x7f1100e3;

    public static final int date_format_yesterday = 0x7f1100e4;

    /**
     * day_c (0x00e5), month_c (0x02c3) and year_c (0x0524) are far apart because ids follow the
     * whole name, not a shared _c suffix; code wanting all three must read the three fields.
     */
    public static final int day_c = 0x7f1100e5;

    public static final int day_of_week_label_typeface = 0x7f1100e6;

    /**
     * day_picker_description (0x00e7) is one of four *_picker_description names spread over the
     * class: hour_ at 0x025c, minute_ at 0x02c0 and year_ at 0x0525.
     */
    public static final int day_picker_description = 0x7f1100e7;

    public static final int default_notification_channel_name = 0x7f1100e8;

    public static final int default_web_client_id = 0x7f1100e9;

    public static final int deleted_key = 0x7f1100ea;

    public static final int desc_auto_teller_reading = 0x7f1100eb;

    /**
     * First of thirteen desc_drawer_ fields, 0x00ec through 0x00f8, whose suffixes match, in the
     * same order, the thirteen title_drawer_ fields at 0x0489 through 0x0495. Each title id is the
     * matching desc id plus 0x39d (925): 0x00ec + 0x39d = 0x0489 and 0x00f8 + 0x39d = 0x0495.
     * Building drawer rows from two parallel arrays of fields keeps desc and title aligned by name
     * instead of by that offset.
     */
    public static final int desc_drawer_about = 0x7f1100ec;

    public static final int desc_drawer_credits = 0x7f1100ed;

    public static final int desc_drawer_freebies = 0x7f1100ee;

    public static final int desc_drawer_help = 0x7f1100ef;

    public static final int desc_drawer_inbox = 0x7f1100f0;

    public static final int desc_drawer_loyalty_card = 0x7f1100f1;

    public static final int desc_drawer_rate = 0x7f1100f2;

    public static final int desc_drawer_settings = 0x7f1100f3;

    public static final int desc_drawer_share = 0x7f1100f4;

    public static final int desc_drawer_submissions = 0x7f1100f5;

    public static final int desc_drawer_subscription = 0x7f1100f6;

    public static final int desc_drawer_tos = 0x7f1100f7;

    public static final int desc_drawer_web = 0x7f1100f8;

    public static final int desc_virtual_cup = 0x7f1100f9;

    /**
     * Opens twenty-seven dialog_button_ fields, 0x00fa through 0x0114 (0x114 - 0xfa = 26, plus
     * one), all ahead of dialog_default_title because "button" sorts below "default" ('b' < 'd').
     */
    public static final int dialog_button_accept = 0x7f1100fa;

    public static final int dialog_button_back = 0x7f1100fb;

    public static final int dialog_button_cancel = 0x7f1100fc;

    public static final int dialog_button_choose_counselor = 0x7f1100fd;

    public static final int dialog_button_choose_teller = 0x7f1100fe;

    public static final int dialog_button_confirm = 0x7f1100ff;

    public static final int dialog_button_dont_accept = 0x7f110100;

    public static final int dialog_button_dont_remind = 0x7f110101;

    public static final int dialog_button_dont_wanna = 0x7f110102;

    public static final int dialog_button_dont_wanna_say = 0x7f110103;

    public static final int dialog_button_great = 0x7f110104;

    public static final int dialog_button_lets_see = 0x7f110105;

    public static final int dialog_button_maybe_later = 0x7f110106;

    public static final int dialog_button_no = 0x7f110107;

    public static final int dialog_button_no_didnot_like = 0x7f110108;

    public static final int dialog_button_not_interested = 0x7f110109;

    /**
     * dialog_button_okay (0x010a) and dialog_button_okay_send (0x010b) are separate from the plain
     * ok entry at 0x02de and from ef_ok (0x01aa) and hiad_dialog_ok (0x020c); none of these ids
     * stands in for another.
     */
    public static final int dialog_button_okay = 0x7f11010a;

    public static final int dialog_button_okay_send = 0x7f11010b;

    public static final int dialog_button_pay = 0x7f11010c;

    public static final int dialog_button_perhaps = 0x7f11010d;

    public static final int dialog_button_right_now = 0x7f11010e;

    public static final int dialog_button_send = 0x7f11010f;

    public static final int dialog_button_send_message = 0x7f110110;

    public static final int dialog_button_send_my_gift = 0x7f110111;

    public static final int dialog_button_skip = 0x7f110112;

    /**
     * dialog_button_yes (0x0113) precedes dialog_button_yes_liked_it (0x0114), the last of the
     * dialog_button_ run; the plain yes field at 0x0527 is yet another entry.
     */
    public static final int dialog_button_yes = 0x7f110113;

    public static final int dialog_button_yes_liked_it = 0x7f110114;

    public static final int dialog_default_title = 0x7f110115;

    public static final int dialog_error_new_reading = 0x7f110116;

    public static final int dialog_error_tos_load = 0x7f110117;

    /**
     * Four dialog_logout_warning_ fields, 0x0118 to 0x011b, one per suffix; a caller chooses among
     * them by reading the field whose suffix fits its case.
     */
    public static final int dialog_logout_warning_apple = 0x7f110118;

    public static final int dialog_logout_warning_facebook = 0x7f110119;

    public static final int dialog_logout_warning_google = 0x7f11011a;

    public static final int dialog_logout_warning_huawei = 0x7f11011b;

    /**
     * First of seventy-two dialog_message_ fields, 0x011c through 0x0163 (0x163 - 0x11c = 0x47 =
     * 71, plus one), the largest dialog_ family; dialog_submission_email_ and dialog_title_ follow
     * because 'm' < 's' < 't'.
     */
    public static final int dialog_message_apprater = 0x7f11011c;

    public static final int dialog_message_appteller = 0x7f11011d;

    public static final int dialog_message_camera_failed = 0x7f11011e;

    public static final int dialog_message_chat_abort = 0x7f11011f;

    public static final int dialog_message_chat_abort_cancel = 0x7f110120;

    public static final int dialog_message_chat_abort_failed = 0x7f110121;

    public static final int dialog_message_chat_abort_okay = 0x7f110122;

    public static final int dialog_message_chat_aborted = 0x7f110123;

    public static final int dialog_message_chat_blocked = 0x7f110124;

    public static final int dialog_message_chat_connection = 0x7f110125;

    public static final int dialog_message_chat_counsel_abort = 0x7f110126;

    public static final int dialog_message_chat_counsel_abort_failed = 0x7f110127;

    public static final int dialog_message_chat_counsel_aborted = 0x7f110128;

    public static final int dialog_message_chat_resend = 0x7f110129;

    public static final int dialog_message_confirm_cancel_custom_counsel = 0x7f11012a;

    public static final int dialog_message_confirm_cancel_custom_reading = 0x7f11012b;

    public static final int dialog_message_confirm_cancel_lorenzo_reading = 0x7f11012c;

    public static final int dialog_message_confirm_cancel_vocal_reading = 0x7f11012d;

    public static final int dialog_message_confirm_new_reading = 0x7f11012e;

    public static final int dialog_message_counsel_chat_abort_okay = 0x7f11012f;

    public static final int dialog_message_counsel_chat_blocked = 0x7f110130;

    public static final int dialog_message_counsel_negative_rating = 0x7f110131;

    public static final int dialog_message_cup_failed = 0x7f110132;

    public static final int dialog_message_cup_request = 0x7f110133;

    public static final int dialog_message_cup_sent = 0x7f110134;

    public static final int dialog_message_custom_counsel_mode_selection = 0x7f110135;

    public static final int dialog_message_custom_reading_mode_selection = 0x7f110136;

    public static final int dialog_message_delete_submission = 0x7f110137;

    public static final int dialog_message_email_entry = 0x7f110138;

    public static final int dialog_message_empty_comment = 0x7f110139;

    public static final int dialog_message_empty_custom_counsel_message = 0x7f11013a;

    public static final int dialog_message_empty_custom_reading_message = 0x7f11013b;

    public static final int dialog_message_facebook_login = 0x7f11013c;

    public static final int dialog_message_freebie_confirmation = 0x7f11013d;

    /**
     * Starts six dialog_message_insufficient_credits_for_ fields (0x013e to 0x0143), followed by
     * dialog_message_insufficient_freebies_for_auto_reading_request at 0x0144 because "credits"
     * sorts below "freebies".
     */
    public static final int dialog_message_insufficient_credits_for_auto_reading_request = 0x7f11013e;

    public static final int dialog_message_insufficient_credits_for_counseling = 0x7f11013f;

    public static final int dialog_message_insufficient_credits_for_freebies = 0x7f110140;

    public static final int dialog_message_insufficient_credits_for_reading_request = 0x7f110141;

    public static final int dialog_message_insufficient_credits_for_subscription = 0x7f110142;

    public static final int dialog_message_insufficient_credits_for_wheel = 0x7f110143;

    public static final int dialog_message_insufficient_freebies_for_auto_reading_request = 0x7f110144;

    public static final int dialog_message_login_offer = 0x7f110145;

    public static final int dialog_message_logout = 0x7f110146;

    public static final int dialog_message_long_custom_counsel_message = 0x7f110147;

    public static final int dialog_message_long_custom_reading_message = 0x7f110148;

    public static final int dialog_message_missing_url = 0x7f110149;

    public static final int dialog_message_negative_rating = 0x7f11014a;

    public static final int dialog_message_not_selected_all_freebies = 0x7f11014b;

    public static final int dialog_message_part_friend = 0x7f11014c;

    public static final int dialog_message_pay_via_google = 0x7f11014d;

    public static final int dialog_message_pay_via_google_credits = 0x7f11014e;

    public static final int dialog_message_phone_number_entry = 0x7f11014f;

    public static final int dialog_message_phone_number_error = 0x7f110150;

    public static final int dialog_message_pick_counsel_tags = 0x7f110151;

    public static final int dialog_message_pick_requested_tags = 0x7f110152;

    public static final int dialog_message_pin_code_entry = 0x7f110153;

    public static final int dialog_message_pin_code_error = 0x7f110154;

    public static final int dialog_message_promo_code_error = 0x7f110155;

    public static final int dialog_message_promocode_entry = 0x7f110156;

    public static final int dialog_message_readingrater = 0x7f110157;

    /**
     * dialog_message_received_freebies (0x0158) and its _pl twin (0x0159), like received_requests
     * at 0x015a and 0x015b, are plain string entries of this class, not plurals resources, so
     * Resources.getQuantityString cannot pick between them; the caller has to choose the field for
     * the count it has.
     */
    public static final int dialog_message_received_freebies = 0x7f110158;

    public static final int dialog_message_received_freebies_pl = 0x7f110159;

    public static final int dialog_message_received_requests = 0x7f11015a;

    public static final int dialog_message_received_requests_pl = 0x7f11015b;

    public static final int dialog_message_social_facebook = 0x7f11015c;

    public static final int dialog_message_social_instagram = 0x7f11015d;

    public static final int dialog_message_social_twitter = 0x7f11015e;

    public static final int dialog_message_submission_email = 0x7f11015f;

    public static final int dialog_message_subscription = 0x7f110160;

    public static final int dialog_message_updatechecker = 0x7f110161;

    public static final int dialog_message_wheel_for_credits = 0x7f110162;

    public static final int dialog_message_wheel_spinning = 0x7f110163;

    /**
     * Five dialog_submission_email_ fields, 0x0164 through 0x0168: failure_invalid, failure_set,
     * failure_unset, success_set, success_unset, ordered first by failure or success and then by
     * the word after it.
     */
    public static final int dialog_submission_email_failure_invalid = 0x7f110164;

    public static final int dialog_submission_email_failure_set = 0x7f110165;

    public static final int dialog_submission_email_failure_unset = 0x7f110166;

    public static final int dialog_submission_email_success_set = 0x7f110167;

    public static final int dialog_submission_email_success_unset = 0x7f110168;

    /**
     * First of twenty-six dialog_title_ fields, 0x0169 through 0x0182 (0x182 - 0x169 = 25, plus
     * one). Several suffixes match dialog_message_ names, such as apprater at 0x011c and 0x0169,
     * but the difference between matching pairs is not constant, so pair them by name.
     */
    public static final int dialog_title_apprater = 0x7f110169;

    public static final int dialog_title_appteller = 0x7f11016a;

    public static final int dialog_title_chat_resend = 0x7f11016b;

    public static final int dialog_title_confirm = 0x7f11016c;

    public static final int dialog_title_custom_counsel_mode_selection = 0x7f11016d;

    public static final int dialog_title_custom_reading_mode_selection = 0x7f11016e;

    public static final int dialog_title_delete_submission = 0x7f11016f;

    public static final int dialog_title_empty_comment = 0x7f110170;

    public static final int dialog_title_facebook_login = 0x7f110171;

    public static final int dialog_title_freebie_pack = 0x7f110172;

    public static final int dialog_title_good_news = 0x7f110173;

    public static final int dialog_title_insufficient_credits = 0x7f110174;

    public static final int dialog_title_insufficient_freebies = 0x7f110175;

    public static final int dialog_title_logout = 0x7f110176;

    public static final int dialog_title_oops = 0x7f110177;

    public static final int dialog_title_pay_via_google = 0x7f110178;

    public static final int dialog_title_phone_number_entry = 0x7f110179;

    public static final int dialog_title_promocode_entry = 0x7f11017a;

    public static final int dialog_title_reading_request = 0x7f11017b;

    public static final int dialog_title_readingrater = 0x7f11017c;

    public static final int dialog_title_shout_entry = 0x7f11017d;

    public static final int dialog_title_social_follow = 0x7f11017e;

    public static final int dialog_title_submission_email = 0x7f11017f;

    public static final int dialog_title_subscription = 0x7f110180;

    public static final int dialog_title_updatechecker = 0x7f110181;

    public static final int dialog_title_wheel = 0x7f110182;

    public static final int dialog_twitter_campaign_skip = 0x7f110183;

    /**
     * First of twenty dialog_wheel_prize_ fields, 0x0184 through 0x0197. Each name that has a
     * _disc twin is followed by that twin at the next id, e.g. the pair at 0x0188 and 0x0189;
     * names without a twin take a single id, and _disc_emphasize at 0x0185 is its own name rather
     * than a twin.
     */
    public static final int dialog_wheel_prize_credits = 0x7f110184;

    public static final int dialog_wheel_prize_disc_emphasize = 0x7f110185;

    public static final int dialog_wheel_prize_falcibaci_cup = 0x7f110186;

    public static final int dialog_wheel_prize_gold_subscription = 0x7f110187;

    public static final int dialog_wheel_prize_isabel_chat = 0x7f110188;

    public static final int dialog_wheel_prize_isabel_chat_disc = 0x7f110189;

    public static final int dialog_wheel_prize_isabel_text = 0x7f11018a;

    public static final int dialog_wheel_prize_isabel_text_disc = 0x7f11018b;

    public static final int dialog_wheel_prize_jasmine_chat = 0x7f11018c;

    public static final int dialog_wheel_prize_jasmine_chat_disc = 0x7f11018d;

    public static final int dialog_wheel_prize_jasmine_text = 0x7f11018e;

    public static final int dialog_wheel_prize_jasmine_text_disc = 0x7f11018f;

    public static final int dialog_wheel_prize_melekabla_chat = 0x7f110190;

    public static final int dialog_wheel_prize_melekabla_chat_disc = 0x7f110191;

    public static final int dialog_wheel_prize_melekabla_text = 0x7f110192;

    public static final int dialog_wheel_prize_melekabla_text_disc = 0x7f110193;

    public static final int dialog_wheel_prize_no_ads = 0x7f110194;

    public static final int dialog_wheel_prize_regular_cup = 0x7f110195;

    public static final int dialog_wheel_prize_zaliha_vocal = 0x7f110196;

    public static final int dialog_wheel_prize_zaliha_vocal_disc = 0x7f110197;

    public static final int done_label = 0x7f110198;

    /**
     * dpv_description (0x0199) precedes dpv_description_nonrewarded (0x019a) by the shorter-prefix
     * rule; two ids, chosen by the caller.
     */
    public static final int dpv_description = 0x7f110199;

    public static final int dpv_description_nonrewarded = 0x7f11019a;

    /**
     * drawer_close takes 0x019b and drawer_open 0x019c only because 'c' < 'o'; nothing links these
     * two ids to the desc_drawer_ or title_drawer_ fields.
     */
    public static final int drawer_close = 0x7f11019b;

    public static final int drawer_open = 0x7f11019c;

    /**
     * First of twenty ef_ fields, 0x019d through 0x01b0 (0x1b0 - 0x19d = 19, plus one), three of
     * them ef_error_ entries at 0x01a1 to 0x01a3.
     */
    public static final int ef_camera = 0x7f11019d;

    public static final int ef_content_desc_folder = 0x7f11019e;

    public static final int ef_content_desc_image = 0x7f11019f;

    public static final int ef_done = 0x7f1101a0;

    public static final int ef_error_create_image_file = 0x7f1101a1;

    public static final int ef_error_no_camera = 0x7f1101a2;

    public static final int ef_error_null_cursor = 0x7f1101a3;

    public static final int ef_gif = 0x7f1101a4;

    public static final int ef_ltitle_permission_denied = 0x7f1101a5;

    public static final int ef_msg_empty_images = 0x7f1101a6;

    public static final int ef_msg_limit_images = 0x7f1101a7;

    public static final int ef_msg_no_camera_permission = 0x7f1101a8;

    public static final int ef_msg_no_write_external_permission = 0x7f1101a9;

    public static final int ef_ok = 0x7f1101aa;

    public static final int ef_permission_write_external_rationale = 0x7f1101ab;

    public static final int ef_selected = 0x7f1101ac;

    /**
     * ef_selected (0x01ac) and ef_selected_with_limit (0x01ad) are adjacent by the prefix rule;
     * whether the referenced texts take format arguments cannot be seen from the ids.
     */
    public static final int ef_selected_with_limit = 0x7f1101ad;

    public static final int ef_title_folder = 0x7f1101ae;

    public static final int ef_title_select_image = 0x7f1101af;

    public static final int ef_video = 0x7f1101b0;

    public static final int empty = 0x7f1101b1;

    public static final int endByDate = 0x7f1101b2;

    public static final int entertainment_type_coffee_desc = 0x7f1101b3;

    public static final int entertainment_type_counsel_desc = 0x7f1101b4;

    public static final int error_face_filter_load_problem = 0x7f1101b5;

    public static final int error_face_not_detected = 0x7f1101b6;

    public static final int error_facebook_not_installed = 0x7f1101b7;

    public static final int error_instagram_not_installed = 0x7f1101b8;

    public static final int error_photo_could_not_be_saved = 0x7f1101b9;

    public static final int error_twitter_not_installed = 0x7f1101ba;

    public static final int error_whatsapp_not_installed = 0x7f1101bb;

    public static final int every_weekday = 0x7f1101bc;

    public static final int expiration_picker_seperator = 0x7f1101bd;

    public static final int fab_transformation_scrim_behavior = 0x7f1101be;

    public static final int fab_transformation_sheet_behavior = 0x7f1101bf;

    public static final int face_filter_description = 0x7f1101c0;

    /**
     * First of seven face_filter_falci_baci_bubble_ fields. The two-digit suffixes 01 to 07 sort
     * in numeric order, so bubble n has id 0x7f1101c0 + n: bubble_05 is 0x7f1101c0 + 5 =
     * 0x7f1101c5. Picking a random bubble by that arithmetic is tied to this layout; an array
     * holding the seven fields gives the same result without depending on the spacing.
     */
    public static final int face_filter_falci_baci_bubble_01 = 0x7f1101c1;

    public static final int face_filter_falci_baci_bubble_02 = 0x7f1101c2;

    public static final int face_filter_falci_baci_bubble_03 = 0x7f1101c3;

    public static final int face_filter_falci_baci_bubble_04 = 0x7f1101c4;

    public static final int face_filter_falci_baci_bubble_05 = 0x7f1101c5;

    public static final int face_filter_falci_baci_bubble_06 = 0x7f1101c6;

    public static final int face_filter_falci_baci_bubble_07 = 0x7f1101c7;

    public static final int facebook_app_id = 0x7f1101c8;

    public static final int facebook_freebie_request = 0x7f1101c9;

    public static final int facebook_freebie_transfer = 0x7f1101ca;

    public static final int facebook_invitation = 0x7f1101cb;

    public static final int facebook_page_link = 0x7f1101cc;

    /**
     * failed_to_get_more, failed_to_load and failed_to_refresh (0x01cd to 0x01cf) share suffixes
     * with release_to_ (0x0343 to 0x0345) in the same order, while the pull_ fields (0x031d to
     * 0x031f) run down_to_load, down_to_refresh, up_to_get_more because "down" sorts before "up".
     * Matching these families by position therefore goes wrong for pull_; match them by name.
     */
    public static final int failed_to_get_more = 0x7f1101cd;

    public static final int failed_to_load = 0x7f1101ce;

    public static final int failed_to_refresh = 0x7f1101cf;

    public static final int fb_login_protocol_scheme = 0x7f1101d0;

    public static final int fcm_fallback_notification_channel_label = 0x7f1101d1;

    public static final int firebase_database_url = 0x7f1101d2;

    public static final int font_fontFamily_medium = 0x7f1101d3;

    public static final int fortumo_payment_currency = 0x7f1101d4;

    public static final int fortumo_payment_skip_waiting_message = 0x7f1101d5;

    public static final int fortumo_payment_skip_waiting_title = 0x7f1101d6;

    public static final int fortumo_row_description = 0x7f1101d7;

    public static final int fortumo_row_title = 0x7f1101d8;

    /**
     * free (0x01d9) comes before the free_credits_ fields starting at 0x01da and before
     * free_for_video (0x01e1) and free_with_card (0x01e2) by the prefix rule; freebie_count
     * (0x01e3) follows because "free_" sorts below "freeb" ('_' 95 < 'b' 98).
     */
    public static final int free = 0x7f1101d9;

    public static final int free_credits_desc = 0x7f1101da;

    public static final int free_credits_tapjoy_desc = 0x7f1101db;

    public static final int free_credits_tapjoy_title = 0x7f1101dc;

    public static final int free_credits_title = 0x7f1101dd;

    public static final int free_credits_video_could_not_be_found = 0x7f1101de;

    public static final int free_credits_video_desc = 0x7f1101df;

    public static final int free_credits_video_title = 0x7f1101e0;

    public static final int free_for_video = 0x7f1101e1;

    public static final int free_with_card = 0x7f1101e2;

    public static final int freebie_count = 0x7f1101e3;

    public static final int ga_trackingId = 0x7f1101e4;

    public static final int gcm_defaultSenderId = 0x7f1101e5;

    /**
     * gender_female (0x01e6) and gender_male (0x01e7) are two ids; the caller decides which to
     * show, and their order is only alphabetical.
     */
    public static final int gender_female = 0x7f1101e6;

    public static final int gender_male = 0x7f1101e7;

    public static final int getting_more = 0x7f1101e8;

    public static final int google_api_key = 0x7f1101e9;

    public static final int google_app_id = 0x7f1101ea;

    public static final int google_crash_reporting_api_key = 0x7f1101eb;

    public static final int google_storage_bucket = 0x7f1101ec;

    public static final int help_explanation = 0x7f1101ed;

    public static final int help_message_explanation = 0x7f1101ee;

    /**
     * First of seventy-four hiad_ fields, 0x01ef through 0x0238 (0x238 - 0x1ef = 0x49 = 73, plus
     * one), the largest family sharing one short prefix.
     */
    public static final int hiad_ad_label = 0x7f1101ef;

    public static final int hiad_ad_label_new = 0x7f1101f0;

    public static final int hiad_app_installed = 0x7f1101f1;

    public static final int hiad_app_open_notification = 0x7f1101f2;

    public static final int hiad_app_permission = 0x7f1101f3;

    public static final int hiad_choices_ad_closed = 0x7f1101f4;

    public static final int hiad_choices_ad_no_interest = 0x7f1101f5;

    public static final int hiad_choices_hide = 0x7f1101f6;

    public static final int hiad_choices_whythisad = 0x7f1101f7;

    public static final int hiad_consume_data_to_play_video = 0x7f1101f8;

    public static final int hiad_consume_data_to_play_video_no_data_size = 0x7f1101f9;

    public static final int hiad_continue_download = 0x7f1101fa;

    public static final int hiad_continue_download_new = 0x7f1101fb;

    public static final int hiad_continue_to_play = 0x7f1101fc;

    public static final int hiad_copy_link = 0x7f1101fd;

    public static final int hiad_data_size_prompt = 0x7f1101fe;

    public static final int hiad_default_app_name = 0x7f1101ff;

    public static final int hiad_default_skip_text = 0x7f110200;

    public static final int hiad_default_skip_text_time = 0x7f110201;

    public static final int hiad_detail = 0x7f110202;

    public static final int hiad_detail_download_now = 0x7f110203;

    public static final int hiad_dialog_accept = 0x7f110204;

    public static final int hiad_dialog_allow = 0x7f110205;

    public static final int hiad_dialog_cancel = 0x7f110206;

    public static final int hiad_dialog_close = 0x7f110207;

    public static final int hiad_dialog_continue = 0x7f110208;

    public static final int hiad_dialog_dismiss = 0x7f110209;

    public static final int hiad_dialog_install_desc = 0x7f11020a;

    public static final int hiad_dialog_install_source = 0x7f11020b;

    public static final int hiad_dialog_ok = 0x7f11020c;

    public static final int hiad_dialog_open = 0x7f11020d;

    public static final int hiad_dialog_reject = 0x7f11020e;

    public static final int hiad_dialog_title = 0x7f11020f;

    public static final int hiad_dialog_title_tip = 0x7f110210;

    public static final int hiad_download_app_via_mobile_data = 0x7f110211;

    public static final int hiad_download_download = 0x7f110212;

    public static final int hiad_download_download_with_size = 0x7f110213;

    public static final int hiad_download_failed_toast_content = 0x7f110214;

    public static final int hiad_download_file_corrupted = 0x7f110215;

    public static final int hiad_download_file_not_exist = 0x7f110216;

    public static final int hiad_download_install = 0x7f110217;

    public static final int hiad_download_installing = 0x7f110218;

    public static final int hiad_download_no_space = 0x7f110219;

    public static final int hiad_download_open = 0x7f11021a;

    public static final int hiad_download_resume = 0x7f11021b;

    public static final int hiad_download_retry_toast_content = 0x7f11021c;

    public static final int hiad_download_use_mobile_network = 0x7f11021d;

    /**
     * hiad_download_use_mobile_network (0x021d) is followed by its _zh twin (0x021e); the same
     * adjacency holds for hiad_non_wifi_download_prompt (0x0228 and 0x0229) and
     * hiad_wifi_loaded_already (0x0237 and 0x0238).
     */
    public static final int hiad_download_use_mobile_network_zh = 0x7f11021e;

    public static final int hiad_install_completed = 0x7f11021f;

    public static final int hiad_landing_page_open_app = 0x7f110220;

    public static final int hiad_link_already_copied = 0x7f110221;

    public static final int hiad_loading_tips = 0x7f110222;

    public static final int hiad_mobile_download_prompt = 0x7f110223;

    public static final int hiad_net_error = 0x7f110224;

    public static final int hiad_network_error = 0x7f110225;

    public static final int hiad_network_no_available = 0x7f110226;

    public static final int hiad_no_more_remind = 0x7f110227;

    public static final int hiad_non_wifi_download_prompt = 0x7f110228;

    public static final int hiad_non_wifi_download_prompt_zh = 0x7f110229;

    public static final int hiad_open_in_browser = 0x7f11022a;

    public static final int hiad_page_load_failed = 0x7f11022b;

    public static final int hiad_permission_dialog_title = 0x7f11022c;

    /**
     * Here a twin is not adjacent: hiad_prepare_download is 0x022d, hiad_prepare_download_title
     * takes 0x022e because '_t' sorts below '_z', and hiad_prepare_download_zh lands at 0x022f.
     * Code that assumes a _zh id is always its base id plus one would get the _title entry for
     * this name.
     */
    public static final int hiad_prepare_download = 0x7f11022d;

    public static final int hiad_prepare_download_title = 0x7f11022e;

    public static final int hiad_prepare_download_zh = 0x7f11022f;

    public static final int hiad_privacy_policy = 0x7f110230;

    public static final int hiad_refresh = 0x7f110231;

    public static final int hiad_reminder_app_over_size = 0x7f110232;

    public static final int hiad_reward_close_dialog_close = 0x7f110233;

    public static final int hiad_reward_close_dialog_continue = 0x7f110234;

    public static final int hiad_reward_close_dialog_message = 0x7f110235;

    public static final int hiad_whether_download = 0x7f110236;

    public static final int hiad_wifi_loaded_already = 0x7f110237;

    public static final int hiad_wifi_loaded_already_zh = 0x7f110238;

    public static final int hide_bottom_view_on_scroll_behavior = 0x7f110239;

    public static final int hint_add_submission_details_birthdate = 0x7f11023a;

    public static final int hint_add_submission_details_gender = 0x7f11023b;

    public static final int hint_add_submission_details_job = 0x7f11023c;

    public static final int hint_add_submission_details_name = 0x7f11023d;

    public static final int hint_add_submission_details_relationship = 0x7f11023e;

    public static final int hint_enter_your_message = 0x7f11023f;

    public static final int hint_time_zone_search = 0x7f110240;

    /**
     * First of twenty-seven hms_ fields, 0x0241 through 0x025b (0x25b - 0x241 = 26, plus one). The
     * run is set only by the shared prefix, so it also takes in the hms_picker_ labels.
     */
    public static final int hms_abort = 0x7f110241;

    public static final int hms_abort_message = 0x7f110242;

    public static final int hms_bindfaildlg_message = 0x7f110243;

    public static final int hms_bindfaildlg_title = 0x7f110244;

    public static final int hms_cancel = 0x7f110245;

    public static final int hms_check_failure = 0x7f110246;

    public static final int hms_checking = 0x7f110247;

    public static final int hms_confirm = 0x7f110248;

    public static final int hms_download_failure = 0x7f110249;

    public static final int hms_download_no_space = 0x7f11024a;

    public static final int hms_download_retry = 0x7f11024b;

    public static final int hms_downloading_loading = 0x7f11024c;

    public static final int hms_install = 0x7f11024d;

    public static final int hms_install_message = 0x7f11024e;

    /**
     * hms_picker_hours_label (0x024f), _minutes_label (0x0250) and _seconds_label (0x0251) are
     * separate from the plain hours_label (0x025d), minutes_label (0x02c1) and seconds_label
     * (0x0355); a caller using one set does not pick up the other.
     */
    public static final int hms_picker_hours_label = 0x7f11024f;

    public static final int hms_picker_minutes_label = 0x7f110250;

    public static final int hms_picker_seconds_label = 0x7f110251;

    public static final int hms_push_channel = 0x7f110252;

    public static final int hms_push_google = 0x7f110253;

    public static final int hms_push_vmall = 0x7f110254;

    public static final int hms_retry = 0x7f110255;

    public static final int hms_update = 0x7f110256;

    public static final int hms_update_continue = 0x7f110257;

    public static final int hms_update_message = 0x7f110258;

    public static final int hms_update_message_new = 0x7f110259;

    public static final int hms_update_nettype = 0x7f11025a;

    public static final int hms_update_title = 0x7f11025b;

    /**
     * hour_picker_description (0x025c) sorts before hours_label (0x025d) because after "hour" the
     * '_' (95) is below 's' (115).
     */
    public static final int hour_picker_description = 0x7f11025c;

    public static final int hours_label = 0x7f11025d;

    public static final int hours_label_description = 0x7f11025e;

    public static final int hwid_huawei_login_button_text = 0x7f11025f;

    public static final int inbox_explanation = 0x7f110260;

    public static final int inbox_explanation_empty = 0x7f110261;

    public static final int instagram_account_username = 0x7f110262;

    public static final int interstitial_description = 0x7f110263;

    public static final int io_branch_apiKey = 0x7f110264;

    public static final int item_is_selected = 0x7f110265;

    /**
     * First of eight job_status_ fields, 0x0266 through 0x026d, in four pairs. Each base name is
     * followed by its _female twin at the next id, e.g. 0x0266 then 0x0267, because a name sorts
     * before any longer name it begins and no other job_status_ name falls between.
     */
    public static final int job_status_employed = 0x7f110266;

    public static final int job_status_employed_female = 0x7f110267;

    public static final int job_status_lookingfor = 0x7f110268;

    public static final int job_status_lookingfor_female = 0x7f110269;

    public static final int job_status_notinterested = 0x7f11026a;

    public static final int job_status_notinterested_female = 0x7f11026b;

    public static final int job_status_studying = 0x7f11026c;

    public static final int job_status_studying_female = 0x7f11026d;

    public static final int just_before = 0x7f11026e;

    public static final int label_jasmine_selection = 0x7f11026f;

    public static final int label_lalezar_selection = 0x7f110270;

    public static final int label_melekabla_selection = 0x7f110271;

    /**
     * First of seven language_ fields, 0x0272 through 0x0278. language_selection (0x0277) sits
     * between language_it (0x0276) and language_tr (0x0278) because 'i' < 's' < 't', so the six
     * two-letter suffixes are not one unbroken run.
     */
    public static final int language_ar = 0x7f110272;

    public static final int language_en = 0x7f110273;

    public static final int language_es = 0x7f110274;

    public static final int language_gr = 0x7f110275;

    public static final int language_it = 0x7f110276;

    public static final int language_selection = 0x7f110277;

    public static final int language_tr = 0x7f110278;

    /**
     * A Java compile-time constant like every field here: it may be used as a case label in a
     * switch over an int id, and a class built against an older value keeps that older value until
     * it is rebuilt.
     */
    public static final int loading = 0x7f110279;

    public static final int loading_text = 0x7f11027a;

    /**
     * loyalty_card_description (0x027b) comes before all loyaltycard_ names because '_' (95) is
     * below 'c' (99). Of those, five desc_ fields run 0x027c to 0x0280, footer_text is 0x0281, and
     * four title_ fields run 0x0282 to 0x0285; for the four suffixes both groups share, title id =
     * desc id + 6, e.g. close 0x027c + 6 = 0x0282.
     */
    public static final int loyalty_card_description = 0x7f11027b;

    public static final int loyaltycard_desc_close = 0x7f11027c;

    public static final int loyaltycard_desc_full = 0x7f11027d;

    public static final int loyaltycard_desc_regular = 0x7f11027e;

    public static final int loyaltycard_desc_soclose = 0x7f11027f;

    public static final int loyaltycard_desc_zaliha = 0x7f110280;

    public static final int loyaltycard_footer_text = 0x7f110281;

    public static final int loyaltycard_title_close = 0x7f110282;

    public static final int loyaltycard_title_full = 0x7f110283;

    public static final int loyaltycard_title_regular = 0x7f110284;

    public static final int loyaltycard_title_soclose = 0x7f110285;

    /**
     * max_error (0x0286) and max_time_error (0x0287) are matched by min_error (0x02bd),
     * min_max_error (0x02be) and min_time_error (0x02bf); min_max_error sorts between the other
     * two because 'e' < 'm' < 't'.
     */
    public static final int max_error = 0x7f110286;

    public static final int max_time_error = 0x7f110287;

    /**
     * First of twenty-two mcv2_ fields, 0x0288 through 0x029d; they share no ids with the
     * MediaControlView_ names at the top of the class.
     */
    public static final int mcv2_back_button_desc = 0x7f110288;

    public static final int mcv2_cc_is_off = 0x7f110289;

    public static final int mcv2_cc_is_on = 0x7f11028a;

    public static final int mcv2_error_dialog_button = 0x7f11028b;

    public static final int mcv2_ffwd_button_desc = 0x7f11028c;

    public static final int mcv2_full_screen_button_desc = 0x7f11028d;

    public static final int mcv2_launch_button_desc = 0x7f11028e;

    public static final int mcv2_music_artist_unknown_text = 0x7f11028f;

    public static final int mcv2_music_title_unknown_text = 0x7f110290;

    public static final int mcv2_next_button_desc = 0x7f110291;

    public static final int mcv2_non_music_title_unknown_text = 0x7f110292;

    public static final int mcv2_overflow_left_button_desc = 0x7f110293;

    public static final int mcv2_overflow_right_button_desc = 0x7f110294;

    public static final int mcv2_pause_button_desc = 0x7f110295;

    public static final int mcv2_play_button_desc = 0x7f110296;

    public static final int mcv2_playback_error_text = 0x7f110297;

    public static final int mcv2_previous_button_desc = 0x7f110298;

    public static final int mcv2_replay_button_desc = 0x7f110299;

    public static final int mcv2_rewind_button_desc = 0x7f11029a;

    public static final int mcv2_seek_bar_desc = 0x7f11029b;

    public static final int mcv2_settings_button_desc = 0x7f11029c;

    public static final int mcv2_video_quality_button_desc = 0x7f11029d;

    /**
     * First of thirty-one menu_ fields, 0x029e through 0x02bc (0x2bc - 0x29e = 30, plus one).
     * Twenty-one of them are menu_context_ entries at 0x029f through 0x02b3, each parent name
     * coming before its longer variants by the prefix rule.
     */
    public static final int menu_addsubmission = 0x7f11029e;

    public static final int menu_context_help_reading = 0x7f11029f;

    public static final int menu_context_help_reading_like = 0x7f1102a0;

    public static final int menu_context_help_reading_problem = 0x7f1102a1;

    public static final int menu_context_help_reload = 0x7f1102a2;

    public static final int menu_context_photo_source = 0x7f1102a3;

    public static final int menu_context_photo_source_album = 0x7f1102a4;

    public static final int menu_context_photo_source_camera = 0x7f1102a5;

    public static final int menu_context_photo_source_virtual = 0x7f1102a6;

    public static final int menu_context_share_app = 0x7f1102a7;

    public static final int menu_context_share_app_email = 0x7f1102a8;

    public static final int menu_context_share_app_facebook = 0x7f1102a9;

    public static final int menu_context_share_reading = 0x7f1102aa;

    public static final int menu_context_share_reading_dont_wanna = 0x7f1102ab;

    public static final int menu_context_share_reading_email = 0x7f1102ac;

    public static final int menu_context_share_reading_facebook = 0x7f1102ad;

    public static final int menu_context_share_reading_instagram = 0x7f1102ae;

    public static final int menu_context_share_reading_link = 0x7f1102af;

    public static final int menu_context_share_reading_messenger = 0x7f1102b0;

    public static final int menu_context_share_reading_snapchat = 0x7f1102b1;

    public static final int menu_context_share_reading_twitter = 0x7f1102b2;

    public static final int menu_context_share_reading_whatsapp = 0x7f1102b3;

    public static final int menu_deletesubmission = 0x7f1102b4;

    public static final int menu_helpsubmission = 0x7f1102b5;

    public static final int menu_reload = 0x7f1102b6;

    public static final int menu_settings = 0x7f1102b7;

    public static final int menu_sharereading = 0x7f1102b8;

    public static final int menu_sharesubmission = 0x7f1102b9;

    public static final int menu_store = 0x7f1102ba;

    public static final int menu_subscription = 0x7f1102bb;

    public static final int menu_web = 0x7f1102bc;

    public static final int min_error = 0x7f1102bd;

    public static final int min_max_error = 0x7f1102be;

    public static final int min_time_error = 0x7f1102bf;

    public static final int minute_picker_description = 0x7f1102c0;

    public static final int minutes_label = 0x7f1102c1;

    public static final int minutes_label_description = 0x7f1102c2;

    public static final int month_c = 0x7f1102c3;

    public static final int monthly = 0x7f1102c4;

    public static final int mtrl_chip_close_icon_content_description = 0x7f1102c5;

    /**
     * No field in this class is 0: the package byte alone makes every value at least 0x7f000000,
     * so a caller can use 0 to mean "no string" without colliding with any id listed here.
     */
    public static final int new_notification = 0x7f1102c6;

    public static final int no = 0x7f1102c7;

    public static final int no_results_found = 0x7f1102c8;

    /**
     * Three notification_channel_ fields, 0x02c9 through 0x02cb; default_notification_channel_name
     * (0x00e8) and fcm_fallback_notification_channel_label (0x01d1) are further entries elsewhere
     * in the class.
     */
    public static final int notification_channel_other = 0x7f1102c9;

    public static final int notification_channel_reminders = 0x7f1102ca;

    public static final int notification_channel_submissions = 0x7f1102cb;

    public static final int notification_email_registration = 0x7f1102cc;

    public static final int notification_face_filters = 0x7f1102cd;

    public static final int notification_facebook_page = 0x7f1102ce;

    public static final int notification_free_credits = 0x7f1102cf;

    public static final int number_delete = 0x7f1102d0;

    public static final int number_picker_minus_label = 0x7f1102d1;

    public static final int number_picker_plus_minus = 0x7f1102d2;

    public static final int number_picker_seperator = 0x7f1102d3;

    /**
     * numbers_radius_multiplier_inner, _normal, _outer (0x02d4 to 0x02d6) share suffixes and order
     * with text_size_multiplier_ (0x0454 to 0x0456); each text_size_ id is the numbers_radius_ id
     * plus 0x180 (384), e.g. 0x02d4 + 0x180 = 0x0454. They are string entries, so a caller wanting
     * a float parses the returned text.
     */
    public static final int numbers_radius_multiplier_inner = 0x7f1102d4;

    public static final int numbers_radius_multiplier_normal = 0x7f1102d5;

    public static final int numbers_radius_multiplier_outer = 0x7f1102d6;

    /**
     * First of seven offline_ fields, 0x02d7 through 0x02dd; offline_opt_in_confirm (0x02d9)
     * precedes offline_opt_in_confirmation (0x02da) by the prefix rule.
     */
    public static final int offline_notification_text = 0x7f1102d7;

    public static final int offline_notification_title = 0x7f1102d8;

    public static final int offline_opt_in_confirm = 0x7f1102d9;

    public static final int offline_opt_in_confirmation = 0x7f1102da;

    public static final int offline_opt_in_decline = 0x7f1102db;

    public static final int offline_opt_in_message = 0x7f1102dc;

    public static final int offline_opt_in_title = 0x7f1102dd;

    /**
     * Entry 0x02de, decimal 734, so this id is 2131820544 + 734 = 2131821278 in decimal. It shares
     * no id with dialog_button_okay, ef_ok or hiad_dialog_ok.
     */
    public static final int ok = 0x7f1102de;

    public static final int palestine_display_name = 0x7f1102df;

    public static final int password_toggle_content_description = 0x7f1102e0;

    public static final int path_password_eye = 0x7f1102e1;

    public static final int path_password_eye_mask_strike_through = 0x7f1102e2;

    public static final int path_password_eye_mask_visible = 0x7f1102e3;

    public static final int path_password_strike_through = 0x7f1102e4;

    public static final int pause_button_content_description = 0x7f1102e5;

    public static final int picker_cancel = 0x7f1102e6;

    public static final int picker_set = 0x7f1102e7;

    public static final int play_button_content_description = 0x7f1102e8;

    public static final int please_select = 0x7f1102e9;

    public static final int please_wait = 0x7f1102ea;

    /**
     * First of ten poll_ fields, 0x02eb through 0x02f4: poll_description, eight poll_option_
     * entries, then poll_title. poll_option_other (0x02ef) is followed by
     * poll_option_other_description (0x02f0) through the prefix rule, which splits the
     * poll_option_ suffixes from a plain alphabet run.
     */
    public static final int poll_description = 0x7f1102eb;

    public static final int poll_option_expensive_readings = 0x7f1102ec;

    public static final int poll_option_late_readings = 0x7f1102ed;

    public static final int poll_option_no_complaints = 0x7f1102ee;

    public static final int poll_option_other = 0x7f1102ef;

    public static final int poll_option_other_description = 0x7f1102f0;

    public static final int poll_option_recurring_readings = 0x7f1102f1;

    public static final int poll_option_short_readings = 0x7f1102f2;

    public static final int poll_option_unrelated_readings = 0x7f1102f3;

    public static final int poll_title = 0x7f1102f4;

    /**
     * First of twenty prefs_summary_ fields, 0x02f5 through 0x0308.
     * prefs_summary_publish_submissions (0x02fe) comes before its _set (0x02ff) and _unset
     * (0x0300) variants; _send_email_set and _send_email_unset (0x0302, 0x0303) have no base name.
     */
    public static final int prefs_summary_about = 0x7f1102f5;

    public static final int prefs_summary_account = 0x7f1102f6;

    public static final int prefs_summary_contact = 0x7f1102f7;

    public static final int prefs_summary_email_address = 0x7f1102f8;

    public static final int prefs_summary_login = 0x7f1102f9;

    public static final int prefs_summary_logout = 0x7f1102fa;

    public static final int prefs_summary_not_defined = 0x7f1102fb;

    public static final int prefs_summary_please_login = 0x7f1102fc;

    public static final int prefs_summary_please_select = 0x7f1102fd;

    public static final int prefs_summary_publish_submissions = 0x7f1102fe;

    public static final int prefs_summary_publish_submissions_set = 0x7f1102ff;

    public static final int prefs_summary_publish_submissions_unset = 0x7f110300;

    public static final int prefs_summary_rate = 0x7f110301;

    public static final int prefs_summary_send_email_set = 0x7f110302;

    public static final int prefs_summary_send_email_unset = 0x7f110303;

    public static final int prefs_summary_send_readings = 0x7f110304;

    public static final int prefs_summary_share = 0x7f110305;

    public static final int prefs_summary_sounds = 0x7f110306;

    public static final int prefs_summary_tos = 0x7f110307;

    public static final int prefs_summary_user = 0x7f110308;

    /**
     * First of nineteen prefs_title_ fields, 0x0309 through 0x031b; the suffix sets of
     * prefs_title_ and prefs_summary_ differ, so there is no fixed offset between a title and a
     * summary with the same suffix.
     */
    public static final int prefs_title_about = 0x7f110309;

    public static final int prefs_title_account = 0x7f11030a;

    public static final int prefs_title_birthdate = 0x7f11030b;

    public static final int prefs_title_contact = 0x7f11030c;

    public static final int prefs_title_data_sharing = 0x7f11030d;

    public static final int prefs_title_email_address = 0x7f11030e;

    public static final int prefs_title_facebook = 0x7f11030f;

    public static final int prefs_title_gender = 0x7f110310;

    public static final int prefs_title_job = 0x7f110311;

    public static final int prefs_title_language = 0x7f110312;

    public static final int prefs_title_name = 0x7f110313;

    public static final int prefs_title_publish_submissions = 0x7f110314;

    public static final int prefs_title_rate = 0x7f110315;

    public static final int prefs_title_relationship = 0x7f110316;

    public static final int prefs_title_send_readings = 0x7f110317;

    public static final int prefs_title_share = 0x7f110318;

    public static final int prefs_title_sounds = 0x7f110319;

    public static final int prefs_title_tos = 0x7f11031a;

    public static final int prefs_title_user = 0x7f11031b;

    public static final int project_id = 0x7f11031c;

    /**
     * pull_down_to_load (0x031d) precedes pull_down_to_refresh (0x031e) since 'l' < 'r', and
     * pull_up_to_get_more (0x031f) comes last because "down" sorts below "up".
     */
    public static final int pull_down_to_load = 0x7f11031d;

    public static final int pull_down_to_refresh = 0x7f11031e;

    public static final int pull_up_to_get_more = 0x7f11031f;

    public static final int push_cat_body = 0x7f110320;

    public static final int push_cat_head = 0x7f110321;

    public static final int question_price_free = 0x7f110322;

    public static final int radial_numbers_typeface = 0x7f110323;

    public static final int reading_disliked = 0x7f110324;

    public static final int reading_liked = 0x7f110325;

    public static final int reading_mode_chat = 0x7f110326;

    public static final int reading_mode_text = 0x7f110327;

    public static final int reading_question_pay_message_falcibaci = 0x7f110328;

    public static final int reading_question_pay_message_jasmine = 0x7f110329;

    public static final int reading_question_pay_message_lalezar = 0x7f11032a;

    public static final int reading_question_pay_message_melekabla = 0x7f11032b;

    public static final int reading_question_pay_title = 0x7f11032c;

    public static final int recurrence_end_continously = 0x7f11032d;

    public static final int recurrence_end_count_label = 0x7f11032e;

    public static final int recurrence_end_date = 0x7f11032f;

    public static final int recurrence_end_date_label = 0x7f110330;

    public static final int recurrence_month_pattern_by_day = 0x7f110331;

    public static final int refresh = 0x7f110332;

    /**
     * First of sixteen relationship_status_ fields, 0x0333 through 0x0342, forming eight pairs.
     * Each base name is followed by its _female twin at the next id, e.g. divorced at 0x0333 and
     * divorced_female at 0x0334. A caller that switches on gender should read the paired field by
     * name; adding one to the base id works only because no other name falls between.
     */
    public static final int relationship_status_divorced = 0x7f110333;

    public static final int relationship_status_divorced_female = 0x7f110334;

    public static final int relationship_status_engaged = 0x7f110335;

    public static final int relationship_status_engaged_female = 0x7f110336;

    public static final int relationship_status_inrelationship = 0x7f110337;

    public static final int relationship_status_inrelationship_female = 0x7f110338;

    public static final int relationship_status_married = 0x7f110339;

    public static final int relationship_status_married_female = 0x7f11033a;

    public static final int relationship_status_onesided = 0x7f11033b;

    public static final int relationship_status_onesided_female = 0x7f11033c;

    public static final int relationship_status_separated = 0x7f11033d;

    public static final int relationship_status_separated_female = 0x7f11033e;

    public static final int relationship_status_single = 0x7f11033f;

    public static final int relationship_status_single_female = 0x7f110340;

    public static final int relationship_status_widow = 0x7f110341;

    public static final int relationship_status_widow_female = 0x7f110342;

    /**
     * release_to_get_more, release_to_load and release_to_refresh (0x0343 to 0x0345) follow
     * relationship_status_ names because "rel" then 'e' against 'a' places "release" after
     * "relationship".
     */
    public static final int release_to_get_more = 0x7f110343;

    public static final int release_to_load = 0x7f110344;

    public static final int release_to_refresh = 0x7f110345;

    public static final int request_reading_pricing_header = 0x7f110346;

    public static final int rewarded_video_close_warning_body = 0x7f110347;

    public static final int rewarded_video_close_warning_title = 0x7f110348;

    public static final int s1 = 0x7f110349;

    public static final int s2 = 0x7f11034a;

    public static final int s3 = 0x7f11034b;

    public static final int s4 = 0x7f11034c;

    public static final int s5 = 0x7f11034d;

    public static final int s6 = 0x7f11034e;

    public static final int s7 = 0x7f11034f;

    public static final int sans_serif = 0x7f110350;

    public static final int save_label = 0x7f110351;

    public static final int search_hint = 0x7f110352;

    public static final int search_menu_title = 0x7f110353;

    public static final int searchview_description_clear = 0x7f110354;

    public static final int seconds_label = 0x7f110355;

    public static final int seconds_label_description = 0x7f110356;

    public static final int select_day = 0x7f110357;

    public static final int select_hours = 0x7f110358;

    public static final int select_minutes = 0x7f110359;

    public static final int select_year = 0x7f11035a;

    public static final int selection_radius_multiplier = 0x7f11035b;

    /**
     * Entry 0x035c. The plain settings name is separate from menu_settings (0x02b7),
     * desc_drawer_settings (0x00f3), title_drawer_settings (0x0490) and title_activity_settings
     * (0x0481).
     */
    public static final int settings = 0x7f11035c;

    /**
     * First of forty-six sharing_ fields, 0x035d through 0x038a (0x38a - 0x35d = 45, plus one).
     * The email_ quartet body, intent_error, intent_title, subject appears in this order for
     * sharing_app_ (0x035d to 0x0360), sharing_auto_reading_ (0x0362 to 0x0365) and
     * sharing_custom_reading_ (0x0376 to 0x0379).
     */
    public static final int sharing_app_email_body = 0x7f11035d;

    public static final int sharing_app_email_intent_error = 0x7f11035e;

    public static final int sharing_app_email_intent_title = 0x7f11035f;

    public static final int sharing_app_email_subject = 0x7f110360;

    public static final int sharing_app_facebook_description = 0x7f110361;

    /**
     * First of twenty sharing_auto_reading_ fields, 0x0362 through 0x0375. Each _caption name sits
     * just before its _caption_new variant (0x0366 and 0x0367), and many names ending in _error
     * have an _intent_error neighbour; which one a caller shows depends on the failure it meets,
     * something the ids cannot express.
     */
    public static final int sharing_auto_reading_email_body = 0x7f110362;

    public static final int sharing_auto_reading_email_intent_error = 0x7f110363;

    public static final int sharing_auto_reading_email_intent_title = 0x7f110364;

    public static final int sharing_auto_reading_email_subject = 0x7f110365;

    public static final int sharing_auto_reading_facebook_caption = 0x7f110366;

    public static final int sharing_auto_reading_facebook_caption_new = 0x7f110367;

    public static final int sharing_auto_reading_facebook_description = 0x7f110368;

    public static final int sharing_auto_reading_facebook_error = 0x7f110369;

    public static final int sharing_auto_reading_facebook_intent_error = 0x7f11036a;

    public static final int sharing_auto_reading_facebook_name = 0x7f11036b;

    public static final int sharing_auto_reading_instagram_error = 0x7f11036c;

    public static final int sharing_auto_reading_instagram_intent_error = 0x7f11036d;

    public static final int sharing_auto_reading_link_intent_error = 0x7f11036e;

    public static final int sharing_auto_reading_messenger_intent_error = 0x7f11036f;

    public static final int sharing_auto_reading_save_error = 0x7f110370;

    public static final int sharing_auto_reading_snapchat_intent_error = 0x7f110371;

    public static final int sharing_auto_reading_twitter_error = 0x7f110372;

    public static final int sharing_auto_reading_twitter_intent_error = 0x7f110373;

    public static final int sharing_auto_reading_whatsapp_error = 0x7f110374;

    public static final int sharing_auto_reading_whatsapp_intent_error = 0x7f110375;

    /**
     * First of eight sharing_custom_reading_ fields, 0x0376 through 0x037d, with the same email_
     * quartet and facebook_ names as sharing_auto_reading_ but only a subset of its error names.
     */
    public static final int sharing_custom_reading_email_body = 0x7f110376;

    public static final int sharing_custom_reading_email_intent_error = 0x7f110377;

    public static final int sharing_custom_reading_email_intent_title = 0x7f110378;

    public static final int sharing_custom_reading_email_subject = 0x7f110379;

    public static final int sharing_custom_reading_facebook_caption = 0x7f11037a;

    public static final int sharing_custom_reading_facebook_caption_new = 0x7f11037b;

    public static final int sharing_custom_reading_facebook_description = 0x7f11037c;

    public static final int sharing_custom_reading_facebook_name = 0x7f11037d;

    /**
     * sharing_reading_body (0x037e) is followed by sharing_reading_body_counsel (0x037f); the same
     * base-then-_counsel adjacency holds for intent_error (0x0383 and 0x0384), intent_title
     * (0x0385 and 0x0386) and subject (0x0387 and 0x0388).
     */
    public static final int sharing_reading_body = 0x7f11037e;

    public static final int sharing_reading_body_counsel = 0x7f11037f;

    public static final int sharing_reading_card_intent_error = 0x7f110380;

    public static final int sharing_reading_card_intent_title = 0x7f110381;

    public static final int sharing_reading_instagram_body = 0x7f110382;

    public static final int sharing_reading_intent_error = 0x7f110383;

    public static final int sharing_reading_intent_error_counsel = 0x7f110384;

    public static final int sharing_reading_intent_title = 0x7f110385;

    public static final int sharing_reading_intent_title_counsel = 0x7f110386;

    public static final int sharing_reading_subject = 0x7f110387;

    public static final int sharing_reading_subject_counsel = 0x7f110388;

    public static final int sharing_reading_twitter_body = 0x7f110389;

    public static final int sharing_reading_whatsapp_body = 0x7f11038a;

    /**
     * sign_in (0x038b), sign_out (0x038c) and sign_up (0x038d) are ordered 'i' < 'o' < 'u', not by
     * any flow of screens.
     */
    public static final int sign_in = 0x7f11038b;

    public static final int sign_out = 0x7f11038c;

    public static final int sign_up = 0x7f11038d;

    public static final int skip_to_next_item_button_content_description = 0x7f11038e;

    public static final int skip_to_previous_item_button_content_description = 0x7f11038f;

    /**
     * First of eleven sm_ fields, 0x0390 through 0x039a; sm_action_ entries come first, then
     * app_name, loading_status, no_connection_, prompt_ and survey_ names.
     */
    public static final int sm_action_give_feedback = 0x7f110390;

    public static final int sm_action_not_now = 0x7f110391;

    public static final int sm_action_settings = 0x7f110392;

    public static final int sm_app_name = 0x7f110393;

    public static final int sm_loading_status = 0x7f110394;

    public static final int sm_no_connection_description = 0x7f110395;

    public static final int sm_no_connection_title = 0x7f110396;

    public static final int sm_prompt_message_text = 0x7f110397;

    public static final int sm_prompt_title_text = 0x7f110398;

    public static final int sm_survey_closed_title = 0x7f110399;

    public static final int sm_survey_ended_title = 0x7f11039a;

    public static final int status_bar_notification_info_overflow = 0x7f11039b;

    public static final int store_description = 0x7f11039c;

    public static final int store_description_falci_baci = 0x7f11039d;

    /**
     * Four submission_deletion_ fields, 0x039e through 0x03a1: unable, unable_counsel, undo,
     * undo_counsel. user_message_deletion_unable (0x0517) and _undo (0x0518) use the same two
     * suffixes without _counsel variants.
     */
    public static final int submission_deletion_unable = 0x7f11039e;

    public static final int submission_deletion_unable_counsel = 0x7f11039f;

    public static final int submission_deletion_undo = 0x7f1103a0;

    public static final int submission_deletion_undo_counsel = 0x7f1103a1;

    public static final int submission_explanation = 0x7f1103a2;

    /**
     * submission_status_failed, _inprogress and _ready (0x03a3 to 0x03a5) follow the alphabet;
     * mapping a numeric status to one of them by offset from 0x03a3 would depend on that order
     * alone.
     */
    public static final int submission_status_failed = 0x7f1103a3;

    public static final int submission_status_inprogress = 0x7f1103a4;

    public static final int submission_status_ready = 0x7f1103a5;

    public static final int submissionlist_exp = 0x7f1103a6;

    public static final int submissionlist_exp_arrow = 0x7f1103a7;

    /**
     * First of twelve subscription_ fields, 0x03a8 through 0x03b3. subscription_current_gold_text
     * (0x03a9) and subscription_current_platinum_text (0x03ab) are each followed by a _with_date
     * twin, so the caller picks the twin when it has a date to insert.
     */
    public static final int subscription_busy_text = 0x7f1103a8;

    public static final int subscription_current_gold_text = 0x7f1103a9;

    public static final int subscription_current_gold_text_with_date = 0x7f1103aa;

    public static final int subscription_current_platinum_text = 0x7f1103ab;

    public static final int subscription_current_platinum_text_with_date = 0x7f1103ac;

    public static final int subscription_gold_text = 0x7f1103ad;

    public static final int subscription_platinum_text = 0x7f1103ae;

    public static final int subscription_terms_text = 0x7f1103af;

    public static final int subscription_text = 0x7f1103b0;

    public static final int subscription_text_isabel = 0x7f1103b1;

    public static final int subscription_text_lorenzo = 0x7f1103b2;

    public static final int subscription_text_zaliha = 0x7f1103b3;

    public static final int survey_description = 0x7f1103b4;

    public static final int switch_off = 0x7f1103b5;

    public static final int switch_on = 0x7f1103b6;

    public static final int tap_now = 0x7f1103b7;

    /**
     * First of eighteen teller_button_ fields, 0x03b8 through 0x03c9; the per-suffix sets differ
     * in size (some have _chat and _text variants, some do not), so no fixed stride separates one
     * group from the next.
     */
    public static final int teller_button_auto_both_waiting = 0x7f1103b8;

    public static final int teller_button_auto_jasmine_waiting = 0x7f1103b9;

    public static final int teller_button_auto_lalezar_waiting = 0x7f1103ba;

    public static final int teller_button_auto_melekabla_waiting = 0x7f1103bb;

    public static final int teller_button_isabel_failed = 0x7f1103bc;

    public static final int teller_button_isabel_reading_chat = 0x7f1103bd;

    public static final int teller_button_isabel_reading_text = 0x7f1103be;

    public static final int teller_button_isabel_ready_chat = 0x7f1103bf;

    public static final int teller_button_isabel_ready_text = 0x7f1103c0;

    public static final int teller_button_isabel_waiting = 0x7f1103c1;

    public static final int teller_button_lorenzo_failed = 0x7f1103c2;

    public static final int teller_button_lorenzo_reading = 0x7f1103c3;

    public static final int teller_button_lorenzo_ready = 0x7f1103c4;

    public static final int teller_button_lorenzo_waiting = 0x7f1103c5;

    public static final int teller_button_zaliha_failed = 0x7f1103c6;

    public static final int teller_button_zaliha_reading = 0x7f1103c7;

    public static final int teller_button_zaliha_ready = 0x7f1103c8;

    public static final int teller_button_zaliha_waiting = 0x7f1103c9;

    public static final int teller_explanation = 0x7f1103ca;

    public static final int teller_status_busy = 0x7f1103cb;

    public static final int teller_status_offline = 0x7f1103cc;

    /**
     * First of 161 text_ fields, 0x03cd through 0x046d (0x46d - 0x3cd = 0xa0 = 160, plus one), the
     * largest family in the class. text_below_100 comes first because 'b' is the lowest
     * second-word initial in the run.
     */
    public static final int text_below_100 = 0x7f1103cd;

    public static final int text_chat_button = 0x7f1103ce;

    public static final int text_comment_falcibaci = 0x7f1103cf;

    public static final int text_comment_isabel = 0x7f1103d0;

    public static final int text_comment_jasmine = 0x7f1103d1;

    public static final int text_comment_lorenzo = 0x7f1103d2;

    public static final int text_comment_melekabla = 0x7f1103d3;

    public static final int text_comment_zaliha = 0x7f1103d4;

    public static final int text_contact_desc = 0x7f1103d5;

    public static final int text_counseling_duration = 0x7f1103d6;

    public static final int text_credit_offer_auto = 0x7f1103d7;

    public static final int text_credit_offer_custom = 0x7f1103d8;

    public static final int text_credit_offer_title = 0x7f1103d9;

    public static final int text_cup_request_message = 0x7f1103da;

    public static final int text_cup_request_subject = 0x7f1103db;

    public static final int text_custom_counsel_offer_custom_only_falcibaci = 0x7f1103dc;

    public static final int text_custom_counsel_offer_custom_only_jasmine = 0x7f1103dd;

    public static final int text_custom_counsel_offer_custom_only_melekabla = 0x7f1103de;

    public static final int text_custom_counseling_tos_busy = 0x7f1103df;

    public static final int text_custom_counseling_tos_hours = 0x7f1103e0;

    public static final int text_custom_counseling_tos_iap = 0x7f1103e1;

    public static final int text_custom_reading_offer = 0x7f1103e2;

    public static final int text_custom_reading_offer_custom_only = 0x7f1103e3;

    public static final int text_custom_reading_offer_with_card = 0x7f1103e4;

    public static final int text_custom_reading_title_f = 0x7f1103e5;

    public static final int text_custom_reading_title_m = 0x7f1103e6;

    public static final int text_custom_reading_tos_busy = 0x7f1103e7;

    public static final int text_custom_reading_tos_hours = 0x7f1103e8;

    public static final int text_custom_reading_tos_iap = 0x7f1103e9;

    public static final int text_edit_enter_message_hint = 0x7f1103ea;

    public static final int text_enter_birthdate = 0x7f1103eb;

    public static final int text_enter_gender = 0x7f1103ec;

    public static final int text_enter_job = 0x7f1103ed;

    public static final int text_enter_name = 0x7f1103ee;

    public static final int text_enter_relationship = 0x7f1103ef;

    public static final int text_facebook_link = 0x7f1103f0;

    public static final int text_falcibaci_counseling = 0x7f1103f1;

    public static final int text_falcibaci_counseling_description = 0x7f1103f2;

    public static final int text_falcibaci_counseling_off_hours = 0x7f1103f3;

    public static final int text_falcibaci_description = 0x7f1103f4;

    public static final int text_falcibaci_name = 0x7f1103f5;

    public static final int text_freebies_header = 0x7f1103f6;

    public static final int text_gulumserabla_description = 0x7f1103f7;

    public static final int text_gulumserabla_name = 0x7f1103f8;

    public static final int text_invitation_message = 0x7f1103f9;

    public static final int text_isabel_description = 0x7f1103fa;

    public static final int text_isabel_description_chat = 0x7f1103fb;

    public static final int text_isabel_name = 0x7f1103fc;

    public static final int text_isabel_name_chat = 0x7f1103fd;

    public static final int text_isabel_reading = 0x7f1103fe;

    public static final int text_isabel_reading_off_hours = 0x7f1103ff;

    public static final int text_jasmine_counseling = 0x7f110400;

    public static final int text_jasmine_counseling_description = 0x7f110401;

    public static final int text_jasmine_counseling_off_hours = 0x7f110402;

    public static final int text_jasmine_description = 0x7f110403;

    public static final int text_jasmine_description_chat = 0x7f110404;

    public static final int text_jasmine_name = 0x7f110405;

    public static final int text_jasmine_name_chat = 0x7f110406;

    public static final int text_jasmine_offer_desc = 0x7f110407;

    public static final int text_jasmine_offer_free_desc = 0x7f110408;

    public static final int text_jasmine_offer_gold_desc = 0x7f110409;

    public static final int text_jasmine_offer_platinum_desc = 0x7f11040a;

    public static final int text_jasmine_offer_subscription_desc = 0x7f11040b;

    public static final int text_lalezar_description = 0x7f11040c;

    public static final int text_lalezar_name = 0x7f11040d;

    public static final int text_lalezar_offer_desc = 0x7f11040e;

    /**
     * text_login (0x040f) comes first, then each of four sign-in suffixes is directly followed by
     * its _error twin: 0x0410 and 0x0411, 0x0414 and 0x0415, 0x0416 and 0x0417, 0x0418 and 0x0419.
     * The _description and _description_hw fields (0x0412, 0x0413) sit between the first pair and
     * the rest because 'd' falls between those suffixes.
     */
    public static final int text_login = 0x7f11040f;

    public static final int text_login_apple = 0x7f110410;

    public static final int text_login_apple_error = 0x7f110411;

    public static final int text_login_description = 0x7f110412;

    public static final int text_login_description_hw = 0x7f110413;

    public static final int text_login_facebook = 0x7f110414;

    public static final int text_login_facebook_error = 0x7f110415;

    public static final int text_login_google = 0x7f110416;

    public static final int text_login_google_error = 0x7f110417;

    public static final int text_login_huawei = 0x7f110418;

    public static final int text_login_huawei_error = 0x7f110419;

    public static final int text_login_text = 0x7f11041a;

    public static final int text_login_title = 0x7f11041b;

    public static final int text_logout = 0x7f11041c;

    public static final int text_lorenzo_description = 0x7f11041d;

    public static final int text_lorenzo_name = 0x7f11041e;

    public static final int text_lorenzo_reading = 0x7f11041f;

    public static final int text_lorenzo_reading_off_hours = 0x7f110420;

    public static final int text_lorenzo_reading_offer_custom_only = 0x7f110421;

    public static final int text_lorenzo_reading_offer_with_card = 0x7f110422;

    public static final int text_melekabla_counseling = 0x7f110423;

    public static final int text_melekabla_counseling_description = 0x7f110424;

    public static final int text_melekabla_counseling_off_hours = 0x7f110425;

    public static final int text_melekabla_description = 0x7f110426;

    public static final int text_melekabla_description_chat = 0x7f110427;

    public static final int text_melekabla_jasmine_offer_desc = 0x7f110428;

    public static final int text_melekabla_jasmine_offer_gold_desc = 0x7f110429;

    public static final int text_melekabla_jasmine_offer_platinum_desc = 0x7f11042a;

    public static final int text_melekabla_jasmine_offer_sms_desc = 0x7f11042b;

    public static final int text_melekabla_jasmine_offer_subscription_desc = 0x7f11042c;

    public static final int text_melekabla_name = 0x7f11042d;

    public static final int text_melekabla_name_chat = 0x7f11042e;

    public static final int text_melekabla_offer_desc = 0x7f11042f;

    public static final int text_melekabla_offer_free_desc = 0x7f110430;

    public static final int text_melekabla_offer_gold_desc = 0x7f110431;

    public static final int text_melekabla_offer_platinum_desc = 0x7f110432;

    public static final int text_melekabla_offer_subscription_desc = 0x7f110433;

    public static final int text_over_13 = 0x7f110434;

    public static final int text_please_wait = 0x7f110435;

    public static final int text_please_wait_for_reading = 0x7f110436;

    public static final int text_rate_falcibaci_counsel = 0x7f110437;

    public static final int text_rate_isabel = 0x7f110438;

    public static final int text_rate_jasmine_counsel = 0x7f110439;

    public static final int text_rate_lorenzo = 0x7f11043a;

    public static final int text_rate_melekabla_counsel = 0x7f11043b;

    public static final int text_rate_zaliha = 0x7f11043c;

    public static final int text_reading_busy = 0x7f11043d;

    public static final int text_reading_done_chat = 0x7f11043e;

    public static final int text_reading_duration = 0x7f11043f;

    public static final int text_reading_fail_chat = 0x7f110440;

    public static final int text_reading_failed = 0x7f110441;

    public static final int text_reading_failed_refund = 0x7f110442;

    public static final int text_reading_now = 0x7f110443;

    public static final int text_reading_now_chat = 0x7f110444;

    public static final int text_reading_reply = 0x7f110445;

    public static final int text_reading_reply_refund = 0x7f110446;

    public static final int text_request_invalid = 0x7f110447;

    public static final int text_request_invalid_falcibaci_counsel = 0x7f110448;

    public static final int text_request_invalid_jasmine_counsel = 0x7f110449;

    public static final int text_request_invalid_lorenzo = 0x7f11044a;

    public static final int text_request_invalid_melekabla_counsel = 0x7f11044b;

    public static final int text_request_invalid_zaliha = 0x7f11044c;

    public static final int text_restart_app = 0x7f11044d;

    public static final int text_send_to_falcibaci = 0x7f11044e;

    public static final int text_send_to_isabel = 0x7f11044f;

    public static final int text_send_to_jasmine = 0x7f110450;

    public static final int text_send_to_lorenzo = 0x7f110451;

    public static final int text_send_to_melekabla = 0x7f110452;

    public static final int text_send_to_zaliha = 0x7f110453;

    /**
     * text_size_multiplier_inner, _normal, _outer (0x0454 to 0x0456) fall inside the text_ run
     * only through the shared prefix; see the numbers_radius_multiplier_ fields for the matching
     * set.
     */
    public static final int text_size_multiplier_inner = 0x7f110454;

    public static final int text_size_multiplier_normal = 0x7f110455;

    public static final int text_size_multiplier_outer = 0x7f110456;

    public static final int text_sms_desc_approve = 0x7f110457;

    public static final int text_sms_desc_check = 0x7f110458;

    public static final int text_subscribe_now_falcibaci_gold_counsel = 0x7f110459;

    public static final int text_subscribe_now_isabel_gold = 0x7f11045a;

    public static final int text_subscribe_now_isabel_platinum = 0x7f11045b;

    public static final int text_subscribe_now_jasmine_gold_counsel = 0x7f11045c;

    public static final int text_subscribe_now_lorenzo_gold = 0x7f11045d;

    public static final int text_subscribe_now_melekabla_gold_counsel = 0x7f11045e;

    public static final int text_subscribe_now_zaliha_gold = 0x7f11045f;

    public static final int text_support_link = 0x7f110460;

    public static final int text_take_pictures = 0x7f110461;

    public static final int text_teller_says = 0x7f110462;

    public static final int text_tos_confirmation = 0x7f110463;

    public static final int text_vocal_reading_offer = 0x7f110464;

    public static final int text_vocal_reading_offer_custom_only = 0x7f110465;

    public static final int text_vocal_reading_offer_with_card = 0x7f110466;

    public static final int text_your_email = 0x7f110467;

    public static final int text_your_message = 0x7f110468;

    public static final int text_your_name = 0x7f110469;

    public static final int text_zaliha_description = 0x7f11046a;

    public static final int text_zaliha_name = 0x7f11046b;

    public static final int text_zaliha_reading = 0x7f11046c;

    public static final int text_zaliha_reading_off_hours = 0x7f11046d;

    /**
     * time_picker_00_label (0x046e) and time_picker_30_label (0x046f) come before
     * time_picker_ampm_label (0x0470) because digits (48 to 57) sort below letters;
     * time_picker_time_seperator (0x0471) and time_separator (0x0473) are two different names with
     * two ids.
     */
    public static final int time_picker_00_label = 0x7f11046e;

    public static final int time_picker_30_label = 0x7f11046f;

    public static final int time_picker_ampm_label = 0x7f110470;

    public static final int time_picker_time_seperator = 0x7f110471;

    public static final int time_placeholder = 0x7f110472;

    public static final int time_separator = 0x7f110473;

    public static final int timer_delete = 0x7f110474;

    /**
     * First of twenty title_activity_ fields, 0x0475 through 0x0488; each is an ordinary string
     * id, and nothing in this class ties one to a particular screen.
     */
    public static final int title_activity_about = 0x7f110475;

    public static final int title_activity_add_submission = 0x7f110476;

    public static final int title_activity_camera_wizard = 0x7f110477;

    public static final int title_activity_contact = 0x7f110478;

    public static final int title_activity_custom_reading = 0x7f110479;

    public static final int title_activity_custom_reading_card = 0x7f11047a;

    public static final int title_activity_custom_reading_offer = 0x7f11047b;

    public static final int title_activity_gulumser_wizard = 0x7f11047c;

    public static final int title_activity_help = 0x7f11047d;

    public static final int title_activity_inbox = 0x7f11047e;

    public static final int title_activity_interstitial = 0x7f11047f;

    public static final int title_activity_reading_card = 0x7f110480;

    public static final int title_activity_settings = 0x7f110481;

    public static final int title_activity_store = 0x7f110482;

    public static final int title_activity_submission_details = 0x7f110483;

    public static final int title_activity_submissions = 0x7f110484;

    public static final int title_activity_subscription = 0x7f110485;

    public static final int title_activity_tos = 0x7f110486;

    public static final int title_activity_virtual_cup = 0x7f110487;

    public static final int title_activity_wheel = 0x7f110488;

    /**
     * First of thirteen title_drawer_ fields, 0x0489 through 0x0495, the title side of the
     * desc_drawer_ pairs at 0x00ec to 0x00f8.
     */
    public static final int title_drawer_about = 0x7f110489;

    public static final int title_drawer_credits = 0x7f11048a;

    public static final int title_drawer_freebies = 0x7f11048b;

    public static final int title_drawer_help = 0x7f11048c;

    public static final int title_drawer_inbox = 0x7f11048d;

    public static final int title_drawer_loyalty_card = 0x7f11048e;

    public static final int title_drawer_rate = 0x7f11048f;

    public static final int title_drawer_settings = 0x7f110490;

    public static final int title_drawer_share = 0x7f110491;

    public static final int title_drawer_submissions = 0x7f110492;

    public static final int title_drawer_subscription = 0x7f110493;

    public static final int title_drawer_tos = 0x7f110494;

    public static final int title_drawer_web = 0x7f110495;

    public static final int title_entertainment_type_picker = 0x7f110496;

    public static final int title_photo_albums = 0x7f110497;

    public static final int title_select_photo = 0x7f110498;

    public static final int title_select_photos = 0x7f110499;

    /**
     * First of seventy-nine toast_ fields, which span eighty-one values, 0x049a through 0x04ea
     * (0x4ea - 0x49a = 0x50 = 80, plus one). The two values without a field lie just after
     * toast_face_filter_load_error, so the number of toast_ fields cannot be worked out from the
     * first and last ids.
     */
    public static final int toast_app_gallery_failed = 0x7f11049a;

    public static final int toast_auto_reading_purchase_failure = 0x7f11049b;

    public static final int toast_billing_unsupported = 0x7f11049c;

    public static final int toast_camera_permission = 0x7f11049d;

    public static final int toast_chat_failed = 0x7f11049e;

    public static final int toast_contact_message_failed = 0x7f11049f;

    public static final int toast_contact_message_not_sent = 0x7f1104a0;

    public static final int toast_contact_message_sent = 0x7f1104a1;

    public static final int toast_contact_missing_email = 0x7f1104a2;

    public static final int toast_contact_missing_message = 0x7f1104a3;

    public static final int toast_contact_missing_name = 0x7f1104a4;

    public static final int toast_counseling_could_not_be_sent = 0x7f1104a5;

    public static final int toast_counseling_no_teller_found = 0x7f1104a6;

    public static final int toast_counseling_request_could_not_be_added = 0x7f1104a7;

    public static final int toast_credit_purchase_failed = 0x7f1104a8;

    public static final int toast_cup_request_cancelled = 0x7f1104a9;

    public static final int toast_cup_request_failed = 0x7f1104aa;

    public static final int toast_cup_sent = 0x7f1104ab;

    public static final int toast_cups_sent = 0x7f1104ac;

    /**
     * Entry 0x04ad; the next field takes 0x04b0, three higher, so 0x7f1104ae and 0x7f1104af belong
     * to no field in this class. Those are the only two values from 0x7f110000 to 0x7f110528
     * without a field here: 1319 fields plus those two fill the 1321 values of the range.
     */
    public static final int toast_face_filter_load_error = 0x7f1104ad;

    /**
     * Entry 0x04b0, decimal 1200. Any code that steps through toast_ ids by adding one from an
     * earlier field would reach the two values without a field before arriving here.
     */
    public static final int toast_fortumo_init_failed = 0x7f1104b0;

    public static final int toast_fortumo_payment_delay = 0x7f1104b1;

    public static final int toast_fortumo_payment_delay_more = 0x7f1104b2;

    public static final int toast_fortumo_payment_failed = 0x7f1104b3;

    public static final int toast_fortumo_payment_successful = 0x7f1104b4;

    public static final int toast_freebie_added = 0x7f1104b5;

    /**
     * toast_freebie_added (0x04b5) and its _pl twin (0x04b6), like
     * toast_freebie_request_successful and _pl (0x04ba, 0x04bb), are separate string entries the
     * caller chooses between by count; toast_cup_sent and toast_cups_sent (0x04ab, 0x04ac) express
     * the same split without the _pl suffix.
     */
    public static final int toast_freebie_added_pl = 0x7f1104b6;

    public static final int toast_freebie_request_cancelled = 0x7f1104b7;

    public static final int toast_freebie_request_failed = 0x7f1104b8;

    public static final int toast_freebie_request_information = 0x7f1104b9;

    public static final int toast_freebie_request_successful = 0x7f1104ba;

    public static final int toast_freebie_request_successful_pl = 0x7f1104bb;

    public static final int toast_generic_error = 0x7f1104bc;

    public static final int toast_image_could_not_be_selected = 0x7f1104bd;

    public static final int toast_invitation_cancelled = 0x7f1104be;

    public static final int toast_invitation_failed = 0x7f1104bf;

    public static final int toast_invitation_sent = 0x7f1104c0;

    public static final int toast_invitations_sent = 0x7f1104c1;

    public static final int toast_invite_friends_information = 0x7f1104c2;

    public static final int toast_loading_submissions = 0x7f1104c3;

    public static final int toast_location_cannot_be_determined = 0x7f1104c4;

    public static final int toast_must_pick_teller = 0x7f1104c5;

    public static final int toast_play_store_failed = 0x7f1104c6;

    public static final int toast_reading_request_added = 0x7f1104c7;

    public static final int toast_reading_request_added_offhours = 0x7f1104c8;

    public static final int toast_reading_request_comment_could_not_be_added = 0x7f1104c9;

    public static final int toast_reading_request_could_not_be_added = 0x7f1104ca;

    public static final int toast_reading_request_submission_not_found = 0x7f1104cb;

    public static final int toast_select_enough_images = 0x7f1104cc;

    public static final int toast_sharing_app_thank_you = 0x7f1104cd;

    public static final int toast_sharing_failed = 0x7f1104ce;

    public static final int toast_storage_album_error = 0x7f1104cf;

    public static final int toast_storage_permission = 0x7f1104d0;

    public static final int toast_store_connection_problem = 0x7f1104d1;

    public static final int toast_store_credit_purchase_failure = 0x7f1104d2;

    public static final int toast_store_credit_purchase_success = 0x7f1104d3;

    public static final int toast_store_credit_success = 0x7f1104d4;

    public static final int toast_store_freebie_purchase_failure = 0x7f1104d5;

    public static final int toast_store_freebie_purchase_success = 0x7f1104d6;

    public static final int toast_store_phone_confirmation_failure = 0x7f1104d7;

    public static final int toast_store_phone_confirmation_success = 0x7f1104d8;

    public static final int toast_store_phone_registration_failure = 0x7f1104d9;

    public static final int toast_store_promo_code_consumed = 0x7f1104da;

    public static final int toast_store_promo_code_failed = 0x7f1104db;

    public static final int toast_store_purchase_failure = 0x7f1104dc;

    public static final int toast_submission_could_not_be_sent = 0x7f1104dd;

    public static final int toast_submission_sent_successfully = 0x7f1104de;

    public static final int toast_submission_update_failed = 0x7f1104df;

    public static final int toast_subscription_failed = 0x7f1104e0;

    public static final int toast_subscription_successful_gold = 0x7f1104e1;

    public static final int toast_subscription_successful_platinum = 0x7f1104e2;

    public static final int toast_tos_failed = 0x7f1104e3;

    public static final int toast_twitter_not_installed = 0x7f1104e4;

    public static final int toast_unable_to_start_preview = 0x7f1104e5;

    public static final int toast_unable_to_take_picture = 0x7f1104e6;

    public static final int toast_virtual_cup_could_not_be_fetched = 0x7f1104e7;

    public static final int toast_web_login_failed = 0x7f1104e8;

    public static final int toast_web_login_successful = 0x7f1104e9;

    public static final int toast_write_reading_card_permission = 0x7f1104ea;

    public static final int today = 0x7f1104eb;

    /**
     * Four tooltip_chat_start_ fields, 0x04ec through 0x04ef: auto, counsel_auto, counsel_custom,
     * custom. The two counsel_ names sit between auto and custom because 'a' < 'c' and then "cou"
     * sorts below "cus".
     */
    public static final int tooltip_chat_start_auto = 0x7f1104ec;

    public static final int tooltip_chat_start_counsel_auto = 0x7f1104ed;

    public static final int tooltip_chat_start_counsel_custom = 0x7f1104ee;

    public static final int tooltip_chat_start_custom = 0x7f1104ef;

    public static final int tos_acceptance_required = 0x7f1104f0;

    /**
     * First of six tutorial_ fields. For each step the subtitle precedes the title ('s' < 't'), so
     * step n has subtitle 0x04f1 + 2(n - 1) and title one above it; step 3 gives 0x04f1 + 4 =
     * 0x04f5 and 0x04f6.
     */
    public static final int tutorial_step1_subtitle = 0x7f1104f1;

    public static final int tutorial_step1_title = 0x7f1104f2;

    public static final int tutorial_step2_subtitle = 0x7f1104f3;

    public static final int tutorial_step2_title = 0x7f1104f4;

    public static final int tutorial_step3_subtitle = 0x7f1104f5;

    public static final int tutorial_step3_title = 0x7f1104f6;

    public static final int tweet_intent_title = 0x7f1104f7;

    public static final int updating = 0x7f1104f8;

    /**
     * First of twenty-four upsdk_ fields, 0x04f9 through 0x0510 (0x510 - 0x4f9 = 23, plus one);
     * upsdk_cancel (0x04ff) is distinct from the other cancel entries.
     */
    public static final int upsdk_app_download_info_new = 0x7f1104f9;

    public static final int upsdk_app_download_installing = 0x7f1104fa;

    public static final int upsdk_app_size = 0x7f1104fb;

    public static final int upsdk_app_version = 0x7f1104fc;

    public static final int upsdk_appstore_install = 0x7f1104fd;

    public static final int upsdk_apptouch_store_url = 0x7f1104fe;

    public static final int upsdk_cancel = 0x7f1104ff;

    public static final int upsdk_checking_update_prompt = 0x7f110500;

    public static final int upsdk_choice_update = 0x7f110501;

    public static final int upsdk_detail = 0x7f110502;

    public static final int upsdk_getting_message_fail_prompt_toast = 0x7f110503;

    public static final int upsdk_mobile_dld_warn = 0x7f110504;

    public static final int upsdk_no_available_network_prompt_toast = 0x7f110505;

    public static final int upsdk_ota_app_name = 0x7f110506;

    public static final int upsdk_ota_cancel = 0x7f110507;

    public static final int upsdk_ota_force_cancel_new = 0x7f110508;

    public static final int upsdk_ota_notify_updatebtn = 0x7f110509;

    public static final int upsdk_ota_title = 0x7f11050a;

    public static final int upsdk_storage_utils = 0x7f11050b;

    public static final int upsdk_store_url = 0x7f11050c;

    public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 0x7f11050d;

    public static final int upsdk_third_app_dl_install_failed = 0x7f11050e;

    public static final int upsdk_third_app_dl_sure_cancel_download = 0x7f11050f;

    public static final int upsdk_update_check_no_new_version = 0x7f110510;

    /**
     * Six url_ fields, 0x0511 through 0x0516: app_image, two url_link_ names and three url_social_
     * names. Whatever address the referenced text holds is read at run time through the id.
     */
    public static final int url_app_image = 0x7f110511;

    public static final int url_link_desktop = 0x7f110512;

    public static final int url_link_website = 0x7f110513;

    public static final int url_social_facebook = 0x7f110514;

    public static final int url_social_instagram = 0x7f110515;

    public static final int url_social_twitter = 0x7f110516;

    public static final int user_message_deletion_unable = 0x7f110517;

    public static final int user_message_deletion_undo = 0x7f110518;

    public static final int vocal_reading_recording_permission = 0x7f110519;

    public static final int waiting_active_chat = 0x7f11051a;

    public static final int web_login_description = 0x7f11051b;

    /**
     * First of eight wheel_ fields, 0x051c through 0x0523; wheel_connection_failure comes before
     * the five wheel_description_ names, and wheel_reward_remove_ads and wheel_spin_it end the
     * run.
     */
    public static final int wheel_connection_failure = 0x7f11051c;

    public static final int wheel_description_credits = 0x7f11051d;

    public static final int wheel_description_free = 0x7f11051e;

    public static final int wheel_description_spinning = 0x7f11051f;

    public static final int wheel_description_stopping = 0x7f110520;

    public static final int wheel_description_video = 0x7f110521;

    public static final int wheel_reward_remove_ads = 0x7f110522;

    public static final int wheel_spin_it = 0x7f110523;

    public static final int year_c = 0x7f110524;

    public static final int year_picker_description = 0x7f110525;

    public static final int yearly_plain = 0x7f110526;

    public static final int yes = 0x7f110527;

    /**
     * Entry 0x0528, decimal 1320, the highest in the class: 0x7f110000 + 1320 = 2131821864
     * decimal. With all values below 0x80000000 they are positive as Java ints, so comparing ids
     * as signed numbers keeps the same order as their hex form.
     */
    public static final int yesterday = 0x7f110528;

    /**
     * Private and empty, so code outside the class cannot create an instance; since every member
     * is static, an instance would hold nothing.
     */
    private R$string() {
    }
}
