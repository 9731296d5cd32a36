package com.synotor.sdk;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int bg_mark_chip = 2131230843;
        public static int bg_mark_chip_selected = 2131230844;
        public static int bg_next_button = 2131230845;
        public static int bg_wm_menu_close = 2131230846;
        public static int bg_wm_menu_cursor = 2131230847;
        public static int ic_close = 2131230905;
        public static int ic_dislike = 2131230906;
        public static int ic_empty_search = 2131230907;
        public static int ic_external_link = 2131230910;
        public static int ic_folder_closed_icon = 2131230911;
        public static int ic_folder_open_icon = 2131230912;
        public static int ic_like = 2131230917;
        public static int ic_no_image = 2131230926;
        public static int ic_search = 2131230927;
        public static int ic_success_medium = 2131230929;
        public static int ic_wm_arrow_back = 2131230930;
        public static int ic_wm_arrow_down = 2131230931;
        public static int ic_wm_arrow_up = 2131230932;
        public static int ic_wm_check = 2131230933;
        public static int ic_wm_close = 2131230934;
        public static int ic_wm_globe = 2131230935;
        public static int img_empty_completed = 2131230938;
        public static int img_empty_incompleted = 2131230939;
        public static int img_synotor_logo = 2131230940;

        private drawable() {}
    }

    public static final class font {
        public static int courier_bold = 2131296256;
        public static int courier_bolditalic = 2131296257;
        public static int courier_italic = 2131296258;
        public static int courier_regular = 2131296259;
        public static int opensans_bold = 2131296260;
        public static int opensans_bolditalic = 2131296261;
        public static int opensans_italic = 2131296262;
        public static int opensans_regular = 2131296263;
        public static int poppins_bold = 2131296264;
        public static int poppins_medium = 2131296265;
        public static int poppins_regular = 2131296266;
        public static int poppins_regular_custom = 2131296267;
        public static int poppins_semibold = 2131296268;
        public static int poppins_semibold_custom = 2131296269;
        public static int proxima_nova_bold = 2131296270;
        public static int proxima_nova_semibold = 2131296271;
        public static int proxima_nova_semibold_custom = 2131296272;
        public static int proximanova_regular = 2131296273;
        public static int proximanova_regular_custom = 2131296274;
        public static int sf_pro_text_regular = 2131296275;

        private font() {}
    }

    public static final class color {
        public static int checkbox_colors = 2131099696;
        public static int colorAccent = 2131099697;
        public static int colorPrimary = 2131099698;
        public static int colorPrimaryDark = 2131099699;
        public static int wm_common_sdk_color_link = 2131100611;

        private color() {}
    }

    public static final class layout {
        public static int item_mark = 2131558456;
        public static int item_option_checkbox = 2131558457;
        public static int item_option_radio = 2131558458;
        public static int item_survey_boolean = 2131558459;
        public static int item_survey_free_text = 2131558460;
        public static int item_survey_info = 2131558461;
        public static int item_survey_mark = 2131558462;
        public static int item_survey_mark_chip = 2131558463;
        public static int item_survey_options_block = 2131558464;
        public static int item_survey_rating = 2131558465;
        public static int item_wm_menu_filter_option = 2131558466;
        public static int item_wm_menu_group_card = 2131558467;
        public static int item_wm_menu_group_child = 2131558468;
        public static int item_wm_menu_item_row = 2131558469;
        public static int item_wm_menu_subgroup_header = 2131558470;
        public static int item_wm_menu_task_row = 2131558471;
        public static int view_survey_full_page = 2131558563;
        public static int view_survey_popup = 2131558564;
        public static int view_wm_menu = 2131558565;
        public static int view_wm_menu_empty_state = 2131558566;
        public static int view_wm_menu_filter_popup = 2131558567;
        public static int view_wm_menu_header = 2131558568;
        public static int view_wm_menu_main = 2131558569;
        public static int view_wm_menu_search = 2131558570;
        public static int view_wm_menu_tab_page = 2131558571;

        private layout() {}
    }

    public static final class id {
        public static int back = 2131361894;
        public static int booleanRoot = 2131361902;
        public static int btnDislike = 2131361908;
        public static int btnLike = 2131361909;
        public static int chipGroupMarks = 2131361926;
        public static int chipMark = 2131361927;
        public static int close = 2131361934;
        public static int etAnswer = 2131362003;
        public static int footer = 2131362027;
        public static int freeTextRoot = 2131362030;
        public static int header = 2131362044;
        public static int infoRoot = 2131362066;
        public static int ivInlineMedia = 2131362071;
        public static int last_image = 2131362075;
        public static int logo = 2131362088;
        public static int markFooter = 2131362092;
        public static int markHints = 2131362093;
        public static int markRoot = 2131362094;
        public static int next = 2131362169;
        public static int optionsBlockRoot = 2131362198;
        public static int optionsRv = 2131362199;
        public static int ratingBar = 2131362228;
        public static int ratingRoot = 2131362229;
        public static int ratingRow = 2131362230;
        public static int rvMarkChips = 2131362246;
        public static int rvOptions = 2131362247;
        public static int selectableControl = 2131362271;
        public static int step = 2131362315;
        public static int subtitle = 2131362320;
        public static int title = 2131362357;
        public static int tvInfoSubtitle = 2131362379;
        public static int tvInfoTitle = 2131362380;
        public static int tvInlineMediaType = 2131362381;
        public static int tvLeftHint = 2131362382;
        public static int tvLeftMarkHint = 2131362383;
        public static int tvMarkHint = 2131362384;
        public static int tvMarkRightLabel = 2131362385;
        public static int tvMarkSubtitle = 2131362386;
        public static int tvMarkTitle = 2131362387;
        public static int tvRatingSubtitle = 2131362388;
        public static int tvRatingTitle = 2131362389;
        public static int tvRightHint = 2131362390;
        public static int tvRightMarkHint = 2131362391;
        public static int tvSubtitle = 2131362392;
        public static int tvTitle = 2131362393;
        public static int walk_me_tooltip_id = 2131362410;
        public static int wm_CaptureViewsMapperAndTouchListener_onTouch = 2131362417;
        public static int wm_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog = 2131362418;
        public static int wm_ViewsMapperAndTouchListener_onTouch = 2131362419;
        public static int wm_child_check_icon = 2131362420;
        public static int wm_child_checkbox = 2131362421;
        public static int wm_child_description = 2131362422;
        public static int wm_child_external_link = 2131362423;
        public static int wm_child_root = 2131362424;
        public static int wm_child_title = 2131362425;
        public static int wm_elementWasClicked = 2131362426;
        public static int wm_empty_image = 2131362427;
        public static int wm_empty_subtitle = 2131362428;
        public static int wm_empty_title = 2131362429;
        public static int wm_filter_check = 2131362430;
        public static int wm_filter_label = 2131362431;
        public static int wm_filter_popup_root = 2131362432;
        public static int wm_flex_root = 2131362433;
        public static int wm_group_arrow = 2131362434;
        public static int wm_group_badge = 2131362435;
        public static int wm_group_card = 2131362436;
        public static int wm_group_children = 2131362437;
        public static int wm_group_folder_container = 2131362438;
        public static int wm_group_folder_icon = 2131362439;
        public static int wm_group_header = 2131362440;
        public static int wm_group_title = 2131362441;
        public static int wm_menu_close = 2131362442;
        public static int wm_menu_close_container = 2131362443;
        public static int wm_menu_content_slot = 2131362444;
        public static int wm_menu_empty_slot = 2131362445;
        public static int wm_menu_header_bg = 2131362446;
        public static int wm_menu_header_row = 2131362447;
        public static int wm_menu_header_slot = 2131362448;
        public static int wm_menu_language = 2131362449;
        public static int wm_menu_language_container = 2131362450;
        public static int wm_menu_language_text = 2131362451;
        public static int wm_menu_layer_a = 2131362452;
        public static int wm_menu_layer_b = 2131362453;
        public static int wm_menu_logo = 2131362454;
        public static int wm_menu_logo_container = 2131362455;
        public static int wm_menu_pager = 2131362456;
        public static int wm_menu_refresh_overlay = 2131362457;
        public static int wm_menu_refresh_progress = 2131362458;
        public static int wm_menu_search_hint = 2131362459;
        public static int wm_menu_search_icon = 2131362460;
        public static int wm_menu_search_pill = 2131362461;
        public static int wm_menu_tabs = 2131362462;
        public static int wm_menu_tabs_divider = 2131362463;
        public static int wm_menu_title = 2131362464;
        public static int wm_row_card = 2131362465;
        public static int wm_row_content = 2131362466;
        public static int wm_row_folder_icon = 2131362467;
        public static int wm_row_folder_icon_container = 2131362468;
        public static int wm_row_title = 2131362469;
        public static int wm_search_back = 2131362470;
        public static int wm_search_clear = 2131362471;
        public static int wm_search_empty_slot = 2131362472;
        public static int wm_search_header = 2131362473;
        public static int wm_search_icon = 2131362474;
        public static int wm_search_input = 2131362475;
        public static int wm_search_input_box = 2131362476;
        public static int wm_search_results = 2131362477;
        public static int wm_search_title = 2131362478;
        public static int wm_shadow_insets = 2131362479;
        public static int wm_subgroup_arrow = 2131362480;
        public static int wm_subgroup_badge = 2131362481;
        public static int wm_subgroup_children = 2131362482;
        public static int wm_subgroup_folder_container = 2131362483;
        public static int wm_subgroup_folder_icon = 2131362484;
        public static int wm_subgroup_header = 2131362485;
        public static int wm_subgroup_root = 2131362486;
        public static int wm_subgroup_title = 2131362487;
        public static int wm_tab_empty_slot = 2131362488;
        public static int wm_tab_list = 2131362489;
        public static int wm_task_card = 2131362490;
        public static int wm_task_check_icon = 2131362491;
        public static int wm_task_checkbox = 2131362492;
        public static int wm_task_content = 2131362493;
        public static int wm_task_description = 2131362494;
        public static int wm_task_external_link = 2131362495;
        public static int wm_task_title = 2131362496;
        public static int wm_tasks_filter_slot = 2131362497;
        public static int wm_tasks_header = 2131362498;
        public static int wm_tasks_progress_bar = 2131362499;
        public static int wm_tasks_progress_label = 2131362500;

        private id() {}
    }

    public static final class string {
        public static int wm_menu_empty_completed_subtitle = 2131886329;
        public static int wm_menu_empty_completed_title = 2131886330;
        public static int wm_menu_empty_content_subtitle = 2131886331;
        public static int wm_menu_empty_content_title = 2131886332;
        public static int wm_menu_empty_incomplete_subtitle = 2131886333;
        public static int wm_menu_empty_incomplete_title = 2131886334;
        public static int wm_menu_filter_all = 2131886335;
        public static int wm_menu_filter_completed = 2131886336;
        public static int wm_menu_filter_incomplete = 2131886337;
        public static int wm_menu_language_change_failed = 2131886338;
        public static int wm_menu_search_empty_subtitle = 2131886339;
        public static int wm_menu_search_empty_title = 2131886340;
        public static int wm_menu_search_hint = 2131886341;
        public static int wm_menu_search_title = 2131886342;
        public static int wm_menu_tasks_completed_label = 2131886343;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131951627;

        private style() {}
    }
}
