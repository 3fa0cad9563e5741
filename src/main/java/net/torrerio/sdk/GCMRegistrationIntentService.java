package net.torrerio.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.torrerio.common.AppIdentity;
import net.torrerio.data.BinaryExtractor;
import net.torrerio.manager.ConfigManager;
import net.torrerio.manager.TorrerioPreferences;
import net.torrerio.service.TorrerioService;
import net.torrerio.tasks.APITask;
import net.torrerio.utils.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegistrationIntentService extends IntentService {
    static final String TAG = AppIdentity.buildTag("GCMRegIntentSvc");

    private String deviceId;

    public GCMRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null && intent.getExtras() != null)
        {
            deviceId = intent.getExtras().getString("deviceId");

            TorrerioPreferences.getInstance().setDeviceId(this, deviceId);
        }

        if(BinaryExtractor.isLoaded())
        {
            if((BinaryExtractor.isReady(this)))
            {
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);

                try {
                    Set<String> success_transactions = defaults.getStringSet("success_transactions", null);
                    if (success_transactions != null) {
                        for (String id : success_transactions) {
                            notifyServerDelayedOfferResult(this, id, true);
                        }
                    }

                    Set<String> fail_transactions = defaults.getStringSet("fail_transactions", null);
                    if (fail_transactions != null) {
                        for (String id : fail_transactions) {
                            notifyServerDelayedOfferResult(this, id, false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String token;
                    synchronized (TAG) {
                        InstanceID instanceID = InstanceID.getInstance(this);
                        String senderId = defaults.getString("gcm_sender_id", null);

                        token = instanceID.getToken(senderId, "GCM", null);

                        if (token != null) {
                            sendRegistrationToServer(token);
                        }
                    }
                } catch (Exception e) {
                    // No-op
                }
            }
        }
    }

    private void notifyServerDelayedOfferResult(final Context context, final String transactionId, final boolean resultType)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.submit(new Runnable() {
            @Override
            public void run()
            {
                try {
                    String serverURL = TorrerioPreferences.getInstance().getBaseUrl(getApplicationContext());

                    int status = 0;

                    if (!resultType) {
                        status = 8;
                    }

                    long ts = System.currentTimeMillis();

                    JSONObject message = new JSONObject();
                    message.put("command", "save_offer_status");
                    message.put("batteryLevel", DeviceUtils.getBatteryLevel(context));
                    message.put("deviceID", DeviceUtils.getCachedDeviceId());
                    message.put("offerStatusType", OfferStatusType.PURCHASERESULT.getValue());
                    message.put("status", status);
                    message.put("sdkVersion", "2.7.3");
                    message.put("timestamp", ts);
                    message.put("timezone", TimeZone.getDefault().getOffset(ts));
                    message.put("vlxTransactionID", transactionId);


                    // Any answer the server gives (a body with an errorCode) settles the pending result.
                    new APITask(new APITask.ResponseListener() {
                        @Override
                        public void onErrorCode(int errorCode) {
                            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            String key = "fail_transactions";
                            if (resultType)
                            {
                                key = "success_transactions";
                            }

                            // A copy: the set getStringSet returns must not be changed in place.
                            Set<String> transaction_ids = new HashSet<>(defaultSharedPreferences.getStringSet(key, new HashSet<String>()));
                            boolean removed = transaction_ids.remove(transactionId);
                            if(removed)
                            {
                                defaultSharedPreferences.edit().putStringSet(key, transaction_ids).apply();
                            }
                        }

                        @Override
                        public void onFailure() {
                        }
                    }).execute(serverURL + "w/rtco/offer-status", message);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendRegistrationToServer(String token) {
        if(deviceId == null)
        {
            deviceId = TorrerioPreferences.getInstance().getDeviceId(this);
        }
        String licenseKey = TorrerioPreferences.getInstance().getString(this, "torrerio_license_key");

        try {
            String serviceURL = TorrerioPreferences.getInstance().getBaseUrl(getApplicationContext());

            JSONObject payload = new JSONObject();
            payload.put("appUID", getPackageName());
            payload.put("batteryLevel", DeviceUtils.getBatteryLevel(this));
            payload.put("command", "register_for_push_notify");
            payload.put("deviceID", deviceId);
            payload.put("deviceToken", token);
            if(ConfigManager.getInstance().sendDeviceIdentifiers)
            {
                payload.put("msisdn", DeviceUtils.getMsisdn(this));
                payload.put("imei", DeviceUtils.getImei(this));
                payload.put("imsi", DeviceUtils.getImsi(this));
            }
            payload.put("licenseKey", licenseKey);
            payload.put("sdkVersion", "2.7.3");

            if(TorrerioService.licenseKeys != null)
            {
                JSONArray priorityArray = new JSONArray();
                for(String key : TorrerioService.licenseKeys.keySet())
                {
                    priorityArray.put(TorrerioService.licenseKeys.get(key));
                }

                payload.put("licenseKeys", priorityArray);
            }

            boolean response = APITask.registerForPushNotification(this, serviceURL, payload.toString());

            if (response) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("gcm_token", token)
                        .apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
