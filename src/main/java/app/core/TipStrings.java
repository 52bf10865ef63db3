/*
 * Collects user-facing tip strings as constants resolved from string resources through
 * APP.getResources(). The lookups run once, when the class is first initialized, so APP's
 * resources must be available by then, and later locale or resource changes do not reach these
 * values.
 */
package app.core;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;

/**
 * 提示信息类
 */
public class TipStrings {
    /**
     * A failing lookup here fails class initialization, which makes every constant in the class
     * unusable, not just this one.
     */
    public final static String ADD_SHELF_SUCCESS = APP.getResources().getString(
            R.string.add_bookshelf_succ);

    public final static String DOWNLOADING = APP.getResources().getString(
            R.string.chap_download_ing);

    public final static String NET_ERROR = APP.getResources().getString(
            R.string.tip_net_error);

    public final static String DOWNLOAD_FEE_INFO = APP.getResources().getString(
            R.string.chap_download_fee_infor);

    public final static String BUY_FAILED = APP.getResources().getString(
            R.string.chap_download_buy_fail);

    public final static String DOWNLOAD_FAILED = APP.getResources().getString(
            R.string.download_fail);

    public final static String OPENING = APP.getResources().getString(
            R.string.opening_tip);

    public final static String PACK_ACCEPTED = APP.getResources().getString(
            R.string.pack_accept_success);

    public final static String DEALING = APP.getResources().getString(
            R.string.dealing_tip);

    public final static String SMS_LOGIN_FAILED = APP.getResources().getString(
            R.string.sms_login_fail);

    public final static String SMS_LOGIN_SUCCESS = APP.getResources().getString(
            R.string.sms_login_succ);
}
