package com.rendania.gow2recomp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020000;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int launch_1x = 0x7f040001;
        public static int launch_2x = 0x7f040002;
        public static int launch_auto = 0x7f040003;
        public static int launch_bilinear = 0x7f040004;
        public static int launch_cas = 0x7f040005;
        public static int launch_crash_title = 0x7f040006;
        public static int launch_filter = 0x7f040007;
        public static int launch_fsr = 0x7f040008;
        public static int launch_gpu_driver = 0x7f040009;
        public static int launch_gpu_driver_choose = 0x7f04000a;
        public static int launch_gpu_driver_failed = 0x7f04000b;
        public static int launch_gpu_driver_hint = 0x7f04000c;
        public static int launch_gpu_driver_installing = 0x7f04000d;
        public static int launch_gpu_driver_remove = 0x7f04000e;
        public static int launch_gpu_driver_system = 0x7f04000f;
        public static int launch_gpu_sparse = 0x7f040010;
        public static int launch_no_log = 0x7f040011;
        public static int launch_off = 0x7f040012;
        public static int launch_on = 0x7f040013;
        public static int launch_play = 0x7f040014;
        public static int launch_read_failed = 0x7f040015;
        public static int launch_reset = 0x7f040016;
        public static int launch_reset_failed = 0x7f040017;
        public static int launch_resolution = 0x7f040018;
        public static int launch_safe_mode = 0x7f040019;
        public static int launch_sgsr = 0x7f04001a;
        public static int launch_shadows = 0x7f04001b;
        public static int launch_shadows_hint = 0x7f04001c;
        public static int launch_share_failed = 0x7f04001d;
        public static int launch_share_log = 0x7f04001e;
        public static int launch_share_title = 0x7f04001f;
        public static int launch_title = 0x7f040020;
        public static int launch_unlock_fps = 0x7f040021;
        public static int launch_write_failed = 0x7f040022;
        public static int setup_check_again = 0x7f040023;
        public static int setup_choose_folder = 0x7f040024;
        public static int setup_choose_iso = 0x7f040025;
        public static int setup_copy_failed = 0x7f040026;
        public static int setup_copying = 0x7f040027;
        public static int setup_explanation = 0x7f040028;
        public static int setup_no_file = 0x7f040029;
        public static int setup_no_folder = 0x7f04002a;
        public static int setup_no_picker = 0x7f04002b;
        public static int setup_progress = 0x7f04002c;
        public static int setup_still_missing = 0x7f04002d;
        public static int setup_title = 0x7f04002e;
        public static int update_available = 0x7f04002f;
        public static int update_check_failed = 0x7f040030;
        public static int update_check_now = 0x7f040031;
        public static int update_checking = 0x7f040032;
        public static int update_download = 0x7f040033;
        public static int update_later = 0x7f040034;
        public static int update_skip = 0x7f040035;
        public static int update_title = 0x7f040036;
        public static int update_up_to_date = 0x7f040037;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;

        private style() {
        }
    }

    public static final class xml {
        public static int shortcuts = 0x7f060000;

        private xml() {
        }
    }
}
