package cn.sharesdk.lib;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static final int smssdk_country_group_a = 2130903069;
        public static final int smssdk_country_group_b = 2130903070;
        public static final int smssdk_country_group_c = 2130903071;
        public static final int smssdk_country_group_d = 2130903072;
        public static final int smssdk_country_group_e = 2130903073;
        public static final int smssdk_country_group_f = 2130903074;
        public static final int smssdk_country_group_g = 2130903075;
        public static final int smssdk_country_group_h = 2130903076;
        public static final int smssdk_country_group_i = 2130903077;
        public static final int smssdk_country_group_j = 2130903078;
        public static final int smssdk_country_group_k = 2130903079;
        public static final int smssdk_country_group_l = 2130903080;
        public static final int smssdk_country_group_m = 2130903081;
        public static final int smssdk_country_group_n = 2130903082;
        public static final int smssdk_country_group_o = 2130903083;
        public static final int smssdk_country_group_p = 2130903084;
        public static final int smssdk_country_group_q = 2130903085;
        public static final int smssdk_country_group_r = 2130903086;
        public static final int smssdk_country_group_s = 2130903087;
        public static final int smssdk_country_group_t = 2130903088;
        public static final int smssdk_country_group_u = 2130903089;
        public static final int smssdk_country_group_v = 2130903090;
        public static final int smssdk_country_group_w = 2130903091;
        public static final int smssdk_country_group_x = 2130903092;
        public static final int smssdk_country_group_y = 2130903093;
        public static final int smssdk_country_group_z = 2130903094;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ssdk_auth_title_back = 2131231737;
        public static final int ssdk_back_arr = 2131231738;
        public static final int ssdk_country_back_arrow = 2131231739;
        public static final int ssdk_country_cl_divider = 2131231740;
        public static final int ssdk_country_clear_search = 2131231741;
        public static final int ssdk_country_search_icon = 2131231742;
        public static final int ssdk_country_sharesdk_icon = 2131231743;
        public static final int ssdk_input_bg_focus = 2131231744;
        public static final int ssdk_logo = 2131231745;
        public static final int ssdk_oks_classic_alipay = 2131231746;
        public static final int ssdk_oks_classic_alipaymoments = 2131231747;
        public static final int ssdk_oks_classic_bluetooth = 2131231748;
        public static final int ssdk_oks_classic_check_checked = 2131231749;
        public static final int ssdk_oks_classic_check_default = 2131231750;
        public static final int ssdk_oks_classic_dingding = 2131231751;
        public static final int ssdk_oks_classic_douban = 2131231752;
        public static final int ssdk_oks_classic_dropbox = 2131231753;
        public static final int ssdk_oks_classic_email = 2131231754;
        public static final int ssdk_oks_classic_evernote = 2131231755;
        public static final int ssdk_oks_classic_facebook = 2131231756;
        public static final int ssdk_oks_classic_facebookmessenger = 2131231757;
        public static final int ssdk_oks_classic_flickr = 2131231758;
        public static final int ssdk_oks_classic_foursquare = 2131231759;
        public static final int ssdk_oks_classic_googleplus = 2131231760;
        public static final int ssdk_oks_classic_instagram = 2131231761;
        public static final int ssdk_oks_classic_instapaper = 2131231762;
        public static final int ssdk_oks_classic_kaixin = 2131231763;
        public static final int ssdk_oks_classic_kakaostory = 2131231764;
        public static final int ssdk_oks_classic_kakaotalk = 2131231765;
        public static final int ssdk_oks_classic_laiwang = 2131231766;
        public static final int ssdk_oks_classic_laiwangmoments = 2131231767;
        public static final int ssdk_oks_classic_line = 2131231768;
        public static final int ssdk_oks_classic_linkedin = 2131231769;
        public static final int ssdk_oks_classic_meipai = 2131231770;
        public static final int ssdk_oks_classic_mingdao = 2131231771;
        public static final int ssdk_oks_classic_pinterest = 2131231772;
        public static final int ssdk_oks_classic_platform_cell_back = 2131231773;
        public static final int ssdk_oks_classic_platfrom_cell_back_nor = 2131231774;
        public static final int ssdk_oks_classic_platfrom_cell_back_sel = 2131231775;
        public static final int ssdk_oks_classic_pocket = 2131231776;
        public static final int ssdk_oks_classic_progressbar = 2131231777;
        public static final int ssdk_oks_classic_qq = 2131231778;
        public static final int ssdk_oks_classic_qzone = 2131231779;
        public static final int ssdk_oks_classic_renren = 2131231780;
        public static final int ssdk_oks_classic_shortmessage = 2131231781;
        public static final int ssdk_oks_classic_sinaweibo = 2131231782;
        public static final int ssdk_oks_classic_telegram = 2131231783;
        public static final int ssdk_oks_classic_tencentweibo = 2131231784;
        public static final int ssdk_oks_classic_tumblr = 2131231785;
        public static final int ssdk_oks_classic_twitter = 2131231786;
        public static final int ssdk_oks_classic_vkontakte = 2131231787;
        public static final int ssdk_oks_classic_wechat = 2131231788;
        public static final int ssdk_oks_classic_wechatfavorite = 2131231789;
        public static final int ssdk_oks_classic_wechatmoments = 2131231790;
        public static final int ssdk_oks_classic_whatsapp = 2131231791;
        public static final int ssdk_oks_classic_yixin = 2131231792;
        public static final int ssdk_oks_classic_yixinmoments = 2131231793;
        public static final int ssdk_oks_classic_youdao = 2131231794;
        public static final int ssdk_oks_classic_youtube = 2131231795;
        public static final int ssdk_oks_ptr_ptr = 2131231796;
        public static final int ssdk_title_div = 2131231797;
        public static final int ssdk_weibo_common_shadow_top = 2131231798;
        public static final int ssdk_weibo_empty_failed = 2131231799;
    }

    public static final class id {
        private id() {
        }

        public static final int ssdk_sina_web_title_id = 2131298030;
        public static final int ssdk_sms_id_clCountry = 2131298031;
        public static final int ssdk_sms_id_et_put_identify = 2131298032;
        public static final int ssdk_sms_id_ivSearch = 2131298033;
        public static final int ssdk_sms_id_iv_clear = 2131298034;
        public static final int ssdk_sms_id_llSearch = 2131298035;
        public static final int ssdk_sms_id_llTitle = 2131298036;
        public static final int ssdk_sms_id_ll_back = 2131298037;
        public static final int ssdk_sms_id_tv_title = 2131298038;
    }

    public static final class string {
        private string() {
        }

        public static final int ssdk_alipay = 2131690472;
        public static final int ssdk_alipay_client_inavailable = 2131690473;
        public static final int ssdk_alipaymoments = 2131690474;
        public static final int ssdk_bluetooth = 2131690475;
        public static final int ssdk_dingding = 2131690476;
        public static final int ssdk_dont_keep_activitys_client = 2131690477;
        public static final int ssdk_douban = 2131690478;
        public static final int ssdk_dropbox = 2131690479;
        public static final int ssdk_email = 2131690480;
        public static final int ssdk_evernote = 2131690481;
        public static final int ssdk_facebook = 2131690482;
        public static final int ssdk_facebookmessenger = 2131690483;
        public static final int ssdk_facebookmessenger_client_inavailable = 2131690484;
        public static final int ssdk_flickr = 2131690485;
        public static final int ssdk_foursquare = 2131690486;
        public static final int ssdk_gender_female = 2131690487;
        public static final int ssdk_gender_male = 2131690488;
        public static final int ssdk_google_plus_client_inavailable = 2131690489;
        public static final int ssdk_googleplus = 2131690490;
        public static final int ssdk_instagram = 2131690491;
        public static final int ssdk_instagram_client_inavailable = 2131690492;
        public static final int ssdk_instapager_email_or_password_incorrect = 2131690493;
        public static final int ssdk_instapager_login_html = 2131690494;
        public static final int ssdk_instapaper = 2131690495;
        public static final int ssdk_instapaper_email = 2131690496;
        public static final int ssdk_instapaper_login = 2131690497;
        public static final int ssdk_instapaper_logining = 2131690498;
        public static final int ssdk_instapaper_pwd = 2131690499;
        public static final int ssdk_kaixin = 2131690500;
        public static final int ssdk_kakaostory = 2131690501;
        public static final int ssdk_kakaostory_client_inavailable = 2131690502;
        public static final int ssdk_kakaotalk = 2131690503;
        public static final int ssdk_kakaotalk_client_inavailable = 2131690504;
        public static final int ssdk_laiwang = 2131690505;
        public static final int ssdk_laiwang_client_inavailable = 2131690506;
        public static final int ssdk_laiwangmoments = 2131690507;
        public static final int ssdk_line = 2131690508;
        public static final int ssdk_line_client_inavailable = 2131690509;
        public static final int ssdk_linkedin = 2131690510;
        public static final int ssdk_meipai = 2131690511;
        public static final int ssdk_mingdao = 2131690512;
        public static final int ssdk_mingdao_share_content = 2131690513;
        public static final int ssdk_neteasemicroblog = 2131690514;
        public static final int ssdk_oks_cancel = 2131690515;
        public static final int ssdk_oks_confirm = 2131690516;
        public static final int ssdk_oks_contacts = 2131690517;
        public static final int ssdk_oks_multi_share = 2131690518;
        public static final int ssdk_oks_pull_to_refresh = 2131690519;
        public static final int ssdk_oks_refreshing = 2131690520;
        public static final int ssdk_oks_release_to_refresh = 2131690521;
        public static final int ssdk_oks_share = 2131690522;
        public static final int ssdk_oks_share_canceled = 2131690523;
        public static final int ssdk_oks_share_completed = 2131690524;
        public static final int ssdk_oks_share_failed = 2131690525;
        public static final int ssdk_oks_sharing = 2131690526;
        public static final int ssdk_pinterest = 2131690527;
        public static final int ssdk_pinterest_client_inavailable = 2131690528;
        public static final int ssdk_plurk = 2131690529;
        public static final int ssdk_pocket = 2131690530;
        public static final int ssdk_qq = 2131690531;
        public static final int ssdk_qq_client_inavailable = 2131690532;
        public static final int ssdk_qzone = 2131690533;
        public static final int ssdk_renren = 2131690534;
        public static final int ssdk_share_to_facebook = 2131690535;
        public static final int ssdk_share_to_googleplus = 2131690536;
        public static final int ssdk_share_to_mingdao = 2131690537;
        public static final int ssdk_share_to_qq = 2131690538;
        public static final int ssdk_share_to_qzone = 2131690539;
        public static final int ssdk_share_to_qzone_default = 2131690540;
        public static final int ssdk_share_to_youtube = 2131690541;
        public static final int ssdk_shortmessage = 2131690542;
        public static final int ssdk_sina_web_close = 2131690543;
        public static final int ssdk_sina_web_login_title = 2131690544;
        public static final int ssdk_sina_web_net_error = 2131690545;
        public static final int ssdk_sina_web_refresh = 2131690546;
        public static final int ssdk_sina_web_title = 2131690547;
        public static final int ssdk_sinaweibo = 2131690548;
        public static final int ssdk_sms_btn_next = 2131690549;
        public static final int ssdk_sms_btn_sende_voice = 2131690550;
        public static final int ssdk_sms_btn_submit = 2131690551;
        public static final int ssdk_sms_china = 2131690552;
        public static final int ssdk_sms_choose_country = 2131690553;
        public static final int ssdk_sms_code = 2131690554;
        public static final int ssdk_sms_country_search = 2131690555;
        public static final int ssdk_sms_dialog_btn_back = 2131690556;
        public static final int ssdk_sms_dialog_btn_cancel = 2131690557;
        public static final int ssdk_sms_dialog_btn_login = 2131690558;
        public static final int ssdk_sms_dialog_btn_ok = 2131690559;
        public static final int ssdk_sms_dialog_btn_sure = 2131690560;
        public static final int ssdk_sms_dialog_btn_wait = 2131690561;
        public static final int ssdk_sms_dialog_close_identify_page = 2131690562;
        public static final int ssdk_sms_dialog_confirm_des = 2131690563;
        public static final int ssdk_sms_dialog_confirm_title = 2131690564;
        public static final int ssdk_sms_dialog_error_code = 2131690565;
        public static final int ssdk_sms_dialog_error_des = 2131690566;
        public static final int ssdk_sms_dialog_error_desc_100 = 2131690567;
        public static final int ssdk_sms_dialog_error_desc_101 = 2131690568;
        public static final int ssdk_sms_dialog_error_desc_102 = 2131690569;
        public static final int ssdk_sms_dialog_error_desc_103 = 2131690570;
        public static final int ssdk_sms_dialog_error_desc_104 = 2131690571;
        public static final int ssdk_sms_dialog_error_desc_105 = 2131690572;
        public static final int ssdk_sms_dialog_error_desc_106 = 2131690573;
        public static final int ssdk_sms_dialog_error_desc_107 = 2131690574;
        public static final int ssdk_sms_dialog_error_desc_108 = 2131690575;
        public static final int ssdk_sms_dialog_error_desc_109 = 2131690576;
        public static final int ssdk_sms_dialog_error_title = 2131690577;
        public static final int ssdk_sms_dialog_login_success = 2131690578;
        public static final int ssdk_sms_dialog_net_error = 2131690579;
        public static final int ssdk_sms_dialog_send_success = 2131690580;
        public static final int ssdk_sms_dialog_smart_dec = 2131690581;
        public static final int ssdk_sms_dialog_smart_title = 2131690582;
        public static final int ssdk_sms_dialog_system_error = 2131690583;
        public static final int ssdk_sms_dialog_voice_text = 2131690584;
        public static final int ssdk_sms_input_code_hint = 2131690585;
        public static final int ssdk_sms_input_phone_hint = 2131690586;
        public static final int ssdk_sms_input_voice_code = 2131690587;
        public static final int ssdk_sms_login = 2131690588;
        public static final int ssdk_sms_phone = 2131690589;
        public static final int ssdk_sms_send_again = 2131690590;
        public static final int ssdk_sms_top_identify_text = 2131690591;
        public static final int ssdk_sms_top_text = 2131690592;
        public static final int ssdk_sms_zone = 2131690593;
        public static final int ssdk_sohumicroblog = 2131690594;
        public static final int ssdk_sohusuishenkan = 2131690595;
        public static final int ssdk_symbol_ellipsis = 2131690596;
        public static final int ssdk_telegram = 2131690597;
        public static final int ssdk_telegram_client_inavailable = 2131690598;
        public static final int ssdk_tencentweibo = 2131690599;
        public static final int ssdk_tumblr = 2131690600;
        public static final int ssdk_twitter = 2131690601;
        public static final int ssdk_use_login_button = 2131690602;
        public static final int ssdk_vkontakte = 2131690603;
        public static final int ssdk_website = 2131690604;
        public static final int ssdk_wechat = 2131690605;
        public static final int ssdk_wechat_client_inavailable = 2131690606;
        public static final int ssdk_wechatfavorite = 2131690607;
        public static final int ssdk_wechatmoments = 2131690608;
        public static final int ssdk_weibo_oauth_regiseter = 2131690609;
        public static final int ssdk_weibo_upload_content = 2131690610;
        public static final int ssdk_whatsapp = 2131690611;
        public static final int ssdk_whatsapp_client_inavailable = 2131690612;
        public static final int ssdk_yixin = 2131690613;
        public static final int ssdk_yixin_client_inavailable = 2131690614;
        public static final int ssdk_yixinmoments = 2131690615;
        public static final int ssdk_youdao = 2131690616;
        public static final int ssdk_youtube = 2131690617;
    }
}
