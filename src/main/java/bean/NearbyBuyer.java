/*
 * Models one buyer returned by the server and filled by the static fromJson factory from a JSON
 * object. The factory copies each field from the key with the same name. Absent keys leave strings
 * empty, integers zero and coordinates NaN rather than throwing.
 */
package bean;

import org.json.JSONObject;

public class NearbyBuyer {
    public String buyerId;
    public String orderBuyerId;
    public String name;
    public String phoneNumber;
    public String header;
    public String title;
    public String kind;
    public String idPhoto;
    public String address;
    public int score;
    public int orderSuccess;
    public double latitude;
    public double longitude;

    /**
     * Creates a new instance on every call. Values of an unexpected type are coerced or defaulted
     * by the org.json opt methods instead of failing.
     */
    public static NearbyBuyer fromJson(JSONObject jsonObject){
        NearbyBuyer item = new NearbyBuyer();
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
        item.latitude = jsonObject.optDouble("latitude");
        item.longitude = jsonObject.optDouble("longitude");
        return item;
    }
}
