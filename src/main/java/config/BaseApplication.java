/*
 * Keeps the process-wide application object in a static field. It caches the access token, refresh
 * token and phone number read from CommonPref at startup. Each setter writes the preference first
 * and then the cached field, so later launches reload the same value.
 */
package config;

import android.app.Application;
import android.content.Intent;

import preference.CommonPref;

import service.CommonService;

public class BaseApplication extends Application {

    /**
     * Null until onCreate runs, so getApplication returns null before then.
     */
    private static BaseApplication mInstance;

    private String accessToken;
    private String refreshToken;
    private String phoneNumber;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        initPrefs();
        // app启动时启动公共服务
        Intent serviceIntent = new Intent(this, CommonService.class);
        startService(serviceIntent);
    }

    private void initPrefs(){
        // Each loaded value defaults to an empty string when its key is missing.
        accessToken = CommonPref.getString(CommonConstants.ACCESS_TOKEN, "");
        refreshToken = CommonPref.getString(CommonConstants.REFRESH_TOKEN, "");
        phoneNumber = CommonPref.getString(CommonConstants.PHONE_NUMBER, "");
    }

    public static BaseApplication getApplication() {
        return mInstance;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Setters go through CommonPref while getters read only the cached field, so a new value
     * survives a restart.
     */
    public void setAccessToken(String accessToken) {
        CommonPref.setString(CommonConstants.ACCESS_TOKEN, accessToken);
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        CommonPref.setString(CommonConstants.REFRESH_TOKEN, refreshToken);
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken(){
        return refreshToken;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        CommonPref.setString(CommonConstants.PHONE_NUMBER, phoneNumber);
        this.phoneNumber = phoneNumber;
    }
}
