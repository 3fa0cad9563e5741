package net.torrerio.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import net.torrerio.scheduler.AlarmScheduler;
import net.torrerio.manager.TorrerioPreferences;
import net.torrerio.tasks.APITask;
import net.torrerio.utils.DeviceUtils;

public class DataUsageActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private boolean showDialog;

    TorrerioOptions options;

    boolean accepted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION};

        showDialog = getIntent().getBooleanExtra("showDialog", false);
        String.valueOf(showDialog);

        options = getIntent().getParcelableExtra("vlxOptions");

        if (showDialog) {
            String dialogTitle = options.getDialogTitle();
            String dialogMessage = options.getDialogMessage();
            String dialogPositive = options.getDialogPositive();
            String dialogNegative = options.getDialogNegative();
            final String dialogTypeFace = options.getDialogTypeFace();

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(dialogTitle);
            alertDialogBuilder.setMessage(dialogMessage);
            alertDialogBuilder.setCancelable(false);

            if (TextUtils.isEmpty(dialogPositive) || TextUtils.isEmpty(dialogNegative)) {
                try {
                    int identifier = Resources.getSystem().getIdentifier("accept", "string", "android");
                    dialogPositive = getResources().getString(identifier);

                    identifier = Resources.getSystem().getIdentifier("decline", "string", "android");
                    dialogNegative = getResources().getString(identifier);
                } catch (Exception e) {
                    dialogPositive = getResources().getString(android.R.string.ok);
                    dialogNegative = getResources().getString(android.R.string.cancel);
                }
            }

            alertDialogBuilder.setPositiveButton(dialogPositive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new APITask().notifyServerDataUsage(getApplicationContext(), true);

                    accepted = true;

                    requestPermissions(DataUsageActivity.this, permissions, 123);
                }
            });

            alertDialogBuilder.setNegativeButton(dialogNegative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new APITask().notifyServerDataUsage(getApplicationContext(), false);

                    if(options != null && options.getListener() != null)
                    {
                        options.getListener().onDataUsageResult(false);
                    }

                    TorrerioPreferences.getInstance().setDisabled(getApplicationContext(), true);
                    TorrerioPreferences.getInstance().setConsentAnswered(getApplicationContext(), true);

                    dialog.dismiss();

                    finish();
                }
            });

            final AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

            if (dialogTypeFace != null) {
                try {
                    TextView alertMessage = (TextView) alertDialog.findViewById(android.R.id.message);
                    TextView alertTitle = (TextView) alertDialog.findViewById(
                            getResources().getIdentifier("alertTitle", "id", "android"));

                    Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                    Typeface customFont = Typeface.createFromAsset(getAssets(), dialogTypeFace);

                    alertTitle.setTypeface(customFont);
                    alertMessage.setTypeface(customFont);
                    btnPositive.setTypeface(customFont);
                    btnNegative.setTypeface(customFont);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else {
            requestPermissions(this, permissions, 123);
        }
    }

    final void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            boolean permissionsCompleted = TorrerioPreferences.getInstance().isPermissionFlowCompleted(this);

            if (permissionsCompleted) finishFlow();
            else {
                ArrayList<String> requests = new ArrayList<>(permissions.length);

                for (String permission : permissions) {
                    boolean showRationale = TorrerioPreferences.getInstance().isPermissionHandled(this, permission);

                    int state = ActivityCompat.checkSelfPermission(activity, permission);

                    if (state == PackageManager.PERMISSION_GRANTED || showRationale) {
                        TorrerioPreferences.getInstance().setPermissionHandled(this, permission);
                        continue;
                    }

                    requests.add(permission);
                }

                String[] permissionsNeeded = requests.toArray(new String[requests.size()]);

                String.valueOf(Arrays.toString(permissionsNeeded));

                if (permissionsNeeded.length > 0) {
                    ActivityCompat.requestPermissions(activity, permissionsNeeded, requestCode);
                } else {
                    finishFlow();
                }
            }
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    private void startLicenseService()
    {
        if(options != null) {
            AlarmScheduler.getInstance().start(getApplicationContext(), options.getPriority(), options.getLicenseKey());
        }
    }

    private void finishFlow()
    {
        if(showDialog && accepted)
        {
            if(options != null && options.getListener() != null)
            {
                options.getListener().onDataUsageResult(true);
            }

            TorrerioPreferences.getInstance().setConsentAnswered(getApplicationContext(), true);
            TorrerioPreferences.getInstance().setDisabled(getApplicationContext(), false);

            startLicenseService();

            DeviceUtils.handleConsentAccepted(getApplicationContext());

            String sender_id = PreferenceManager.getDefaultSharedPreferences(this).getString("gcm_sender_id", null);
            if(!TextUtils.isEmpty(sender_id)) {


                Intent registraionService = new Intent(getApplicationContext(), GCMRegistrationIntentService.class);
                registraionService.putExtra("deviceId", DeviceUtils.getCachedDeviceId());
                startService(registraionService);

            }
        }
        else
        {
            startLicenseService();
        }

        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 123: {
                for (int i = 0 ; i < permissions.length ; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        TorrerioPreferences.getInstance().setPermissionHandled(this, permissions[i]);
                    }
                }

                String.valueOf(Arrays.toString(permissions));
                String.valueOf(Arrays.toString(grantResults));

                finishFlow();
                break;
            }
        }
    }
}
