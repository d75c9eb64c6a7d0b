/*
 * Parses one responding buyer from JSON and derives display strings for distance and travel time.
 * Both come from the buyer's coordinates and the current point supplied by
 * CommonService.getCurrPoint(). fromJson reads the same keys as NearbyBuyer but stores latitude
 * and longitude in buyer-prefixed fields.
 */
package bean;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.io.Serializable;

import org.json.JSONObject;

import service.CommonService;

public class ResponseBuyerItem implements Serializable {
    private static final long serialVersionUID = 1L;
    // 买家ID
    public String buyerId;
    // 订单买家ID
    public String orderBuyerId;
    // 买家姓名
    public String name;
    // 手机号
    public String phoneNumber;
    // 头像
    public String header;
    public String title;
    // 关键词
    public String kind;
    // 身份证正面照
    public String idPhoto;
    // 地址
    public String address;
    // 积分
    public int score;
    // 成交量
    public int orderSuccess;
    // 纬度
    public double buyerLatitude;
    // 经度
    public double buyerLongitude;
    // 距离(公里)，不足1公里时保留一位小数
    public String kmDistance;
    // 分钟
    public String minuteTime;

    public static ResponseBuyerItem fromJson(JSONObject jsonObject){
        ResponseBuyerItem item = new ResponseBuyerItem();
        item.buyerId = jsonObject.optString("buyerId");
        item.orderBuyerId = jsonObject.optString("orderBuyerId");
        item.name = jsonObject.optString("name");
        item.phoneNumber = jsonObject.optString("phoneNumber");
        item.header = jsonObject.optString("header");
        item.title = jsonObject.optString("title");
        item.kind = jsonObject.optString("kind");
        item.idPhoto = jsonObject.optString("idPhoto");
        item.address = jsonObject.optString("address");
        item.score = jsonObject.optInt("score");
        item.orderSuccess = jsonObject.optInt("orderSuccess");
        item.buyerLatitude = jsonObject.optDouble("latitude");
        item.buyerLongitude = jsonObject.optDouble("longitude");
        // calculateLineDistance returns meters, and dividing by 1000 gives kilometers as a float.
        float distance = AMapUtils.calculateLineDistance(new LatLng(item.buyerLatitude, item.buyerLongitude), CommonService.getCurrPoint())/1000F;
        // Under 1 km one decimal is kept, so 0.43 becomes "0.4". From 1 km up the value is rounded
        // to a whole number, so 2.6 becomes "3" and exactly 1.0 becomes "1".
        if(distance < 1){
            item.kmDistance = String.format("%.1f", distance);
        }else{
            item.kmDistance = String.format("%.0f", distance);
        }
        // Assumes three minutes per kilometer, rounded: 2.6 km gives 7.8, shown as "8".
        item.minuteTime = String.format("%.0f", (distance*3));
        return item;
    }
}
