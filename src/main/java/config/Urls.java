/*
 * Builds each endpoint here by appending a path to one base address, so all of them move together
 * when that base changes. Paths under /open/ cover verification codes, login, token refresh,
 * version checks and uploads. Paths under /app/seller/ cover buyer and order operations.
 */
package config;

/**
 * Description: URLs
 */
public class Urls {
    /**
     * Every public constant here is a compile-time constant expression built from this value. Java
     * copies the resulting strings into the classes that use them, so those classes need
     * rebuilding after a change.
     */
    private static final String BASE_URL = "https://backend.example";
    // 获取验证码
    public static final String GET_VERIFY_CODE = BASE_URL + "/open/checkcode";
    // 回收员登陆
    public static final String LOGIN = BASE_URL + "/open/seller/login";
    // token失效，重新获取token
    public static final String REFRESH_TOKEN = BASE_URL + "/open/token/refresh";
    // 版本更新
    public static final String VERSION = BASE_URL + "/open/versionCheck/android/1";
    // 获取附近买家
    public static final String NEARBY_BUYERS = BASE_URL + "/app/seller/buyerList";
    // 选择买家下单
    public static final String SELECT_BUYER = BASE_URL + "/app/seller/confirmBuyer";
    // 文件上传
    public static final String FILE_UPLOAD = BASE_URL + "/open/uploadPic";
    // 创建订单
    public static final String CREATE_ORDER = BASE_URL + "/app/seller/saveOrder";
    // 获取买家列表
    public static final String BUYERS_LIST = BASE_URL + "/app/seller/orderBuyerList";
    // 回收员个人信息修改
    public static final String UPDATE_USER_INFO = BASE_URL + "/app/seller/updateUserInfo";
    // 获取我的订单信息
    public static final String MY_ORDER_LIST = BASE_URL + "/app/seller/orderList";
    // 获取订单详情
    public static final String MY_ORDER_DETAIL = BASE_URL + "/app/seller/orderDetail";
    // 完成订单
    public static final String COMPLETE_ORDER = BASE_URL + "/app/seller/appraise";
    // 取消订单
    public static final String CANCEL_ORDER = BASE_URL + "/app/seller/cancelOrder";
    // 删除订单
    public static final String DELETE_ORDER = BASE_URL + "/app/seller/deleteOrder";
    // 重新发单(复制订单)
    public static final String COPY_ORDER = BASE_URL + "/app/seller/copyOrder";
}
