package capacitor.cordova.android.plugins;

public final class R {
    private R() {
    }

    public static final class id {
        public static int actionbar_discard = 2131361862;
        public static int actionbar_discard_textview = 2131361863;
        public static int actionbar_done = 2131361864;
        public static int actionbar_done_textview = 2131361865;
        public static int closeBtn = 2131361935;
        public static int fullscreen_content_controls = 2131362032;
        public static int gridview = 2131362039;
        public static int loadingBar = 2131362086;
        public static int overlay = 2131362202;
        public static int photoView = 2131362216;
        public static int previewView = 2131362224;
        public static int shareBtn = 2131362274;
        public static int titleTxt = 2131362359;
        public static int topLayout = 2131362363;
        public static int torch_button = 2131362366;

        private id() {
        }
    }

    public static final class drawable {
        public static int flashlight = 2131230884;
        public static int grid_background = 2131230887;
        public static int ic_action_discard_dark = 2131230888;
        public static int ic_action_discard_light = 2131230889;
        public static int ic_action_done_dark = 2131230890;
        public static int ic_action_done_light = 2131230891;
        public static int ic_action_next_item = 2131230892;
        public static int ic_action_previous_item = 2131230893;
        public static int ic_action_remove = 2131230894;
        public static int ic_launcher = 2131230914;
        public static int image_bg = 2131230937;
        public static int loading_icon = 2131230941;
        public static int torch_active = 2131231020;
        public static int torch_inactive = 2131231021;

        private drawable() {
        }
    }

    public static final class string {
        public static int activity_name = 2131886107;
        public static int app_name = 2131886109;
        public static int auto_focus = 2131886111;
        public static int barcode_error = 2131886112;
        public static int barcode_failure = 2131886113;
        public static int barcode_header = 2131886114;
        public static int barcode_success = 2131886115;
        public static int discard = 2131886155;
        public static int done = 2131886156;
        public static int error_database = 2131886158;
        public static int free_version_label = 2131886172;
        public static int launcher_name = 2131886184;
        public static int max_count_photos_message = 2131886224;
        public static int max_count_photos_title = 2131886225;
        public static int multi_app_name = 2131886296;
        public static int multi_image_picker_processing_images_message = 2131886297;
        public static int multi_image_picker_processing_images_title = 2131886298;
        public static int no_camera_permission = 2131886301;
        public static int no_cameras_found = 2131886302;
        public static int ok = 2131886305;
        public static int permission_camera_rationale = 2131886312;
        public static int read_barcode = 2131886315;
        public static int requesting_thumbnails = 2131886316;
        public static int use_flash = 2131886326;

        private string() {
        }
    }

    public static final class anim {
        public static int image_pop_in = 2130771997;

        private anim() {
        }
    }

    public static final class layout {
        public static int actionbar_custom_view_done_discard = 2131558428;
        public static int actionbar_discard_button = 2131558429;
        public static int actionbar_done_button = 2131558430;
        public static int activity_photo = 2131558432;
        public static int capture_activity = 2131558434;
        public static int multiselectorgrid = 2131558525;

        private layout() {
        }
    }

    public static final class xml {
        public static int camera_provider_paths = 2132082689;

        private xml() {
        }
    }
}
