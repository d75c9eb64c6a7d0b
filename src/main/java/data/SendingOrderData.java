/*
 * A plain mutable holder for an order's request fields: text details, audio and photo files,
 * address with map coordinates, phone and appointment time.
 */
package data;

import com.amap.api.maps.model.LatLng;

import java.io.File;

public class SendingOrderData {
    public String kind;
    public String title;
    public int type;
    public String remark;
    public File audio;
    public File[] photo;
    public String city;
    public String address;
    public LatLng geoPoint;
    public String phoneNumber;
    public long appointTime;
}
