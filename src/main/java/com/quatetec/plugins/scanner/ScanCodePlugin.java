/*
 * Exposes a camera code scanner to the web layer as a Capacitor plugin named ScanCode. openScan
 * checks camera permission and, if it is missing, asks through the Capacitor permission system. It
 * then launches a scan activity whose text is checked as a URL: an accepted URL is posted as a
 * global event, and anything else opens an exception screen. A denial counter kept in
 * SharedPreferences, together with Android's rationale flag, decides when a guide dialog answers
 * instead of a plain granted false result.
 */
package com.quatetec.plugins.scanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.quatetec.common.livedata.EventLiveData;
import com.quatetec.common.scanner.MyScanActivity;
import com.quatetec.common.scanner.ScanExceptionActivity;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import app.media.DialogUtils;

@CapacitorPlugin(
        name = "ScanCode",
        permissions = {
                @Permission(
                        alias = "camera",
                        strings = {Manifest.permission.CAMERA}
                )
        }
)
public class ScanCodePlugin extends Plugin {

    private static final String TAG = "ScanCodePlugin";
    // The preferences file and key keep the denial count across app restarts, so the dialog
    // threshold is not lost when the process ends.
    private static final String PREFS_NAME = "ScanCodePlugin";
    private static final String KEY_PERMISSION_DENIED_COUNT = "camera_permission_denied_count";
    
    // 请求码常量
    private static final int SCAN_REQUEST_CODE = 1001;

    @PluginMethod
    public void openScan(PluginCall call) {
        // With the permission missing, the scan is deferred: Capacitor calls scanWithPermission by
        // that exact name once the system prompt closes.
        if (!hasPermission(Manifest.permission.CAMERA)) {
            // 仅使用Capacitor权限系统
            requestPermissionForAlias("camera", call, "scanWithPermission");
        } else {
            performScan(call);
        }
    }

    @PermissionCallback
    private void scanWithPermission(PluginCall call) {
        // This method checks before counting, so the dialog appears only when earlier denials have
        // already brought the count to two and no rationale is shown. Otherwise this denial is
        // counted and JavaScript gets granted false without a scan.
        if (!hasPermission(Manifest.permission.CAMERA)) {
            // 检查是否需要显示权限引导弹窗
            if (shouldShowPermissionDialog()) {
                // 显示权限引导弹窗，不增加拒绝计数
                showPermissionGuideDialog(call);
                return;
            } else {
                // 增加权限拒绝计数
                incrementPermissionDeniedCount();
                JSObject result = new JSObject();
                result.put("granted", false);
                call.resolve(result);
                return;
            }
        }
        // 权限获取成功，重置拒绝计数
        resetPermissionDeniedCount();
        performScan(call);
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", hasPermission(Manifest.permission.CAMERA));
        call.resolve(result);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Queries the platform directly through ContextCompat for the single permission string
        // instead of going through the alias state.
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // An existing grant answers at once without showing any system prompt.
        if (hasPermission(Manifest.permission.CAMERA)) {
            JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
        } else {
            requestPermissionForAlias("camera", call, "permissionCallback");
        }
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        JSObject result = new JSObject();
        boolean granted = hasPermission(Manifest.permission.CAMERA);
        
        // Unlike scanWithPermission, this path counts the denial before checking. For example,
        // with a stored count of 1 and no rationale, the count becomes 2, 2 >= 2 holds, and the
        // guide dialog answers in place of granted false.
        if (!granted) {
            // 增加权限拒绝计数
            incrementPermissionDeniedCount();
            
            // 检查是否需要显示权限引导弹窗
            if (shouldShowPermissionDialog()) {
                showPermissionGuideDialog(call);
                return;
            }
        } else {
            // 权限获取成功，重置拒绝计数
            resetPermissionDeniedCount();
        }
        
        result.put("granted", granted);
        call.resolve(result);
    }

    private void performScan(PluginCall call) {
        // Capacitor finds the @ActivityCallback method by this string, so it must stay equal to
        // the handler's name.
        startActivityForResult(
                call,
                new Intent(getContext(), MyScanActivity.class),
                "handleScanResult"
        );
    }

    @ActivityCallback
    private void handleScanResult(PluginCall call, ActivityResult result) {
        JSObject scanResult = new JSObject();

        // Only RESULT_OK with intent data is inspected; a cancelled activity or missing data
        // resolves with empty text and cancelled set to true.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                try {
                    String contents = data.getStringExtra("text");
                    // A missing or empty text extra counts as a failed scan: the exception screen
                    // opens and the call resolves with an empty object.
                    if (contents == null || contents.isEmpty()) {
                        // If scan exception, open ScanExceptionActivity
                        Intent scanExceptionIntent = new Intent(getActivity(), ScanExceptionActivity.class);
                        getActivity().startActivity(scanExceptionIntent);
                        call.resolve(scanResult);
                        return;
                    } else {
                        // Validate URL
                        Uri uri = Uri.parse(contents);
                        // A URL rejected by isAllowedUrl is handled like a failed scan, and its
                        // content is not forwarded anywhere.
                        if (!isAllowedUrl(uri)) {
                            // URL not allowed, open ScanExceptionActivity
                            Intent scanExceptionIntent = new Intent(getActivity(), ScanExceptionActivity.class);
                            getActivity().startActivity(scanExceptionIntent);
                            call.resolve(scanResult);
                            return;
                        } else {
                            // Post the scanned URL as a global event
                            if (bridge !=  null) {
                                // The fields are filled in an anonymous subclass's initializer, so
                                // a JSONException thrown by put propagates to the catch block
                                // below.
                                String jsonMessage = new JSONObject(){{
                                    put("url", uri.toString());
                                    put("isAdjustLink", false);
                                    put("isPushNotifications", false);
                                }}.toString();

                                // The accepted URL reaches the app only through this global event,
                                // and the call itself later resolves with an empty object.
                                EventLiveData.INSTANCE.postGlobalEvent(true, jsonMessage);
                            }
                        }
                    }
                } catch (Exception e) {
                    // If there is an exception, open ScanExceptionActivity

                    Intent scanExceptionIntent = new Intent(getActivity(), ScanExceptionActivity.class);
                    // An exception during parsing or posting opens the exception screen, and then
                    // control falls through to resolve the empty result at the end.
                    getActivity().startActivity(scanExceptionIntent);
                }
            } else {
                // 为 null 的情况
                scanResult.put("text", "");
                scanResult.put("cancelled", true);
            }
        } else {
            scanResult.put("text", "");
            scanResult.put("cancelled", true);
        }

        call.resolve(scanResult);
    }

    /**
     * Check if URL is allowed
     */
    private boolean isAllowedUrl(Uri uri) {
        try {
            if (bridge == null) {
                return false;
            }

             // A URL passes if its host matches the app's allowed-navigation mask, equals the one
             // fixed host, or uses the one fixed scheme; a URL with that scheme passes whatever
             // its host is. A null bridge or any thrown exception gives false.
             return bridge.getAppAllowNavigationMask().matches(uri.getHost()) ||
                    "app.go.example".equals(uri.getHost()) ||
                    "exampleapp".equals(uri.getScheme());
        } catch (Exception e) {
            // Any failure means the URL is not allowed
            return false;
        }
    }
    
    /**
     * 获取SharedPreferences实例
     */
    private SharedPreferences getSharedPreferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * 获取权限拒绝次数
     */
    private int getPermissionDeniedCount() {
        return getSharedPreferences().getInt(KEY_PERMISSION_DENIED_COUNT, 0);
    }
    
    /**
     * 增加权限拒绝次数
     */
    private void incrementPermissionDeniedCount() {
        SharedPreferences prefs = getSharedPreferences();
        int count = prefs.getInt(KEY_PERMISSION_DENIED_COUNT, 0);
        // The increment reads and then writes; apply() updates the in-memory value at once, so the
        // next read in this process sees the new count.
        prefs.edit().putInt(KEY_PERMISSION_DENIED_COUNT, count + 1).apply();
    }
    
    /**
     * 重置权限拒绝次数
     */
    private void resetPermissionDeniedCount() {
        getSharedPreferences().edit().putInt(KEY_PERMISSION_DENIED_COUNT, 0).apply();
    }
    
    // This is how many stored denials are needed before the guide dialog may replace a plain
    // denied answer.
    private static final int MAX_DENIAL_COUNT = 2;

    /**
     * 检查是否需要显示权限引导弹窗
     * @return true表示需要显示弹窗，false表示不需要显示
     */
    private boolean shouldShowPermissionDialog() {
        // 检查拒绝次数 >= MAX_DENIAL_COUNT 且 shouldShowRequestPermissionRationale 为 false（通过Android系统设置拒绝）
        int deniedCount = getPermissionDeniedCount();
        // The rationale check also returns false before any request has been made, so the count
        // condition keeps a first denial from triggering the dialog.
        boolean isNeverAskAgain = !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA);
        
        return deniedCount >= MAX_DENIAL_COUNT && isNeverAskAgain;
    }
    
    /**
     * 显示权限引导弹窗
     * @param call PluginCall对象
     */
    private void showPermissionGuideDialog(PluginCall call) {
        // 使用DialogUtils在主线程中显示权限引导弹窗
        DialogUtils.showDialogOnMainThread(getActivity(), new DialogUtils.DialogCallback() {
            @Override
            public void onPositive() {
                // 用户点击"去设置"按钮，构建JSON数据返回给web端
                JSObject result = new JSObject();
                result.put("granted", false);
                result.put("action", "settings");
                call.resolve(result);
            }
            
            @Override
            public void onNegative() {
                // 用户点击"取消"按钮，构建JSON数据返回给web端
                JSObject result = new JSObject();
                result.put("granted", false);
                result.put("action", "cancel");
                call.resolve(result);
            }
        });
    }
}
