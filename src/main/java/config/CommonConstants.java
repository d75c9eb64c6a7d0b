/*
 * Collects shared string keys and directory names. The token and phone number keys name the
 * CommonPref entries that BaseApplication loads and saves. Several order keys match the JSON keys
 * read by OrderItem.
 */
package config;

public class CommonConstants {
    public static final String VALUE = "value";
    public static final String DATA = "data";

    public static final String ACCESS_TOKEN = "accessToken";
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String REFRESH_TOKEN_ERROR = "refreshTokenError";
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String VERIFY_CODE = "verifyCode";
    // 推送id
    public static final String PUSH_ID = "pushId";

    /**
     * These strings equal JSON keys parsed by OrderItem and the buyer beans, such as "orderId",
     * "cancelReason", "kind" and "address".
     */
    public static final String ORDER_ID = "orderId";
    public static final String CATEGORY = "category";
    public static final String TIME = "time";
    public static final String KIND = "kind";
    public static final String ADDRESS = "address";
    public static final String TITLE = "title";
    public static final String TYPE = "type";
    public static final String CANCEL_REASON = "cancelReason";


    // 崩溃日志目录
    public static final String DIR_CRASH_LOG = "CrashLog";
    // 自动更新检查时间key
    public static final String CHECK_VERSION_TIME = "check_version_time";

    // 提交订单时需要提交的录音文件保存路径
    public static final String DIR_COMMIT_ORDER_AUDIO = "commitOrderAudio";
    // 提交订单时需要提交的照片文件保存路径
    public static final String DIR_COMMIT_ORDER_PHOTO = "commitOrderPhoto";
    // 备份处于正在发送状态的订单信息
    public static final String SENDING_ORDER_BACKUP = "sending_order_backup";
    // 我的订单详情中的录音和照片文件保存路径
    public static final String DIR_ORDER_MEDIA_FILES = "orderMediaFiles";
}
