/*
 * Represents one order, built from server JSON in two steps. partialDataFromJson creates an item
 * holding the fields a list needs, and detailDataParseJson later fills the detail fields into an
 * existing item. Both pick the time key by order type and copy string arrays into ArrayLists only
 * when the array is non-empty. The category and type constants are the integer codes the parsers
 * compare against. The class is Serializable, and every field has a serializable type: String,
 * File, ArrayList or a primitive.
 */
package bean;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int CATEGORY_ALL = 1;
    public static final int CATEGORY_FINISHED = 2;
    public static final int CATEGORY_UNFINISHED = 3;
    public static final int CATEGORY_CANCELED = 4;

    public static final int TYPE_REAL = 1;
    public static final int TYPE_APPOINT = 2;

    /**
     * Neither parser sets this field, so it stays null until it is assigned elsewhere.
     */
    public File audioFile;

    // 订单ID
    public String orderId;
    // 订单类型，1-全部订单，2-已完成，3-未完成，4-已取消
    public int category;
    // 1实时，2预约
    public int type;
    // 时间，预约订单取预约时间
    public long time;
    // 取货地址
    public String sellerAddress;

    public double sellerLatitude;
    public double sellerLongitude;

    public String city;
    // 是否有待评价
    public boolean appraised;
    public ArrayList<String> audios;
    public ArrayList<String> photos;
    // 预估总额
    public double price;
    // 订单标题
    public String title;
    // 订单内容关键字
    public String kind;
    public String remark;
    // 卖家联系方式
    public String sellerPhoneNumber;

    // 买家姓名
    public String buyerName;
    public String buyerTitle;
    // 买家地址
    public String buyerAddress;
    // 手机号
    public String buyerPhoneNumber;
    public String buyerHeader;
    // 订单取消原因
    public String cancelReason;
    // 评价状态
    public boolean appraiseState;
    // 正负积分
    public int appraiseScore;
    // 买家纬度
    public double buyerLatitude;
    // 买家经度
    public double buyerLongitude;

    /**
     * Overwrites this instance in place and leaves orderId and audioFile untouched, so the ID has
     * to come from elsewhere, such as partialDataFromJson. Absent keys reset fields to empty
     * strings, zero, false or NaN.
     */
    public void detailDataParseJson(JSONObject jsonObject){
        category = jsonObject.optInt("category");
        title = jsonObject.optString("title");
        sellerAddress = jsonObject.optString("sellerAddress");
        sellerLatitude = jsonObject.optDouble("sellerLatitude");
        sellerLongitude = jsonObject.optDouble("sellerLongitude");
        type = jsonObject.optInt("type");
        // Only type 1 reads "time". Any other value, including 0 when the type key is absent,
        // reads "appointTime". For example, type 2 with appointTime 5000 sets time to 5000.
        if(type == TYPE_REAL){
            time = jsonObject.optLong("time");
        }else{
            time = jsonObject.optLong("appointTime");
        }
        kind = jsonObject.optString("kind");
        sellerPhoneNumber = jsonObject.optString("sellerPhoneNumber");
        remark = jsonObject.optString("remark");
        JSONArray photosItem = jsonObject.optJSONArray("photos");
        // An absent, null or empty array leaves photos as it was: null on a fresh item, or the
        // list from an earlier call. A non-empty array replaces it.
        if(photosItem != null && photosItem.length() > 0){
            photos = new ArrayList<String>();
            for(int i = 0;i < photosItem.length();i++){
                photos.add(photosItem.optString(i));
            }
        }
        JSONArray audiosItem = jsonObject.optJSONArray("audios");
        if(audiosItem != null && audiosItem.length() > 0){
            audios = new ArrayList<String>();
            for(int i = 0;i < audiosItem.length();i++){
                audios.add(audiosItem.optString(i));
            }
        }
        buyerName = jsonObject.optString("buyerName");
        buyerTitle = jsonObject.optString("buyerTitle");
        buyerAddress = jsonObject.optString("buyerAddress");
        buyerPhoneNumber = jsonObject.optString("buyerPhoneNumber");
        buyerHeader = jsonObject.optString("buyerHeader");
        buyerLatitude = jsonObject.optDouble("buyerLatitude");
        buyerLongitude = jsonObject.optDouble("buyerLongitude");
        cancelReason = jsonObject.optString("cancelReason");
        city = jsonObject.optString("city");
        appraiseState = jsonObject.optBoolean("appraiseState");
        appraiseScore = jsonObject.optInt("appraiseScore");
        // optDouble yields NaN, not 0, when price is absent.
        price = jsonObject.optDouble("price");
    }

    /**
     * Creates a fresh item with only the list-level fields. Photos, title, buyer name and buyer
     * phone stay null until detailDataParseJson runs on the same item.
     */
    public static OrderItem partialDataFromJson(JSONObject jsonObject){
        OrderItem item = new OrderItem();
        item.orderId = jsonObject.optString("orderId");
        item.category = jsonObject.optInt("category");
        item.type = jsonObject.optInt("type");
        if(item.type == TYPE_REAL){
            item.time = jsonObject.optLong("time");
        }else{
            item.time = jsonObject.optLong("appointTime");
        }
        item.buyerAddress = jsonObject.optString("buyerAddress");
        item.sellerAddress = jsonObject.optString("sellerAddress");
        item.appraiseState = jsonObject.optBoolean("appraiseState");
        item.appraiseScore = jsonObject.optInt("appraiseScore");

        JSONArray audiosItem = jsonObject.optJSONArray("audios");
        if(audiosItem != null && audiosItem.length() > 0){
            item.audios = new ArrayList<String>();
            for(int i = 0;i < audiosItem.length();i++){
                item.audios.add(audiosItem.optString(i));
            }
        }
        item.price = jsonObject.optDouble("price");
        return item;
    }
}
