/*
 * Scans QR codes with the camera to perform a web login. Each scanned text is Base64-decoded and
 * DES-decrypted with a key built from the current GMT date, then parsed as JSON. Its id field is
 * sent through the application's API client helper. The reply arrives as a local broadcast that
 * closes the screen on success or expiry and otherwise resumes scanning. Scanning begins only
 * after the user confirms the dialog shown in onResume and camera permission is held. onPause
 * undoes what onResume set up: it stops the camera, closes the dialog and unregisters the
 * receiver.
 */
package com.pelsalia.kaavefali.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.billing.Base64;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.tapjoy.Tapjoy;

import im.delight.android.languages.CustomLanguage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

public class QRScanner extends Activity implements
        ZXingScannerView.ResultHandler {

    private static final String TAG = LogUtils
            .makeLogTag("QRScanner");

    private ZXingScannerView mScannerView;

    private SweetAlertDialog mDialog;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The scanner view is created in code and used as the entire content view.
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);

        Context context = KaaveFaliApplication.getAppContextWrapper();
        String webViewTitle = context.getString(R.string.restart_title);
        this.setTitle(webViewTitle);
        mScannerView.setAutoFocus(true);

        // Limiting the formats to QR_CODE keeps other barcode types from reaching handleResult.
        final List<BarcodeFormat> formats = new LinkedList<BarcodeFormat>(){{
            add(BarcodeFormat.QR_CODE);
        }};
        mScannerView.setFormats(formats);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with the stored language makes this activity's getString calls
        // return localised text.
        super.attachBaseContext(CustomLanguage.init(
                new ContextWrapper(newBase), "activeLanguage"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is not started here; it starts only from the dialog's confirm button or after
        // permission is granted.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.

        IntentFilter intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.WEB_LOGIN_CODE_SENT");
        // Registered on every resume and unregistered in onPause, so replies are handled only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(onWebLoginCodeSent, intentFilter);

        // A new dialog is built on each resume; until it is confirmed the camera stays off and
        // nothing is scanned.
        mDialog = new SweetAlertDialog(this)
                .setTitleText(getString(R.string.qr_scanner_title))
                .setContentText(getString(R.string.qr_scanner_scan_instruction))
                .setConfirmText(getString(R.string.alertDialog_ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        if (ContextCompat.checkSelfPermission(QRScanner.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            // Request code 100 is matched in onRequestPermissionsResult, which
                            // starts the camera on grant or closes the activity on denial.
                            ActivityCompat.requestPermissions(QRScanner.this, new String[]{Manifest.permission.CAMERA}, 100);
                        } else {
                            mScannerView.startCamera(); // Start camera on resume
                        }
                    }
                });
        mDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera(); // Stop camera on pause
        // A dialog left showing while the activity pauses would keep its window attached, so it is
        // dismissed here and rebuilt on the next resume.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onWebLoginCodeSent);
    }

    private BroadcastReceiver onWebLoginCodeSent= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Both extras default to false, so a broadcast carrying neither one resumes
                // scanning.
                boolean success = intent.getBooleanExtra("success", false);

                boolean expired = intent.getBooleanExtra("expired", false);
                if (success) {
                    Toast.makeText(QRScanner.this, R.string.web_login_success, Toast.LENGTH_LONG).show();
                    finish();
                } else if (expired) {
                    Toast.makeText(QRScanner.this, R.string.web_login_expired, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // The scanner pauses its preview after delivering a result, so this restarts
                    // it to let the user scan again after a rejected code.
                    mScannerView.resumeCameraPreview(QRScanner.this);
                }
            } catch (Exception e) {
                // Exceptions are logged and swallowed so a malformed broadcast cannot crash the
                // screen.
                KaaveCrash.getInstance().log(e);
            }
        }
    };

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
       switch (requestCode) {
           // Only request code 100 is handled; other codes fall through with no action.
           case 100: {
               // If request is cancelled, the result arrays are empty.
               if (grantResults.length > 0
                       && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   // Permission was granted, start scanning.
                   mScannerView.startCamera();
               } else {
                   // Permission denied, scanning is not possible.
                   QRScanner.this.finish();
               }
           }
       }
   }

    @Override
    public void handleResult(Result rawResult) {
        // Stays null if any decryption step throws, which sends control to the preview resume at
        // the end.
        String decodedContent = null;
        String result = rawResult.getText();
        if (result != null) {
            try {
                // The key string is a two-character prefix plus six date digits, eight ASCII
                // bytes, which is exactly what DESKeySpec reads. Because the date is taken in GMT,
                // a code encrypted under one day's key fails to decrypt after GMT midnight.
                String encryptKeyFormat = "fb";
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String currentDate = sdf.format(new Date());
                encryptKeyFormat += currentDate;
                byte[] encryptKeyBytes = encryptKeyFormat.getBytes("UTF8");
                DESKeySpec keySpec = new DESKeySpec(encryptKeyBytes);

                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey key = keyFactory.generateSecret(keySpec);
                byte[] encryptedWithoutB64 = Base64.decode(result);
                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.DECRYPT_MODE, key);
                // A wrong key or bad padding makes doFinal throw; that is logged and the scan is
                // treated as invalid.
                decodedContent = new String(cipher.doFinal(encryptedWithoutB64));
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
            if (decodedContent != null && !decodedContent.isEmpty()) {
                try {
                    JSONObject jsonContent = new JSONObject(decodedContent);
                    // JSON without an id field, or text that is not JSON, falls through to
                    // resuming the preview.
                    if (jsonContent.has("id")) {
                        String uniqueIdToken = jsonContent.getString("id");
                        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        app.getAPIClientServiceHelper().sendWebLoginCode(uniqueIdToken, app);
                        // Returns without resuming the preview; the broadcast receiver then either
                        // finishes the activity or resumes scanning.
                        return;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
            }
        }

        // Contents were not a valid login code, keep scanning
        mScannerView.resumeCameraPreview(this);
    }

    /**
     * Tapjoy's activity start and stop calls are paired with onStart and onStop.
     */
    public void onStart() {
        super.onStart();
        Tapjoy.onActivityStart(this);
    }

    public void onStop() {
        super.onStop();
        Tapjoy.onActivityStop(this);
    }
}
