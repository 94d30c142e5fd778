/*
 * Stateless static helpers used across the app: toasts, the MD5 signature that goes with CryptAES
 * output in request forms, SharedPreferences access, package and manifest lookups, network type,
 * date arithmetic, dialogs and launching other apps. Each call gets what it needs from the Context
 * passed in. The two hourChange overloads share TIME_FORMAT, so any start string must use that
 * pattern.
 */
package com.quavebex.dkb.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.quavebex.dkb.user.VipActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.OkHttpClient;

/**
 * 常用工具
 */
public class AndroidTools {

    /**
     * Pattern used to parse the start argument of hourChange, with a two-digit year.
     */
    private static final String TIME_FORMAT = "yy-MM-dd HH:mm";
    /**
     * Anchor for hourChange(int, String); callers formatting only HH:mm get 06:00 plus the given
     * hours.
     */
    private static final String DAY_START = "19-01-01 06:00"; //第一个打卡时间段从6点开始

    public static void showShortText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * md5签名,32位小写
     */
    public static String setMd5(String text) {
        // Digests the UTF-8 bytes and writes each byte as two lowercase hex digits, so a
        // successful result is always 32 characters long; any exception returns null.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // The mask turns a negative byte into the range 0 to 255, so -1 prints as ff and
                // not as a sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 校验证书和域名的OkHttpClient(系统信任的证书)
     */
    public static OkHttpClient getUnsafeOkHttpClient() {
        // Builds a fresh client with default settings on every call; it shares no connection pool
        // with the clients in HttpConnUtil or MyImageView.
        return new OkHttpClient();
    }

    public static String getSharedPreferences(Context context, String name, String key) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Returns an empty string when the key has never been written.
        return sp.getString(key, "");
    }

    public static void setSharedPreferences(Context context, String name, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit writes synchronously and blocks until the value is stored.
        editor.commit();
    }

    public static int getSharedPreferencesInt(Context context, String name, String key) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Returns 0 when the key has never been written.
        return sp.getInt(key, 0);
    }

    public static void setSharedPreferencesInt(Context context, String name, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 读取application的meta-data,没有时返回null
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; toString makes numeric or boolean
            // entries come back as text.
            if (info.metaData == null || info.metaData.get(key) == null) {
                return null;
            }
            return info.metaData.get(key).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 是否wifi环境
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network, meaning no connection, yields false.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 打开系统浏览器
     */
    public static void openSystemWeb(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // startActivity throws ActivityNotFoundException if no app can handle the URL.
        context.startActivity(intent);
    }

    /**
     * 今天加day天的日期
     */
    public static String dayChange(int day, String format) {
        Calendar calendar = Calendar.getInstance();
        // day may be negative; Calendar rolls months and years, so adding 1 on the last day of a
        // month gives the first day of the next month.
        calendar.add(Calendar.DAY_OF_MONTH, day);
        return new SimpleDateFormat(format).format(calendar.getTime());
    }

    /**
     * start(yy-MM-dd HH:mm)加hour小时的时间
     */
    public static String hourChange(String start, int hour, String format) {
        try {
            // A start string that does not match TIME_FORMAT fails to parse, and the method then
            // returns an empty string.
            Date date = new SimpleDateFormat(TIME_FORMAT).parse(start);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Adding hours rolls over days: 22:00 plus 3 gives 01:00 on the following day.
            calendar.add(Calendar.HOUR_OF_DAY, hour);
            return new SimpleDateFormat(format).format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 第hour个整点时间段(从06:00开始)
     */
    public static String hourChange(int hour, String format) {
        // For example, hour 2 with format HH:mm gives 08:00.
        return hourChange(DAY_START, hour, format);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 11dp at density 1.5 is 16.5,
        // plus 0.5 gives 17, where truncation would give 16.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 显示信息对话框
     */
    public static void setDialog2(Context context, String msg) {
        // A null positive listener means the button only closes the dialog.
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * 开通VIP
     */
    public static void setVip(Context context) {
        Intent intent = new Intent(context, VipActivity.class);
        context.startActivity(intent);
    }

    public static boolean isQQClientAvailable(Context context) {
        return checkPackage(context, "com.tencent.mobileqq");
    }

    /**
     * 是否安装了某个应用
     */
    public static boolean checkPackage(Context context, String packageName) {
        try {
            // Flags 0 is enough for the lookup; a missing package throws NameNotFoundException,
            // which becomes false.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isTaoBaoClientAvailable(Context context) {
        return checkPackage(context, "com.taobao.taobao");
    }

    public static boolean isTmailClientAvailable(Context context) {
        return checkPackage(context, "com.tmall.wireless");
    }

    /**
     * 用手机淘宝打开链接
     */
    public static void openTaoBaoApp(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replaceFirst("^https?://", "taobao://")));
        intent.setPackage("com.taobao.taobao");
        context.startActivity(intent);
    }

    /**
     * 用天猫打开链接
     */
    public static void openTianMaoApp(Context context, String url) {
        String link;
        try {
            // The whole URL is encoded because it is passed as the url query parameter of the
            // tmall link.
            link = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            link = url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tmall://page.tm/webview?url=" + link));
        intent.setPackage("com.tmall.wireless");
        context.startActivity(intent);
    }
}
