package com.galtebex.lectopa.bridge;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }
        public static int lectopa_error = 0x7f050040;
        public static int lectopa_primary = 0x7f050041;
        public static int lectopa_secondary = 0x7f050042;
        public static int lectopa_success = 0x7f050043;
        public static int on_surface_dark = 0x7f050052;
        public static int on_surface_dim = 0x7f050053;
        public static int on_surface_light = 0x7f050054;
        public static int surface_dark = 0x7f050063;
        public static int surface_dark_alt = 0x7f050064;
        public static int surface_light = 0x7f050065;
    }

    public static final class drawable {
        private drawable() {
        }
        public static int ic_keyboard = 0x7f070072;
        public static int ic_launcher_foreground = 0x7f070073;
        public static int ic_scan_frame = 0x7f070074;
    }

    public static final class id {
        private id() {
        }
        public static int imeBBtnGrant = 0x7f08006e;
        public static int imeBBtnSettings = 0x7f08006f;
        public static int imeBBtnSwitchIme = 0x7f080070;
        public static int imeBBtnTorch = 0x7f080071;
        public static int imeBPermOverlay = 0x7f080072;
        public static int imeBPreview = 0x7f080073;
        public static int imeBPreviewHolder = 0x7f080074;
        public static int imeBScansToday = 0x7f080075;
        public static int imeBStatus = 0x7f080076;
        public static int imeBtnSettings = 0x7f080077;
        public static int imeBtnSwitchIme = 0x7f080078;
        public static int imeScansToday = 0x7f080079;
        public static int imeStatusLine = 0x7f08007a;
        public static int imeSubStatusLine = 0x7f08007b;
    }

    public static final class layout {
        private layout() {
        }
        public static int ime_mode_a = 0x7f0b001e;
        public static int ime_mode_b = 0x7f0b001f;
    }

    public static final class mipmap {
        private mipmap() {
        }
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class raw {
        private raw() {
        }
        public static int lectopa_pub = 0x7f0d0000;
    }

    public static final class string {
        private string() {
        }
        public static int about_license_status = 0x7f0e001b;
        public static int about_support = 0x7f0e001c;
        public static int about_version = 0x7f0e001d;
        public static int activate_btn = 0x7f0e001e;
        public static int activate_buy = 0x7f0e001f;
        public static int activate_current = 0x7f0e0020;
        public static int activate_expired = 0x7f0e0021;
        public static int activate_help = 0x7f0e0022;
        public static int activate_invalid = 0x7f0e0023;
        public static int activate_limit = 0x7f0e0024;
        public static int activate_offline = 0x7f0e0025;
        public static int activate_placeholder = 0x7f0e0026;
        public static int activate_subtitle = 0x7f0e0027;
        public static int activate_success = 0x7f0e0028;
        public static int activate_title = 0x7f0e0029;
        public static int activate_try_free = 0x7f0e002a;
        public static int activate_unbind = 0x7f0e002b;
        public static int app_name = 0x7f0e002d;
        public static int brand_footer = 0x7f0e002e;
        public static int btn_back = 0x7f0e002f;
        public static int btn_cancel = 0x7f0e0030;
        public static int btn_continue = 0x7f0e0031;
        public static int btn_ok = 0x7f0e0032;
        public static int btn_save = 0x7f0e0033;
        public static int btn_try_again = 0x7f0e0034;
        public static int cam_perm_body = 0x7f0e003c;
        public static int cam_perm_denied = 0x7f0e003d;
        public static int cam_perm_title = 0x7f0e003e;
        public static int err_camera_denied = 0x7f0e0056;
        public static int err_invalid_input = 0x7f0e0057;
        public static int err_license_revoked = 0x7f0e0058;
        public static int err_no_internet = 0x7f0e0059;
        public static int err_update_required = 0x7f0e005a;
        public static int float_cam_back = 0x7f0e005b;
        public static int float_cam_front = 0x7f0e005c;
        public static int float_card_desc = 0x7f0e005d;
        public static int float_card_title = 0x7f0e005e;
        public static int float_close = 0x7f0e005f;
        public static int float_fixed_focus_warn = 0x7f0e0060;
        public static int float_flip = 0x7f0e0061;
        public static int float_grant = 0x7f0e0062;
        public static int float_hint = 0x7f0e0063;
        public static int float_need_a11y = 0x7f0e0064;
        public static int float_need_perms = 0x7f0e0065;
        public static int float_no_focus = 0x7f0e0066;
        public static int float_notif_channel = 0x7f0e0067;
        public static int float_notif_text = 0x7f0e0068;
        public static int float_notif_title = 0x7f0e0069;
        public static int float_perm_a11y = 0x7f0e006a;
        public static int float_perm_overlay = 0x7f0e006b;
        public static int float_start = 0x7f0e006c;
        public static int float_stop = 0x7f0e006d;
        public static int float_torch = 0x7f0e006e;
        public static int float_torch_on = 0x7f0e006f;
        public static int help_open_settings = 0x7f0e0070;
        public static int help_step1 = 0x7f0e0071;
        public static int help_step2 = 0x7f0e0072;
        public static int help_step3 = 0x7f0e0073;
        public static int help_step4 = 0x7f0e0074;
        public static int help_step5 = 0x7f0e0075;
        public static int help_switch_ime = 0x7f0e0076;
        public static int help_title = 0x7f0e0077;
        public static int ime_inject_failed = 0x7f0e0078;
        public static int ime_mode_b_grant = 0x7f0e0079;
        public static int ime_mode_b_grant_btn = 0x7f0e007a;
        public static int ime_mode_b_hint = 0x7f0e007b;
        public static int ime_open_settings = 0x7f0e007c;
        public static int ime_scans_today = 0x7f0e007d;
        public static int ime_status_connected = 0x7f0e007e;
        public static int ime_status_disconnected = 0x7f0e007f;
        public static int ime_status_waiting = 0x7f0e0080;
        public static int ime_subtype_label = 0x7f0e0081;
        public static int ime_switch_ime = 0x7f0e0082;
        public static int mode_a_desc = 0x7f0e00bd;
        public static int mode_a_label = 0x7f0e00be;
        public static int mode_b_desc = 0x7f0e00bf;
        public static int mode_b_label = 0x7f0e00c0;
        public static int mode_dual_desc = 0x7f0e00c1;
        public static int mode_dual_label = 0x7f0e00c2;
        public static int mode_title = 0x7f0e00c3;
        public static int notif_action_open = 0x7f0e00c6;
        public static int notif_action_toggle = 0x7f0e00c7;
        public static int notif_body_dual = 0x7f0e00c8;
        public static int notif_body_mode_a = 0x7f0e00c9;
        public static int notif_body_mode_b = 0x7f0e00ca;
        public static int notif_channel_desc = 0x7f0e00cb;
        public static int notif_channel_name = 0x7f0e00cc;
        public static int notif_title_off = 0x7f0e00cd;
        public static int notif_title_on = 0x7f0e00ce;
        public static int pair_done = 0x7f0e00d0;
        public static int pair_expires_in = 0x7f0e00d1;
        public static int pair_failed = 0x7f0e00d2;
        public static int pair_instructions = 0x7f0e00d3;
        public static int pair_ip_label = 0x7f0e00d4;
        public static int pair_no_network = 0x7f0e00d5;
        public static int pair_port_label = 0x7f0e00d6;
        public static int pair_qr_label = 0x7f0e00d7;
        public static int pair_regenerate = 0x7f0e00d8;
        public static int pair_success = 0x7f0e00d9;
        public static int pair_title = 0x7f0e00da;
        public static int tab_about = 0x7f0e00e2;
        public static int tab_activation = 0x7f0e00e3;
        public static int tab_help = 0x7f0e00e4;
        public static int tab_mode = 0x7f0e00e5;
        public static int tagline = 0x7f0e00e6;
        public static int toast_ip_copied = 0x7f0e00e8;
        public static int toast_paired = 0x7f0e00e9;
        public static int toast_qr_copied = 0x7f0e00ea;
        public static int toast_unpaired = 0x7f0e00eb;
    }

    public static final class style {
        private style() {
        }
        public static int Theme_Lectopa = 0x7f0f010d;
    }

    public static final class xml {
        private xml() {
        }
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int lectopa_accessibility = 0x7f110002;
        public static int method = 0x7f110003;
    }
}
