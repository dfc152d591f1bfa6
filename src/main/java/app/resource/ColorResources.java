/*
 * Maps names to integer identifiers, one public static int field per name, with no methods and no
 * lookup logic of its own. Callers read a field such as ColorResources.white to get its number.
 * Values rise strictly in declaration order, so no two fields share a number. Field names follow
 * character-code order. Because no field is final, each read fetches the current value at run
 * time, and the compiler does not copy it into the caller.
 */
package app.resource;

/**
 * Declared abstract with no abstract members, so new ColorResources() does not compile and the
 * class acts only as a holder of statics. A subclass would share the single copy of each field
 * rather than get its own.
 */
public abstract class ColorResources {

    /**
     * A non-final static int is not a constant expression. It therefore cannot be a case label in
     * a switch or an annotation element value, so callers must compare it with if/else or a map.
     * The same holds for every field below.
     */
    public static int abc_decor_view_status_guard = 2131034117;

    /**
     * This field and the next sit at 2131034117 and 2131034118, one apart. The following field
     * jumps to 2131034126, so the numbers are not dense, and no field's value can be worked out
     * from its position in the list.
     */
    public static int abc_decor_view_status_guard_light = 2131034118;

    /**
     * The three abc_search_url_text fields hold 2131034126, 2131034127 and 2131034128, in the
     * order normal, pressed, selected, which is also alphabetical order. Nothing in the class
     * keeps such a run contiguous, so stepping from normal by adding 1 is not backed by any rule.
     */
    public static int abc_search_url_text_normal = 2131034126;

    public static int abc_search_url_text_pressed = 2131034127;

    public static int abc_search_url_text_selected = 2131034128;

    /**
     * In paired _dark and _light fields the dark one sits one below the light one (2131034137 and
     * 2131034138 here), matching '_dark' sorting before '_light'. The background_floating,
     * background, bright_foreground and button pairs that follow keep the same spacing.
     */
    public static int accent_material_dark = 2131034137;

    public static int accent_material_light = 2131034138;

    public static int all_white_background_bg = 2131034139;

    /**
     * From accent_material_dark (2131034137) through design_bottom_navigation_shadow_color
     * (2131034252), every integer belongs to exactly one field, across all the prefixes in
     * between.
     */
    public static int androidx_core_ripple_material_light = 2131034140;

    public static int androidx_core_secondary_text_default_material_light = 2131034141;

    public static int background_floating_material_dark = 2131034142;

    public static int background_floating_material_light = 2131034143;

    public static int background_material_dark = 2131034144;

    public static int background_material_light = 2131034145;

    /**
     * Names sharing a word are separate fields with separate numbers. black is 2131034146,
     * color_black 2131034211, color_img_black 2131034220, cucc_black 2131034244, ps_color_black
     * 2131034976 and ucrop_color_black 2131035025. Swapping one for another at a call site changes
     * the identifier passed.
     */
    public static int black = 2131034146;

    public static int blue = 2131034147;

    public static int blue_ctc = 2131034148;

    public static int bright_foreground_disabled_material_dark = 2131034149;

    public static int bright_foreground_disabled_material_light = 2131034150;

    public static int bright_foreground_inverse_material_dark = 2131034151;

    public static int bright_foreground_inverse_material_light = 2131034152;

    public static int bright_foreground_material_dark = 2131034153;

    public static int bright_foreground_material_light = 2131034154;

    public static int button_material_dark = 2131034155;

    public static int button_material_light = 2131034156;

    public static int cardview_dark_background = 2131034157;

    public static int cardview_light_background = 2131034158;

    public static int cardview_shadow_end_color = 2131034159;

    public static int cardview_shadow_start_color = 2131034160;

    /**
     * colorAccent, colorPrimary and colorPrimaryDark come before the color_ fields because
     * uppercase 'A' and 'P' have lower character codes than '_'.
     */
    public static int colorAccent = 2131034161;

    public static int colorPrimary = 2131034162;

    public static int colorPrimaryDark = 2131034163;

    /**
     * The hex-looking suffix is part of the name, not the value. color_000000 holds 2131034164 and
     * color_00000000 holds 2131034165, so parsing the suffix never yields the field's int.
     */
    public static int color_000000 = 2131034164;

    public static int color_00000000 = 2131034165;

    public static int color_0C0A01 = 2131034166;

    public static int color_151515 = 2131034167;

    public static int color_202020 = 2131034168;

    public static int color_2020202 = 2131034169;

    public static int color_222222 = 2131034170;

    public static int color_2F7DE2 = 2131034171;

    public static int color_2d2d2d = 2131034172;

    public static int color_303338 = 2131034173;

    public static int color_333333 = 2131034174;

    public static int color_6F5707 = 2131034175;

    public static int color_705807 = 2131034176;

    public static int color_727478 = 2131034177;

    public static int color_767678 = 2131034178;

    public static int color_76767A = 2131034179;

    public static int color_838383 = 2131034180;

    public static int color_8568FA = 2131034181;

    public static int color_8E8E93 = 2131034182;

    public static int color_9075FB = 2131034183;

    public static int color_917BF7 = 2131034184;

    public static int color_979797 = 2131034185;

    public static int color_999999 = 2131034186;

    public static int color_AAAAAA = 2131034187;

    public static int color_B8B8B8 = 2131034188;

    public static int color_C2C1C1 = 2131034189;

    public static int color_C2C2C2 = 2131034190;

    public static int color_C6C6C6 = 2131034191;

    public static int color_CDB178 = 2131034192;

    public static int color_D0021B = 2131034193;

    public static int color_D9D9D9 = 2131034194;

    public static int color_DCDCDC = 2131034195;

    public static int color_DFDFDF = 2131034196;

    public static int color_E1ECFF = 2131034197;

    public static int color_E2E2E4 = 2131034198;

    public static int color_E3E3E3 = 2131034199;

    public static int color_EB4343 = 2131034200;

    public static int color_ED7D85 = 2131034201;

    public static int color_F1F1F1 = 2131034202;

    public static int color_F2F2F2 = 2131034203;

    public static int color_F5F5F5 = 2131034204;

    public static int color_FAFAFA = 2131034205;

    public static int color_FEC80C = 2131034206;

    public static int color_FFAB15 = 2131034207;

    public static int color_FFE4B6 = 2131034208;

    /**
     * Lowercase-suffixed color_ fields follow every uppercase-hex one: color_FFE4B6 is 2131034208
     * and this is 2131034209, since 'F' sorts below 'b'.
     */
    public static int color_backgroud = 2131034209;

    public static int color_bar = 2131034210;

    public static int color_black = 2131034211;

    public static int color_c2cad9 = 2131034212;

    public static int color_d3791f = 2131034213;

    public static int color_dialog = 2131034214;

    public static int color_e1e1e1 = 2131034215;

    public static int color_e2e2e2 = 2131034216;

    /**
     * color_ff9075fb (2131034217) and color_9075FB (2131034183) share letters in their names but
     * are unrelated fields 34 apart. Likewise color_ffd3791f (2131034218) sits five above
     * color_d3791f (2131034213).
     */
    public static int color_ff9075fb = 2131034217;

    public static int color_ffd3791f = 2131034218;

    public static int color_fffffeff = 2131034219;

    public static int color_img_black = 2131034220;

    public static int color_img_blue = 2131034221;

    public static int color_img_green = 2131034222;

    public static int color_img_purple = 2131034223;

    public static int color_img_red = 2131034224;

    public static int color_img_white = 2131034225;

    public static int color_img_yellow = 2131034226;

    public static int color_littletheme = 2131034227;

    public static int color_t10000000 = 2131034228;

    public static int color_t30000000 = 2131034229;

    public static int color_text_normal = 2131034230;

    public static int color_text_normal_scond = 2131034231;

    public static int color_theme = 2131034232;

    /**
     * color_tran30, color_tran50, color_trans and color_trans60 hold 2131034233 to 2131034236, in
     * that order, because digits sort below 's'.
     */
    public static int color_tran30 = 2131034233;

    public static int color_tran50 = 2131034234;

    public static int color_trans = 2131034235;

    public static int color_trans60 = 2131034236;

    public static int color_viewline = 2131034237;

    /**
     * color_white, color_white40 and color_white_10 hold 2131034238, 2131034239 and 2131034240. A
     * digit sorts below '_', which places white40 ahead of white_10.
     */
    public static int color_white = 2131034238;

    public static int color_white40 = 2131034239;

    public static int color_white_10 = 2131034240;

    public static int color_white_tran30 = 2131034241;

    public static int cta_headView_bg_color = 2131034242;

    public static int cta_line_gray = 2131034243;

    /**
     * The eight cucc_ fields fill 2131034244 to 2131034251 with no gap. cucc_blue_ctc (2131034246)
     * is a different field from blue_ctc (2131034148).
     */
    public static int cucc_black = 2131034244;

    public static int cucc_blue = 2131034245;

    public static int cucc_blue_ctc = 2131034246;

    public static int cucc_efefef = 2131034247;

    public static int cucc_gray = 2131034248;

    public static int cucc_red = 2131034249;

    public static int cucc_translucent = 2131034250;

    public static int cucc_white = 2131034251;

    /**
     * This value, 2131034252, ends the unbroken run, and the next field starts at 2131034254. A
     * loop walking numbers from one field to another would pass a value that no field here holds.
     */
    public static int design_bottom_navigation_shadow_color = 2131034252;

    /**
     * Each design_dark_default_color_ field is exactly 13 below its design_default_color_ twin.
     * For example, background is 2131034254 against 2131034267, and surface is 2131034266 against
     * 2131034279. The offset is only a property of the current numbers, so code should reach the
     * twin by name rather than by adding 13.
     */
    public static int design_dark_default_color_background = 2131034254;

    public static int design_dark_default_color_error = 2131034255;

    public static int design_dark_default_color_on_background = 2131034256;

    public static int design_dark_default_color_on_error = 2131034257;

    public static int design_dark_default_color_on_primary = 2131034258;

    public static int design_dark_default_color_on_secondary = 2131034259;

    public static int design_dark_default_color_on_surface = 2131034260;

    public static int design_dark_default_color_primary = 2131034261;

    public static int design_dark_default_color_primary_dark = 2131034262;

    public static int design_dark_default_color_primary_variant = 2131034263;

    public static int design_dark_default_color_secondary = 2131034264;

    public static int design_dark_default_color_secondary_variant = 2131034265;

    public static int design_dark_default_color_surface = 2131034266;

    public static int design_default_color_background = 2131034267;

    public static int design_default_color_error = 2131034268;

    public static int design_default_color_on_background = 2131034269;

    public static int design_default_color_on_error = 2131034270;

    public static int design_default_color_on_primary = 2131034271;

    public static int design_default_color_on_secondary = 2131034272;

    public static int design_default_color_on_surface = 2131034273;

    public static int design_default_color_primary = 2131034274;

    public static int design_default_color_primary_dark = 2131034275;

    public static int design_default_color_primary_variant = 2131034276;

    public static int design_default_color_secondary = 2131034277;

    public static int design_default_color_secondary_variant = 2131034278;

    public static int design_default_color_surface = 2131034279;

    /**
     * The seven design_fab_ fields run from 2131034281 to 2131034287.
     * design_snackbar_background_color follows at 2131034289, skipping 2131034288.
     */
    public static int design_fab_shadow_end_color = 2131034281;

    public static int design_fab_shadow_mid_color = 2131034282;

    public static int design_fab_shadow_start_color = 2131034283;

    public static int design_fab_stroke_end_inner_color = 2131034284;

    public static int design_fab_stroke_end_outer_color = 2131034285;

    public static int design_fab_stroke_top_inner_color = 2131034286;

    public static int design_fab_stroke_top_outer_color = 2131034287;

    public static int design_snackbar_background_color = 2131034289;

    public static int dim_foreground_disabled_material_dark = 2131034290;

    public static int dim_foreground_disabled_material_light = 2131034291;

    public static int dim_foreground_material_dark = 2131034292;

    public static int dim_foreground_material_light = 2131034293;

    /**
     * efefef (2131034294) is a separate field from cucc_efefef (2131034247). The bare name sorts
     * between dim_ and error_ by its first letters.
     */
    public static int efefef = 2131034294;

    public static int error_color_material_dark = 2131034295;

    public static int error_color_material_light = 2131034296;

    /**
     * The eight exo_ fields fill 2131034297 to 2131034304 without a gap.
     */
    public static int exo_black_opacity_60 = 2131034297;

    public static int exo_black_opacity_70 = 2131034298;

    public static int exo_bottom_bar_background = 2131034299;

    public static int exo_edit_mode_background_color = 2131034300;

    public static int exo_error_message_background_color = 2131034301;

    public static int exo_styled_error_message_background = 2131034302;

    public static int exo_white = 2131034303;

    public static int exo_white_opacity_70 = 2131034304;

    public static int foreground_material_dark = 2131034305;

    public static int foreground_material_light = 2131034306;

    public static int gray = 2131034307;

    public static int highlighted_text_material_dark = 2131034308;

    public static int highlighted_text_material_light = 2131034309;

    /**
     * This field, at 2131034371, comes 62 above highlighted_text_material_light (2131034309). The
     * error tones then start 77 higher, at 2131034448, so values here cannot be rebuilt from list
     * position.
     */
    public static int m3_ref_palette_black = 2131034371;

    /**
     * Tone suffixes are compared as text, so error100 (2131034450) falls between error10
     * (2131034449) and error20 (2131034451). A loop over tones 0, 10, 20 … 100 must therefore name
     * each field, because tone order and number order differ. The 13 error tones fill 2131034448
     * to 2131034460.
     */
    public static int m3_ref_palette_error0 = 2131034448;

    public static int m3_ref_palette_error10 = 2131034449;

    public static int m3_ref_palette_error100 = 2131034450;

    public static int m3_ref_palette_error20 = 2131034451;

    public static int m3_ref_palette_error30 = 2131034452;

    public static int m3_ref_palette_error40 = 2131034453;

    public static int m3_ref_palette_error50 = 2131034454;

    public static int m3_ref_palette_error60 = 2131034455;

    public static int m3_ref_palette_error70 = 2131034456;

    public static int m3_ref_palette_error80 = 2131034457;

    public static int m3_ref_palette_error90 = 2131034458;

    public static int m3_ref_palette_error95 = 2131034459;

    public static int m3_ref_palette_error99 = 2131034460;

    /**
     * The neutral tones are not contiguous. neutral100 is 2131034463 but neutral20 is 2131034466,
     * and later steps skip as well (neutral90 2131034478, neutral95 2131034481, neutral99
     * 2131034484). The error, neutral_variant, primary, secondary and tertiary tones each run
     * without a gap.
     */
    public static int m3_ref_palette_neutral0 = 2131034461;

    public static int m3_ref_palette_neutral10 = 2131034462;

    public static int m3_ref_palette_neutral100 = 2131034463;

    public static int m3_ref_palette_neutral20 = 2131034466;

    public static int m3_ref_palette_neutral30 = 2131034469;

    public static int m3_ref_palette_neutral40 = 2131034471;

    public static int m3_ref_palette_neutral50 = 2131034472;

    public static int m3_ref_palette_neutral60 = 2131034474;

    public static int m3_ref_palette_neutral70 = 2131034475;

    public static int m3_ref_palette_neutral80 = 2131034476;

    public static int m3_ref_palette_neutral90 = 2131034478;

    public static int m3_ref_palette_neutral95 = 2131034481;

    public static int m3_ref_palette_neutral99 = 2131034484;

    /**
     * neutral_variant0 (2131034485) comes directly after neutral99 (2131034484), since '9' sorts
     * below '_'.
     */
    public static int m3_ref_palette_neutral_variant0 = 2131034485;

    public static int m3_ref_palette_neutral_variant10 = 2131034486;

    public static int m3_ref_palette_neutral_variant100 = 2131034487;

    public static int m3_ref_palette_neutral_variant20 = 2131034488;

    public static int m3_ref_palette_neutral_variant30 = 2131034489;

    public static int m3_ref_palette_neutral_variant40 = 2131034490;

    public static int m3_ref_palette_neutral_variant50 = 2131034491;

    public static int m3_ref_palette_neutral_variant60 = 2131034492;

    public static int m3_ref_palette_neutral_variant70 = 2131034493;

    public static int m3_ref_palette_neutral_variant80 = 2131034494;

    public static int m3_ref_palette_neutral_variant90 = 2131034495;

    public static int m3_ref_palette_neutral_variant95 = 2131034496;

    public static int m3_ref_palette_neutral_variant99 = 2131034497;

    /**
     * The primary, secondary and tertiary tone sets are back to back, starting at 2131034498,
     * 2131034511 and 2131034524. Each step of 13 matches their 13 members.
     */
    public static int m3_ref_palette_primary0 = 2131034498;

    public static int m3_ref_palette_primary10 = 2131034499;

    public static int m3_ref_palette_primary100 = 2131034500;

    public static int m3_ref_palette_primary20 = 2131034501;

    public static int m3_ref_palette_primary30 = 2131034502;

    public static int m3_ref_palette_primary40 = 2131034503;

    public static int m3_ref_palette_primary50 = 2131034504;

    public static int m3_ref_palette_primary60 = 2131034505;

    public static int m3_ref_palette_primary70 = 2131034506;

    public static int m3_ref_palette_primary80 = 2131034507;

    public static int m3_ref_palette_primary90 = 2131034508;

    public static int m3_ref_palette_primary95 = 2131034509;

    public static int m3_ref_palette_primary99 = 2131034510;

    public static int m3_ref_palette_secondary0 = 2131034511;

    public static int m3_ref_palette_secondary10 = 2131034512;

    public static int m3_ref_palette_secondary100 = 2131034513;

    public static int m3_ref_palette_secondary20 = 2131034514;

    public static int m3_ref_palette_secondary30 = 2131034515;

    public static int m3_ref_palette_secondary40 = 2131034516;

    public static int m3_ref_palette_secondary50 = 2131034517;

    public static int m3_ref_palette_secondary60 = 2131034518;

    public static int m3_ref_palette_secondary70 = 2131034519;

    public static int m3_ref_palette_secondary80 = 2131034520;

    public static int m3_ref_palette_secondary90 = 2131034521;

    public static int m3_ref_palette_secondary95 = 2131034522;

    public static int m3_ref_palette_secondary99 = 2131034523;

    public static int m3_ref_palette_tertiary0 = 2131034524;

    public static int m3_ref_palette_tertiary10 = 2131034525;

    public static int m3_ref_palette_tertiary100 = 2131034526;

    public static int m3_ref_palette_tertiary20 = 2131034527;

    public static int m3_ref_palette_tertiary30 = 2131034528;

    public static int m3_ref_palette_tertiary40 = 2131034529;

    public static int m3_ref_palette_tertiary50 = 2131034530;

    public static int m3_ref_palette_tertiary60 = 2131034531;

    public static int m3_ref_palette_tertiary70 = 2131034532;

    public static int m3_ref_palette_tertiary80 = 2131034533;

    public static int m3_ref_palette_tertiary90 = 2131034534;

    public static int m3_ref_palette_tertiary95 = 2131034535;

    public static int m3_ref_palette_tertiary99 = 2131034536;

    /**
     * m3_ref_palette_white (2131034537) directly follows tertiary99. m3_ref_palette_black sits
     * apart at 2131034371, ahead of error0, so the two are at opposite ends of the palette fields.
     */
    public static int m3_ref_palette_white = 2131034537;

    /**
     * In every dark/light pair shown, each m3_sys_color_dark_ field is exactly 106 below its
     * m3_sys_color_light_ twin. For example, background is 2131034546 against 2131034652, and
     * tertiary_container is 2131034579 against 2131034685. Nothing enforces that spacing, so code
     * choosing between the two should name the field.
     */
    public static int m3_sys_color_dark_background = 2131034546;

    public static int m3_sys_color_dark_error = 2131034547;

    public static int m3_sys_color_dark_error_container = 2131034548;

    public static int m3_sys_color_dark_inverse_on_surface = 2131034549;

    public static int m3_sys_color_dark_inverse_primary = 2131034550;

    public static int m3_sys_color_dark_inverse_surface = 2131034551;

    public static int m3_sys_color_dark_on_background = 2131034552;

    public static int m3_sys_color_dark_on_error = 2131034553;

    public static int m3_sys_color_dark_on_error_container = 2131034554;

    public static int m3_sys_color_dark_on_primary = 2131034555;

    public static int m3_sys_color_dark_on_primary_container = 2131034556;

    public static int m3_sys_color_dark_on_secondary = 2131034557;

    public static int m3_sys_color_dark_on_secondary_container = 2131034558;

    public static int m3_sys_color_dark_on_surface = 2131034559;

    public static int m3_sys_color_dark_on_surface_variant = 2131034560;

    public static int m3_sys_color_dark_on_tertiary = 2131034561;

    public static int m3_sys_color_dark_on_tertiary_container = 2131034562;

    public static int m3_sys_color_dark_outline = 2131034563;

    /**
     * The dark block skips 2131034564 between outline and primary, and jumps from surface
     * (2131034569) to surface_variant (2131034577). The light block repeats both jumps at the same
     * offsets (2131034669 to 2131034671, and 2131034675 to 2131034683).
     */
    public static int m3_sys_color_dark_primary = 2131034565;

    public static int m3_sys_color_dark_primary_container = 2131034566;

    public static int m3_sys_color_dark_secondary = 2131034567;

    public static int m3_sys_color_dark_secondary_container = 2131034568;

    public static int m3_sys_color_dark_surface = 2131034569;

    public static int m3_sys_color_dark_surface_variant = 2131034577;

    public static int m3_sys_color_dark_tertiary = 2131034578;

    public static int m3_sys_color_dark_tertiary_container = 2131034579;

    public static int m3_sys_color_light_background = 2131034652;

    public static int m3_sys_color_light_error = 2131034653;

    public static int m3_sys_color_light_error_container = 2131034654;

    public static int m3_sys_color_light_inverse_on_surface = 2131034655;

    public static int m3_sys_color_light_inverse_primary = 2131034656;

    public static int m3_sys_color_light_inverse_surface = 2131034657;

    public static int m3_sys_color_light_on_background = 2131034658;

    public static int m3_sys_color_light_on_error = 2131034659;

    public static int m3_sys_color_light_on_error_container = 2131034660;

    public static int m3_sys_color_light_on_primary = 2131034661;

    public static int m3_sys_color_light_on_primary_container = 2131034662;

    public static int m3_sys_color_light_on_secondary = 2131034663;

    public static int m3_sys_color_light_on_secondary_container = 2131034664;

    public static int m3_sys_color_light_on_surface = 2131034665;

    public static int m3_sys_color_light_on_surface_variant = 2131034666;

    public static int m3_sys_color_light_on_tertiary = 2131034667;

    public static int m3_sys_color_light_on_tertiary_container = 2131034668;

    public static int m3_sys_color_light_outline = 2131034669;

    public static int m3_sys_color_light_primary = 2131034671;

    public static int m3_sys_color_light_primary_container = 2131034672;

    public static int m3_sys_color_light_secondary = 2131034673;

    public static int m3_sys_color_light_secondary_container = 2131034674;

    public static int m3_sys_color_light_surface = 2131034675;

    public static int m3_sys_color_light_surface_variant = 2131034683;

    public static int m3_sys_color_light_tertiary = 2131034684;

    public static int m3_sys_color_light_tertiary_container = 2131034685;

    /**
     * material_blue_grey_800, _900 and _950 hold 2131034723 to 2131034725. deep_teal_200 and _500
     * follow at 2131034727 and 2131034728.
     */
    public static int material_blue_grey_800 = 2131034723;

    public static int material_blue_grey_900 = 2131034724;

    public static int material_blue_grey_950 = 2131034725;

    public static int material_deep_teal_200 = 2131034727;

    public static int material_deep_teal_500 = 2131034728;

    /**
     * Text order again beats numeric suffix order: material_grey_100 (2131034795) and _300 precede
     * _50 (2131034797), because '1' and '3' sort below '5'.
     */
    public static int material_grey_100 = 2131034795;

    public static int material_grey_300 = 2131034796;

    public static int material_grey_50 = 2131034797;

    public static int material_grey_600 = 2131034798;

    public static int material_grey_800 = 2131034799;

    public static int material_grey_850 = 2131034800;

    public static int material_grey_900 = 2131034801;

    /**
     * The four material_harmonized_ fields continue straight on from material_grey_900
     * (2131034801), filling 2131034802 to 2131034805.
     */
    public static int material_harmonized_color_error = 2131034802;

    public static int material_harmonized_color_error_container = 2131034803;

    public static int material_harmonized_color_on_error = 2131034804;

    public static int material_harmonized_color_on_error_container = 2131034805;

    /**
     * mtrl_btn_text_color_disabled (2131034884) and mtrl_btn_transparent_bg_color (2131034886) are
     * two apart. mtrl_scrim_color then jumps to 2131034918.
     */
    public static int mtrl_btn_text_color_disabled = 2131034884;

    public static int mtrl_btn_transparent_bg_color = 2131034886;

    public static int mtrl_scrim_color = 2131034918;

    /**
     * From this field (2131034929) through pickerview_wheelview_textcolor_out (2131034945), every
     * integer belongs to one field, crossing the mtrl_, notification_ and pickerview_ prefixes.
     */
    public static int mtrl_textinput_default_box_stroke_color = 2131034929;

    public static int mtrl_textinput_disabled_color = 2131034930;

    public static int mtrl_textinput_filled_box_default_background_color = 2131034931;

    public static int mtrl_textinput_focused_box_stroke_color = 2131034932;

    public static int mtrl_textinput_hovered_box_stroke_color = 2131034933;

    public static int notification_action_color_filter = 2131034934;

    public static int notification_icon_bg_color = 2131034935;

    public static int notification_material_background_media_default_color = 2131034936;

    /**
     * pickerview_bgColor_default and pickerview_bgColor_overlay (2131034937, 2131034938) come
     * before pickerview_bg_topbar (2131034939) because uppercase 'C' sorts below '_'.
     */
    public static int pickerview_bgColor_default = 2131034937;

    public static int pickerview_bgColor_overlay = 2131034938;

    public static int pickerview_bg_topbar = 2131034939;

    public static int pickerview_timebtn_nor = 2131034940;

    public static int pickerview_timebtn_pre = 2131034941;

    public static int pickerview_topbar_title = 2131034942;

    public static int pickerview_wheelview_textcolor_center = 2131034943;

    public static int pickerview_wheelview_textcolor_divider = 2131034944;

    public static int pickerview_wheelview_textcolor_out = 2131034945;

    /**
     * This run starts at 2131034947, one number past 2131034945. The primary_ and primary_text_
     * fields then continue unbroken into the ps_ fields at 2131034955.
     */
    public static int primary_dark_material_dark = 2131034947;

    public static int primary_dark_material_light = 2131034948;

    public static int primary_material_dark = 2131034949;

    public static int primary_material_light = 2131034950;

    public static int primary_text_default_material_dark = 2131034951;

    public static int primary_text_default_material_light = 2131034952;

    public static int primary_text_disabled_material_dark = 2131034953;

    public static int primary_text_disabled_material_light = 2131034954;

    /**
     * ps_color_ suffixes mix hex-like strings, short numbers and words, and none of them is the
     * stored value. ps_color_20 holds 2131034956 and ps_color_20c064 holds 2131034957, ordered by
     * comparing the suffixes as text.
     */
    public static int ps_color_0077F6 = 2131034955;

    public static int ps_color_20 = 2131034956;

    public static int ps_color_20c064 = 2131034957;

    public static int ps_color_33 = 2131034958;

    public static int ps_color_394a3e = 2131034959;

    public static int ps_color_4d = 2131034960;

    public static int ps_color_4e4d4e = 2131034961;

    public static int ps_color_529BeA = 2131034962;

    public static int ps_color_53575e = 2131034963;

    public static int ps_color_66 = 2131034964;

    public static int ps_color_70 = 2131034965;

    public static int ps_color_80 = 2131034966;

    public static int ps_color_8D57FC = 2131034967;

    public static int ps_color_99_black = 2131034968;

    public static int ps_color_9b = 2131034969;

    public static int ps_color_E4E4E4 = 2131034970;

    /**
     * ps_color_E4E4E4 (2131034970) precedes ps_color_a83 (2131034971) because uppercase letters
     * sort below lowercase. Keeping this list in order means comparing by character code, not
     * ignoring case.
     */
    public static int ps_color_a83 = 2131034971;

    public static int ps_color_aab2bd = 2131034972;

    public static int ps_color_ba3 = 2131034973;

    public static int ps_color_bd = 2131034974;

    public static int ps_color_bfe85d = 2131034975;

    public static int ps_color_black = 2131034976;

    public static int ps_color_blue = 2131034977;

    public static int ps_color_e = 2131034978;

    public static int ps_color_e0ff6100 = 2131034979;

    public static int ps_color_eb = 2131034980;

    public static int ps_color_ec = 2131034981;

    public static int ps_color_f0 = 2131034982;

    public static int ps_color_f2 = 2131034983;

    public static int ps_color_fa = 2131034984;

    public static int ps_color_fa632d = 2131034985;

    public static int ps_color_ff572e = 2131034986;

    public static int ps_color_ffd042 = 2131034987;

    public static int ps_color_ffe85d = 2131034988;

    public static int ps_color_grey = 2131034989;

    public static int ps_color_grey_3e = 2131034990;

    public static int ps_color_half_grey = 2131034991;

    public static int ps_color_half_white = 2131034992;

    public static int ps_color_light_grey = 2131034993;

    /**
     * The three ps_color_transparent fields are consecutive (2131034994 to 2131034996). The bare
     * name comes first because it is a prefix of the other two.
     */
    public static int ps_color_transparent = 2131034994;

    public static int ps_color_transparent_e0db = 2131034995;

    public static int ps_color_transparent_white = 2131034996;

    public static int ps_color_white = 2131034997;

    /**
     * purple_200, _500 and _700 hold 2131034998 to 2131035000, where the values roll from …4999 to
     * …5000 with no change in pattern. They stay well below Integer.MAX_VALUE (2147483647).
     */
    public static int purple_200 = 2131034998;

    public static int purple_500 = 2131034999;

    public static int purple_700 = 2131035000;

    public static int red = 2131035001;

    public static int ripple_material_dark = 2131035002;

    public static int ripple_material_light = 2131035003;

    public static int secondary_text_default_material_dark = 2131035004;

    public static int secondary_text_default_material_light = 2131035005;

    public static int secondary_text_disabled_material_dark = 2131035006;

    public static int secondary_text_disabled_material_light = 2131035007;

    /**
     * The disabled switch_thumb pair (2131035008, 2131035009) is followed by the normal pair at
     * 2131035012 and 2131035013. No field here holds the two numbers between them, and dark stays
     * one below light in each pair.
     */
    public static int switch_thumb_disabled_material_dark = 2131035008;

    public static int switch_thumb_disabled_material_light = 2131035009;

    public static int switch_thumb_normal_material_dark = 2131035012;

    public static int switch_thumb_normal_material_light = 2131035013;

    public static int teal_200 = 2131035014;

    public static int teal_700 = 2131035015;

    /**
     * test_color (2131035016) is followed by tooltip_background_dark at 2131035018, a single
     * skipped number. The tooltip dark/light fields keep the one-apart pairing.
     */
    public static int test_color = 2131035016;

    public static int tooltip_background_dark = 2131035018;

    public static int tooltip_background_light = 2131035019;

    /**
     * translucent (2131035020) is a different field from cucc_translucent (2131034250).
     */
    public static int translucent = 2131035020;

    /**
     * The ucrop_color_ fields run unbroken from 2131035021 to 2131035047. ucrop_color_20 and
     * ucrop_color_80 open the set because digits sort below letters.
     */
    public static int ucrop_color_20 = 2131035021;

    public static int ucrop_color_80 = 2131035022;

    public static int ucrop_color_active_aspect_ratio = 2131035023;

    public static int ucrop_color_active_controls_color = 2131035024;

    public static int ucrop_color_black = 2131035025;

    public static int ucrop_color_blaze_orange = 2131035026;

    public static int ucrop_color_crop_background = 2131035027;

    public static int ucrop_color_default_crop_frame = 2131035028;

    public static int ucrop_color_default_crop_grid = 2131035029;

    public static int ucrop_color_default_dimmed = 2131035030;

    public static int ucrop_color_default_logo = 2131035031;

    public static int ucrop_color_divider_line = 2131035032;

    public static int ucrop_color_ebony_clay = 2131035033;

    public static int ucrop_color_heather = 2131035034;

    public static int ucrop_color_inactive_aspect_ratio = 2131035035;

    public static int ucrop_color_inactive_controls_color = 2131035036;

    public static int ucrop_color_progress_wheel_line = 2131035037;

    public static int ucrop_color_statusbar = 2131035038;

    public static int ucrop_color_toolbar = 2131035039;

    public static int ucrop_color_toolbar_widget = 2131035040;

    public static int ucrop_color_white = 2131035041;

    public static int ucrop_color_widget = 2131035042;

    public static int ucrop_color_widget_active = 2131035043;

    public static int ucrop_color_widget_background = 2131035044;

    public static int ucrop_color_widget_rotate_angle = 2131035045;

    public static int ucrop_color_widget_rotate_mid_line = 2131035046;

    public static int ucrop_color_widget_text = 2131035047;

    /**
     * white (2131035048) and white_bg (2131035049) hold the highest values in the list. white_bg
     * follows white because a name that is a prefix of another sorts first. Keeping values rising
     * in declaration order means a field added after this one needs a number above 2131035049.
     */
    public static int white = 2131035048;

    public static int white_bg = 2131035049;
}
