package com.draralio.sdk.baidu;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int bottom_in = 0x7f010017;
        public static final int bottom_out = 0x7f010018;
    }

    public static final class color {
        private color() {
        }

        public static final int black_transparent = 0x7f06003b;
        public static final int black_transparent_dd = 0x7f06003c;
        public static final int transparent = 0x7f060230;
        public static final int white = 0x7f060285;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int background_black_transparent_round9 = 0x7f080067;
        public static final int bd_bg_square_round_corner_blue = 0x7f08006b;
        public static final int bd_progress_bar_horizontal_blue = 0x7f08006c;
        public static final int ic_stat_bd_notif_download = 0x7f0801e8;
    }

    public static final class id {
        private id() {
        }

        public static final int btn_action = 0x7f0900df;
        public static final int content_layout = 0x7f090258;
        public static final int content_status = 0x7f09025b;
        public static final int content_text = 0x7f09025c;
        public static final int left_icon = 0x7f0904ea;
        public static final int loading = 0x7f09053c;
        public static final int loading_text = 0x7f090549;
        public static final int notification_container = 0x7f0905c4;
        public static final int notification_title = 0x7f0905c7;
        public static final int progress_bar = 0x7f090610;
        public static final int root_layout = 0x7f09067a;
    }

    public static final class layout {
        private layout() {
        }

        public static final int layout_loading = 0x7f0c016d;
        public static final int mobads_cutom_notification_layout = 0x7f0c017c;
        public static final int refresh_head_layout = 0x7f0c01c3;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f0f0054;
    }

    public static final class style {
        private style() {
        }

        public static final int AlertDialogTransparent = 0x7f100006;
        public static final int BottomSheet = 0x7f1000da;
        public static final int bd_custom_notification_text = 0x7f100247;
        public static final int bd_custom_notification_title = 0x7f100248;
        public static final int bd_custom_progress_bar = 0x7f100249;
        public static final int WhiteTheme = 0x7f1001bf;
    }

    public static final class xml {
        private xml() {
        }

        public static final int bd_file_paths = 0x7f120000;
    }
}
