/*
 * Holds the numeric result and error codes used around plugin installation, downloading and update
 * checks, plus a Chinese message for each error code and a few key and action names.
 * getErrorMessage is the only logic: it maps an error code to its message and falls back to the
 * unknown-error text for any code it does not list. Codes and texts are paired only through that
 * switch, so the constants themselves carry no link to each other.
 */
package app.util2;

/**
 * Has no instance state; every member is static.
 */
public class PluginErrors {
    /**
     * The 200 and 300 to 303 result codes have no case in getErrorMessage, so looking them up
     * returns the unknown-error text.
     */
    public static final int RESULT_CODE_200 = 200;

    public static final int RESULT_CODE_300 = 300;

    public static final int RESULT_CODE_301 = 301;

    public static final int RESULT_CODE_302 = 302;

    public static final int RESULT_CODE_303 = 303;

    /**
     * 插件类型不存在
     */
    public static final int ERR_CODE_PLUGIN_TYPE_MISSING = 201;

    /**
     * 下载的插件文件不存在
     */
    public static final int ERR_CODE_DOWNLOADED_PLUGIN_MISSING = 202;

    /**
     * 下载的插件diff文件不存在
     */
    public static final int ERR_CODE_DIFF_PLUGIN_MISSING = 203;

    /**
     * 解压文件失败
     */
    public static final int ERR_CODE_UNZIP_FAILED = 204;

    /**
     * 解压diff文件失败
     */
    public static final int ERR_CODE_UNZIP_DIFF_FAILED = 205;

    /**
     * meta文件解析错误
     */
    public static final int ERR_CODE_META_PARSE = 206;

    /**
     * 拷贝so库文件失败
     */
    public static final int ERR_CODE_COPY_SO_FAILED = 207;

    /**
     * 检查插件到没有安装，插件文件缺失或md5校验失败
     */

    public static final int ERR_CODE_PLUGIN_CHECK_FAILED = 208;

    /**
     * 从asset目录拷贝文件失败
     */
    public static final int ERR_CODE_COPY_FROM_ASSET_FAILED = 209;

    /**
     * 插件未安装
     */
    public static final int ERR_CODE_PLUGIN_NOT_INSTALLED = 210;

    /**
     * 网络json解析失败
     */
    public static final int ERR_CODE_NET_JSON_PARSE = 211;

    /**
     * 未知错误
     */
    public static final int ERR_CODE_UNKNOWN = 212;

    /**
     * 增量处理失败
     */
    public static final int ERR_CODE_INCREMENTAL_FAILED = 213;
    /**
     * 下载插件次数超过当天阈值
     */
    public static final int ERR_CODE_DOWNLOAD_LIMIT = 214;

    /**
     * Error codes run from 201 through 221 without gaps and then jump to 260; this one pairs with
     * ERR_MSG_DOWNLOAD_URL_EMPTY. Values must stay distinct, since getErrorMessage switches on
     * them and duplicate case labels would not compile.
     */
    public static final int ERR_CODE_DOWNLOAD_URL_EMPTY = 215;
    /**
     * 文件下载出错
     */
    public static final int ERR_CODE_DOWNLOAD_FAILED = 216;
    /**
     * 没有必要的权限
     */
    public static final int ERR_CODE_NO_PERMISSION = 217;
    /**
     * 启动页不能为空
     */
    public static final int ERR_CODE_START_PAGE_EMPTY = 218;
    /**
     * 启动动画为空
     */
    public static final int ERR_CODE_START_ANIM_EMPTY = 219;
    /**
     * 没有下载的插件文件，并且没有预置
     */
    public static final int ERR_CODE_NO_PLUGIN_NO_PRESET = 220;
    /**
     * 非强制更新时，移动网络下不下载
     */
    public static final int ERR_CODE_MOBILE_NO_FORCE_UPDATE = 221;
    /**
     * 网络不稳定
     */
    public static final int ERR_CODE_NETWORK_UNSTABLE = 260;

    /**
     * Each text is returned by getErrorMessage for the ERR_CODE constant with the same suffix.
     */
    public static final String ERR_MSG_PLUGIN_TYPE_MISSING = "插件类型不存在";
    public static final String ERR_MSG_DOWNLOADED_PLUGIN_MISSING = "下载的插件文件不存在";
    public static final String ERR_MSG_DIFF_PLUGIN_MISSING = "下载的插件diff文件不存在";
    public static final String ERR_MSG_UNZIP_FAILED = "解压文件失败";
    public static final String ERR_MSG_UNZIP_DIFF_FAILED = "解压diff文件失败";
    public static final String ERR_MSG_META_PARSE = "meta文件解析错误";
    public static final String ERR_MSG_COPY_SO_FAILED = "拷贝so库文件失败";
    public static final String ERR_MSG_PLUGIN_CHECK_FAILED = "检查插件到没有安装，插件文件缺失或md5校验失败";
    public static final String ERR_MSG_COPY_FROM_ASSET_FAILED = "从asset目录拷贝文件失败";
    public static final String ERR_MSG_PLUGIN_NOT_INSTALLED = "插件未安装";
    public static final String ERR_MSG_NET_JSON_PARSE = "网络json解析失败";
    /**
     * This is also the starting value of getErrorMessage's result, so ERR_CODE_UNKNOWN, which has
     * no case of its own, and every unlisted code both resolve to this text.
     */
    public static final String ERR_MSG_UNKNOWN = "未知错误";
    public static final String ERR_MSG_INCREMENTAL_FAILED = "增量处理失败";
    public static final String ERR_MSG_DOWNLOAD_LIMIT = "插件当天下载次数超过限制";
    public static final String ERR_MSG_DOWNLOAD_URL_EMPTY = "下载地址为空";
    public static final String ERR_MSG_DOWNLOAD_FAILED = "文件下载出错";
    public static final String ERR_MSG_NO_PERMISSION = "没有必要的权限";
    public static final String ERR_MSG_START_PAGE_EMPTY = "启动页面不能为空";
    public static final String ERR_MSG_START_ANIM_EMPTY = "启动动画为空";
    public static final String ERR_MSG_NO_PLUGIN_NO_PRESET = "没有下载的插件文件，并且没有预置";
    public static final String ERR_MSG_NETWORK_UNSTABLE = "网络不稳定";
    public static final String ERR_MSG_MOBILE_NO_FORCE_UPDATE = "移动网络，非强制更新，暂不更新";
    /**
     * 标识
     */
    public static final String KEY_ACTION = "KEY_ACTION";
    /**
     * Each key's value equals its own constant name.
     */
    public static final String KEY_UID = "KEY_UID";
    public static final String KEY_TOKEN = "KEY_TOKEN";
    public static final String KEY_PLATFORM = "KEY_PLATFORM";
    public static final String KEY_DATA = "KEY_DATA";
    /**
     * Action values likewise equal their constant names.
     */
    public static final String ACTION_EXIT = "ACTION_EXIT";
    public static final String ACTION_LOGOUT = "ACTION_LOGOUT";
    public static final String ACTION_LOGIN = "ACTION_LOGIN";


    /**
     * Returns a non-null message for any int: a listed code gets its own text, and anything else,
     * such as 200 or 999, gets ERR_MSG_UNKNOWN.
     */
    public static String getErrorMessage(int errCode) {
        String msg = ERR_MSG_UNKNOWN;
        // A new error code needs a case here as well as a message constant; without one it reads
        // as unknown.
        switch (errCode) {
            case ERR_CODE_PLUGIN_TYPE_MISSING:
                msg = ERR_MSG_PLUGIN_TYPE_MISSING;
                break;
            case ERR_CODE_DOWNLOADED_PLUGIN_MISSING:
                msg = ERR_MSG_DOWNLOADED_PLUGIN_MISSING;
                break;
            case ERR_CODE_DIFF_PLUGIN_MISSING:
                msg = ERR_MSG_DIFF_PLUGIN_MISSING;
                break;
            case ERR_CODE_UNZIP_FAILED:
                msg = ERR_MSG_UNZIP_FAILED;
                break;
            case ERR_CODE_UNZIP_DIFF_FAILED:
                msg = ERR_MSG_UNZIP_DIFF_FAILED;
                break;
            case ERR_CODE_META_PARSE:
                msg = ERR_MSG_META_PARSE;
                break;
            case ERR_CODE_COPY_SO_FAILED:
                msg = ERR_MSG_COPY_SO_FAILED;
                break;
            case ERR_CODE_PLUGIN_CHECK_FAILED:
                msg = ERR_MSG_PLUGIN_CHECK_FAILED;
                break;
            case ERR_CODE_COPY_FROM_ASSET_FAILED:
                msg = ERR_MSG_COPY_FROM_ASSET_FAILED;
                break;
            case ERR_CODE_PLUGIN_NOT_INSTALLED:
                msg = ERR_MSG_PLUGIN_NOT_INSTALLED;
                break;
            case ERR_CODE_NET_JSON_PARSE:
                msg = ERR_MSG_NET_JSON_PARSE;
                break;
            // Cases are not in numeric order, with 214 before 213, which has no effect on a
            // switch.
            case ERR_CODE_DOWNLOAD_LIMIT:
                msg = ERR_MSG_DOWNLOAD_LIMIT;
                break;
            case ERR_CODE_INCREMENTAL_FAILED:
                msg = ERR_MSG_INCREMENTAL_FAILED;
                break;
            case ERR_CODE_DOWNLOAD_URL_EMPTY:
                msg = ERR_MSG_DOWNLOAD_URL_EMPTY;
                break;
            case ERR_CODE_DOWNLOAD_FAILED:
                msg = ERR_MSG_DOWNLOAD_FAILED;
                break;
            case ERR_CODE_NO_PERMISSION:
                msg = ERR_MSG_NO_PERMISSION;
                break;
            case ERR_CODE_START_PAGE_EMPTY:
                msg = ERR_MSG_START_PAGE_EMPTY;
                break;
            case ERR_CODE_START_ANIM_EMPTY:
                msg = ERR_MSG_START_ANIM_EMPTY;
                break;
            case ERR_CODE_NO_PLUGIN_NO_PRESET:
                msg = ERR_MSG_NO_PLUGIN_NO_PRESET;
                break;
            case ERR_CODE_MOBILE_NO_FORCE_UPDATE:
                msg = ERR_MSG_MOBILE_NO_FORCE_UPDATE;
                break;
            case ERR_CODE_NETWORK_UNSTABLE:
                msg = ERR_MSG_NETWORK_UNSTABLE;
                break;
        }
        return msg;
    }

}
