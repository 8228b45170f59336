package com.quatetec.common;

public final class R {

    public final static class id {
        private id() {
        }
        public static int scan_view = 0x7f0801b6;
        public static int scan_frame = 0x7f0801b0;
        public static int surface_view = 0x7f0801f4;
        public static int top_toolbar = 0x7f080227;
        public static int torch = 0x7f080229;
        public static int tip_tv = 0x7f080217;
        public static int title = 0x7f080218;
        public static int bottom_toolbar = 0x7f080068;
        public static int btn_back = 0x7f080073;
        public static int gallery = 0x7f0800e7;
        public static int btn_flash = 0x7f080074;
        public static int back = 0x7f08005e;
        public static int overlay_view = 0x7f080182;
        public static int fl = 0x7f0800e0;
        public static int finder_view = 0x7f0800d9;
        public static int preview_view = 0x7f080193;
        public static int container = 0x7f080092;
        public static int ray_view = 0x7f080199;
        public static int tv_finish_tip = 0x7f080234;
        public static int iv_torch = 0x7f08010a;
        public static int iv_back = 0x7f080108;
        public static int iv_gallery = 0x7f080109;
        public static int message = 0x7f080138;
        public static int rl_sacn = 0x7f0801a4;
        public static int tv_title = 0x7f080237;
        public static int tv_torch_desc = 0x7f080238;
        public static int ll_bgPreview = 0x7f080118;
        public static int tv_prompt_zh = 0x7f080236;
        public static int tv_prompt = 0x7f080235;
        public static int ray = 0x7f080198;
        public static int ll_title = 0x7f080119;
        public static int ll_torch = 0x7f08011a;
        public static int retry_button = 0x7f08019e;

    }

    public final static class drawable {
        private drawable() {

        }

        public static int circle_button_background = 0x7f070089;
        public static int selector_torch = 0x7f070132;

        public static int scan_ray = 0x7f070129;
        public static int scan_window_corner_right_bottom = 0x7f07012f;
        public static int scan_window_corner_right_top = 0x7f070130;
        public static int scan_window_corner_left_top = 0x7f07012e;
        public static int iv_black_back = 0x7f0700c2;
        public static int selector_scan_from_gallery = 0x7f070131;
        public static int scan_window_corner_left_bottom = 0x7f07012d;
        public static int my_scan_ray = 0x7f0700fe;
        public static int my_torch_off = 0x7f0700ff;
        public static int icon_torch_off = 0x7f0700c0;
        public static int au_dialog_bg = 0x7f070078;
        public static int scan_corner_bottom_left = 0x7f07011a;
        public static int scan_ex_tip = 0x7f07011e;
        public static int my_torch_on = 0x7f070100;
        public static int custom_scan_ray = 0x7f07009f;
        public static int icon_torch_on = 0x7f0700c1;
        public static int green_arrow = 0x7f0700a9;
        public static int scan_corner_top_left = 0x7f07011c;
        public static int rounded_button_bg = 0x7f070113;
        public static int scan_corner_bottom_right = 0x7f07011b;
        public static int my_scan_icon_enter = 0x7f0700fd;
        public static int scan_from_gallery_normal = 0x7f070124;
        public static int icon_back = 0x7f0700be;
        public static int scan_from_gallery_pressed = 0x7f070125;
        public static int scan_corner_top_right = 0x7f07011d;

    }

    public final static class style {
        private style(){}

        public static int AppTheme_ScanTheme = 0x7f11000f;
        public static int AppTheme_ImmersiveStatusBar = 0x7f11000c;
        public static int noTitleTransBgStyle = 0x7f11047d;

    }

    public final static class string{
        private string(){

        }

        public static int custom_title = 0x7f1000c6;
        public static int my_torch_on_tip = 0x7f10014d;
        public static int my_finish_tip = 0x7f10014b;
        public static int alert_positive = 0x7f100097;
        public static int ex_content = 0x7f1000cd;
        public static int alert_negative = 0x7f100096;
        public static int go_home = 0x7f1000d8;
        public static int my_torch_off_tip = 0x7f10014c;
        public static int alert_message = 0x7f100095;
        public static int ex_tip = 0x7f1000ce;
    }

        public final static class dimen{

        private dimen(){

        }

            public static int my_scan_multi_codes_icon_widths = 2131100440;
            public static int my_scan_window_corner_width = 2131100441;
        }

        public final static class layout{
        private layout(){

        }

            public static int activity_multi_qr_scanner = 2131427359;
            public static int my_ceiling_dialog= 2131427443;
            public static int activity_scan_exception = 2131427360;
            public static int view_my_scan = 2131427466;
            public static int activity_custom_scan = 2131427356;
            public static int view_scan = 2131427467;
        }
        public final static class attr{

            private attr(){

            }
            public static int shadowColor = 2130904006;

        }

        public final static class styleable{

            private styleable(){

            }

            public static int[] scan = new int[]{
                    0x7f0303c6
            };

            public static int scan_shadowColor = 0;

        }
}
