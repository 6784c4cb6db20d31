package com.quatetia.sdk;

public final class R {

    private R() {

    }

    public static final class style {
        private style() {

        }

        public static final int quatetia_dialog_full = 0x7f0d016e;
        public static final int quatetia_dialog_full_transparent = 0x7f0d016f;
    }

    public static final class string {
        private string() {

        }

        public static final int apply_permisson_msg = 0x7f0c0023;
        public static final int quatetia_account = 0x7f0c0095;
        public static final int quatetia_account_changepassword = 0x7f0c0096;
        public static final int quatetia_account_switch = 0x7f0c0097;
        public static final int quatetia_begin_play = 0x7f0c0098;
        public static final int quatetia_bind_tips = 0x7f0c0099;
        public static final int quatetia_btn_cancel = 0x7f0c009a;
        public static final int quatetia_btn_done = 0x7f0c009b;
        public static final int quatetia_btn_forget_pw = 0x7f0c009c;
        public static final int quatetia_btn_login = 0x7f0c009d;
        public static final int quatetia_btn_register = 0x7f0c009e;
        public static final int quatetia_btn_upgrade = 0x7f0c009f;
        public static final int quatetia_change_btn_chnage = 0x7f0c00a0;
        public static final int quatetia_change_dlg_disagree = 0x7f0c00a1;
        public static final int quatetia_change_dlg_success = 0x7f0c00a2;
        public static final int quatetia_change_hin_in_oldpasswd = 0x7f0c00a3;
        public static final int quatetia_change_hin_in_passwd = 0x7f0c00a4;
        public static final int quatetia_common_passwd_length_err = 0x7f0c00a5;
        public static final int quatetia_connect_customer = 0x7f0c00a6;
        public static final int quatetia_email_format_error = 0x7f0c00a7;
        public static final int quatetia_err_106 = 0x7f0c00a8;
        public static final int quatetia_err_unknown = 0x7f0c00a9;
        public static final int quatetia_fb_login = 0x7f0c00aa;
        public static final int quatetia_find_pwd = 0x7f0c00ab;
        public static final int quatetia_find_pwd_message = 0x7f0c00ac;
        public static final int quatetia_forget_pw_tips = 0x7f0c00ad;
        public static final int quatetia_free_play = 0x7f0c00ae;
        public static final int quatetia_google_login = 0x7f0c00af;
        public static final int quatetia_input_account = 0x7f0c00b0;
        public static final int quatetia_input_email = 0x7f0c00b1;
        public static final int quatetia_install_wallet_msg = 0x7f0c00b2;
        public static final int quatetia_other = 0x7f0c00b3;
        public static final int quatetia_pwd = 0x7f0c00b4;
        public static final int quatetia_quick_login_btn = 0x7f0c00b5;
        public static final int quatetia_quick_login_guest = 0x7f0c00b6;
        public static final int quatetia_quick_login_user = 0x7f0c00b7;
        public static final int quatetia_rc_login_account = 0x7f0c00b8;
        public static final int quatetia_reg_accept_agreement = 0x7f0c00b9;
        public static final int quatetia_reg_account = 0x7f0c00ba;
        public static final int quatetia_reg_hin_in_account = 0x7f0c00bb;
        public static final int quatetia_reg_hin_in_conf_password = 0x7f0c00bc;
        public static final int quatetia_reg_hin_in_password = 0x7f0c00bd;
        public static final int quatetia_reg_hin_password = 0x7f0c00be;
        public static final int quatetia_reg_new = 0x7f0c00bf;
        public static final int quatetia_repeat_reg_pwd = 0x7f0c00c0;
        public static final int quatetia_select_msg = 0x7f0c00c1;
        public static final int quatetia_store = 0x7f0c00c2;
        public static final int quatetia_to_email = 0x7f0c00c3;
        public static final int quatetia_txt_other_account_login = 0x7f0c00c4;
        public static final int quatetia_uesr_protect = 0x7f0c00c5;
        public static final int quatetia_upgrade_account = 0x7f0c00c6;
        public static final int fail_permission_msg = 0x7f0c00c8;
    }

    public static final class plurals {
        private plurals() {

        }

        public static final int error_over_count = 0x7f0b0000;
    }

    public static final class layout {
        private layout() {

        }

        public static final int quatetia_view_account_input = 0x7f090026;
        public static final int quatetia_view_account_list = 0x7f090027;
        public static final int quatetia_view_base = 0x7f090028;
        public static final int quatetia_view_base_account = 0x7f090029;
        public static final int quatetia_view_change_pw = 0x7f09002a;
        public static final int quatetia_view_forget_pw = 0x7f09002b;
        public static final int quatetia_view_login = 0x7f09002c;
        public static final int quatetia_view_quick_login = 0x7f09002d;
        public static final int quatetia_view_register = 0x7f09002e;
        public static final int quatetia_view_sdk_message = 0x7f09002f;
        public static final int quatetia_view_update = 0x7f090030;
        public static final int quatetia_view_web = 0x7f090031;
    }

    public static final class id {
        private id() {

        }

        public static final int account_edit = 0x7f070006;
        public static final int account_layout = 0x7f070007;
        public static final int bindEmailTips = 0x7f07003b;
        public static final int btnBack = 0x7f070040;
        public static final int btnChangePw = 0x7f070041;
        public static final int btnClose = 0x7f070042;
        public static final int btnQuatetiaLogin = 0x7f070043;
        public static final int btnFbLogin = 0x7f070044;
        public static final int btnForgetPw = 0x7f070045;
        public static final int btnGoogleLogin = 0x7f070046;
        public static final int btnLogin = 0x7f070047;
        public static final int btnLoginViewBack = 0x7f070048;
        public static final int btnLoginViewCustomer = 0x7f070049;
        public static final int btnLoginViewForgetPw = 0x7f07004a;
        public static final int btnLoginViewRegister = 0x7f07004b;
        public static final int btnNaverLogin = 0x7f07004c;
        public static final int btnQuickLogin = 0x7f07004d;
        public static final int btnRegister = 0x7f07004e;
        public static final int btnRegisterViewLogin = 0x7f07004f;
        public static final int btnUpgrade = 0x7f070050;
        public static final int commit_passwd_edit = 0x7f070089;
        public static final int container_view = 0x7f07008c;
        public static final int quatetia_center_logo = 0x7f0700b8;
        public static final int line = 0x7f070107;
        public static final int login_label = 0x7f07010f;
        public static final int message_text = 0x7f070126;
        public static final int new_passwd_edit = 0x7f070136;
        public static final int old_passwd_edit = 0x7f07013e;
        public static final int passwd_edit = 0x7f070146;
        public static final int passwd_layout = 0x7f070147;
        public static final int policy_checkbox = 0x7f07014c;
        public static final int policy_checkbox2 = 0x7f07014d;
        public static final int progress_bar = 0x7f07016c;
        public static final int progress_view = 0x7f070171;
        public static final int quickLoginViewBindBtn = 0x7f070174;
        public static final int quickLoginViewLoginBtn = 0x7f070175;
        public static final int quickLoginViewSwitchBtn = 0x7f070176;
        public static final int register_label = 0x7f070190;
        public static final int text_mes = 0x7f0701d3;
        public static final int text_title = 0x7f0701d4;
        public static final int top_bar = 0x7f0701e6;
        public static final int txtAgreement = 0x7f0701f7;
        public static final int txtUgreement = 0x7f0701f8;
        public static final int vsgm_tony_center_logo = 0x7f07022b;
        public static final int webview = 0x7f07022d;
        public static final int welcomeTextView = 0x7f07022e;
    }

    public static final class drawable {
        private drawable() {

        }

        public static final int eskfyun_googleg_standard_pic = 0x7f060145;
        public static final int quatetia_account_button_login_background = 0x7f060146;
        public static final int quatetia_back = 0x7f060147;
        public static final int quatetia_check_box = 0x7f060148;
        public static final int quatetia_check_box_checked = 0x7f060149;
        public static final int quatetia_close = 0x7f06014a;
        public static final int quatetia_color_half_transparent = 0x7f06014b;
        public static final int quatetia_dialog_style_xml_color = 0x7f06014c;
        public static final int quatetia_facebook_button_login_background = 0x7f06014d;
        public static final int quatetia_facebook_button_login_logo = 0x7f06014e;
        public static final int quatetia_fb_new = 0x7f06014f;
        public static final int quatetia_google_button_login_background = 0x7f060150;
        public static final int quatetia_google_signin = 0x7f060151;
        public static final int quatetia_green_round_corner_bg = 0x7f060152;
        public static final int quatetia_green_round_corner_bg_p = 0x7f060153;
        public static final int quatetia_grey_round_bg = 0x7f060154;
        public static final int quatetia_grey_round_bg_p = 0x7f060155;
        public static final int quatetia_grey_round_corner_bg = 0x7f060156;
        public static final int quatetia_kefu = 0x7f060157;
        public static final int quatetia_mima = 0x7f060158;
        public static final int quatetia_orange_round_corner_bg = 0x7f060159;
        public static final int quatetia_orange_round_corner_bg_p = 0x7f06015a;
        public static final int quatetia_pay_back = 0x7f06015b;
        public static final int quatetia_pay_close = 0x7f06015c;
        public static final int quatetia_pay_refresh = 0x7f06015d;
        public static final int quatetia_selector_checkbox_new = 0x7f06015e;
        public static final int quatetia_selector_green_round = 0x7f06015f;
        public static final int quatetia_selector_grey_round_bg = 0x7f060160;
        public static final int quatetia_selector_orange_round = 0x7f060161;
        public static final int quatetia_selector_white_round_border = 0x7f060162;
        public static final int quatetia_tx = 0x7f060163;
        public static final int quatetia_white_border_bg_transparent = 0x7f060164;
        public static final int quatetia_white_round_border_bg_transparent = 0x7f060165;
        public static final int quatetia_white_round_border_bg_transparent_p = 0x7f060166;
        public static final int quatetia_youke = 0x7f060167;
    }
}
