package com.draralio.sdk.adlib;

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

        public static final int yl_ad_little_look = 0x7f0804fc;
        public static final int yl_back_head = 0x7f080501;
        public static final int yl_ic_ad_icon = 0x7f080515;
        public static final int yl_ic_window_enter = 0x7f08051f;
        public static final int yl_icon_ad_img_ic = 0x7f080521;
        public static final int yl_native_look = 0x7f080550;
        public static final int yl_native_look_yellow = 0x7f080551;
        public static final int icon_heart_white = 0x7f08020a;

        public static final int gdt_ic_back = 0x7f0801bd;
        public static final int gdt_ic_browse = 0x7f0801be;
        public static final int gdt_ic_download = 0x7f0801bf;
        public static final int gdt_ic_enter_fullscreen = 0x7f0801c0;
        public static final int gdt_ic_exit_fullscreen = 0x7f0801c1;

        public static final int gdt_ic_express_back_to_port = 0x7f0801c2;
        public static final int gdt_ic_express_close = 0x7f0801c3;
        public static final int gdt_ic_express_enter_fullscreen = 0x7f0801c4;
        public static final int gdt_ic_express_pause = 0x7f0801c5;
        public static final int gdt_ic_express_play = 0x7f0801c6;
        public static final int gdt_ic_express_volume_off = 0x7f0801c7;
        public static final int gdt_ic_express_volume_on = 0x7f0801c8;
        public static final int gdt_ic_native_back = 0x7f0801c9;
        public static final int gdt_ic_native_download = 0x7f0801ca;
        public static final int gdt_ic_native_volume_off = 0x7f0801cb;
        public static final int gdt_ic_native_volume_on = 0x7f0801cc;
        public static final int gdt_ic_pause = 0x7f0801cd;
        public static final int gdt_ic_play = 0x7f0801ce;
        public static final int gdt_ic_progress_thumb_normal = 0x7f0801cf;
        public static final int gdt_ic_replay = 0x7f0801d0;
        public static final int gdt_ic_seekbar_background = 0x7f0801d1;
        public static final int gdt_ic_seekbar_progress = 0x7f0801d2;
        public static final int gdt_ic_volume_off = 0x7f0801d3;
        public static final int gdt_ic_volume_on = 0x7f0801d4;

        public static final int icon_native_heart_red = 0x7f080219;
        public static final int icon_native_heart_white = 0x7f08021a;
    }

    public static final class id {
        private id() {
        }

        public static final int ad_look_container = 0x7f09004e;

        public static final int ad_look = 0x7f09004d;

        public static final int cpname = 0x7f090262;

        public static final int title = 0x7f09075e;

        public static final int ic_head = 0x7f09032f;
        public static final int ic_like = 0x7f090330;
        public static final int ll_animation = 0x7f090516;
        public static final int ll_like = 0x7f090522;

        public static final int tv_like = 0x7f09089f;

        public static final int loading = 0x7f09053c;
        public static final int loading_text = 0x7f090549;
        public static final int root_layout = 0x7f09067a;
    }

    public static final class layout {
        private layout() {
        }

        public static final int layout_native_right = 0x7f0c016e;

        public static final int layout_loading = 0x7f0c016d;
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
        public static final int WhiteTheme = 0x7f1001bf;
    }

    public static final class xml {
        private xml() {
        }

        public static final int gdt_file_path = 0x7f120004;
    }
}
