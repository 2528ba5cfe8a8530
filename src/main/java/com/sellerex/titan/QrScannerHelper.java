/*
 * Launches a ZXing QR capture screen once the camera permission is held, and passes the decoded
 * text to native code. startQrScan either opens the scanner or asks for the permission. The host
 * activity must forward its activity results to the static onActivityResult, which parses them and
 * calls nativeOnQrCodeScanned with any content.
 */
package com.sellerex.titan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;

public class QrScannerHelper {

    /**
     * The grant or denial comes back to the host activity's permission callback under this code,
     * not through onActivityResult.
     */
    private static final int CAMERA_PERMISSION_CODE = 1001;

    private final Activity activity;



    public QrScannerHelper(Activity activity) {
        this.activity = activity;

    }




    public void startQrScan() {
        if (checkCameraPermission()) {
            // 启动 ZXing 扫码
            IntentIntegrator integrator = new IntentIntegrator(activity);
            // Uses the library's stock capture screen and leaves rotation unlocked, so the scanner
            // follows the device orientation.
            integrator.setCaptureActivity(CaptureActivity.class);
            integrator.setOrientationLocked(false);
            integrator.setPrompt("对准二维码");
            integrator.initiateScan();
            Log.i("QRCode","Scan Start");
        } else {

            Log.i("QRCode","Scan Result requestCameraPermission");
            requestCameraPermission();
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                // 用户选择了 "不再询问"，引导去设置
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, "扫描二维码需要使用您的相机，请前往设置进行授权", Toast.LENGTH_LONG).show();
                });

                Log.i("QRCode","Scan Result PermissionRationale false");
            }
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("QRCode","Scan Finish");

        // parseActivityResult yields null for request codes the integrator did not issue, so
        // unrelated results return false. A cancelled scan gives null contents and also returns
        // false.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if(result != null) {
            if (result.getContents() != null) {
                String scanResult = result.getContents();
                Log.i("QRCode","Scan Result:" + scanResult);
                nativeOnQrCodeScanned(scanResult);
                return true;
            }
        }
        // 没有扫描内容时返回 false
        return false;
    }

    private boolean checkCameraPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CAMERA},
                CAMERA_PERMISSION_CODE);
    }

    /**
     * The native library defining this must be loaded before a scan completes, or the call throws
     * UnsatisfiedLinkError.
     */
    public static native void nativeOnQrCodeScanned(String content);
}
