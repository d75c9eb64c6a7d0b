/*
 * Static helpers used across the app: a network check, short toasts, format checks for phone
 * numbers and verification codes, this package's version, and a hashed local file name for a URL.
 */
package utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtils {

    /** 网络是否可用 */
    public static boolean isNetAvaliable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network means no connection at all.
        return info != null && info.isConnected();
    }

    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** 11位手机号码，以1开头 */
    public static boolean validMobile(String number) {
        // matches requires the whole string to fit: a 1 followed by exactly ten digits. So
        // 13000000000 passes, while a 12-digit string or one with a +86 prefix fails. A null
        // argument throws.
        return number.matches("1\\d{10}");
    }

    /** 服务器发送的验证码：6位数字 */
    public static boolean validVerifyCode(String code) {
        // Exactly six digits: 012345 passes, 12345 and 1234567 fail.
        return code.matches("\\d{6}");
    }

    /** 当前版本号（versionCode） */
    public static int getCurrentVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returns 0 when the package isn't found; the version-name method returns an empty
            // string in the same case.
            return 0;
        }
    }

    /** 当前版本名（versionName） */
    public static String getCurrentVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** 以URL的MD5作为本地文件名，保留原文件的扩展名 */
    public static String getMD5fnameByUrl(String url) {
        // The extension comes from the path before any query string, but the hash covers the full
        // URL, query included. Example: .../photo.jpg?w=100 gives 32 hex characters plus .jpg. For
        // .../dir.v2/file the last dot comes before the last slash, so no extension is kept.
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String ext = "";
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/')) {
            ext = path.substring(dot);
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each of MD5's 16 digest bytes becomes two lowercase hex digits. Masking with
                // 0xff stops negative bytes from sign-extending, which gives a 32-character name.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString() + ext;
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are wrapped unchecked; Java platforms are required to
            // provide MD5 and UTF-8.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
