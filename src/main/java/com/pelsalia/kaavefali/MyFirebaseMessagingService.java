/*
 * Handles Firebase Cloud Messaging callbacks: a new token goes to FirebaseHelper registration and
 * to Tapjoy, and each incoming data message is routed by the text of its "payload" entry. A
 * message with a "vlx" key stops after logging. Any other message is first handed to the Zennenix
 * SDK. Then a payload containing "kaave" is copied into an Intent, with a PushNotification
 * attached, and queued on FCMJobService, and a payload containing "tapjoy" is passed to Tapjoy.
 * The two checks are independent, so a payload containing both words takes both paths.
 */
package com.pelsalia.kaavefali;

import android.content.Intent;
import android.text.TextUtils;

import com.pelsalia.kaavefali.models.PushNotification;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tapjoy.Tapjoy;
import com.zennenix.sdk.ZennenixSDK;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = LogUtils.makeLogTag("FirebaseMessagingSrv");

    /**
     * Android creates services through a public no-argument constructor, so this one must stay.
     */
    public MyFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(String token) {
        // Registration uses the application context rather than the service, so it does not hold
        // on to the service instance.
        FirebaseHelper.getInstance().checkRegistration(getApplicationContext(), token);
        Tapjoy.setDeviceToken(token);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        logPushExtras(remoteMessage);
        final Map<String, String> data = remoteMessage.getData();
        String payload = data.get("payload");
        // This check sits after logging but before every SDK call, so "vlx" messages reach neither
        // Zennenix, the job service nor Tapjoy.
        if (data.containsKey("vlx")) {
            return;
        }

        // Zennenix pushes carry the "zennenixRemoteNotification" key; the SDK ignores any other data.
        ZennenixSDK.onRemoteMessageDataReceived(data);

        // This is a substring match: a payload such as "kaave_reading" qualifies. A missing or
        // empty payload skips both branches.
        if (!TextUtils.isEmpty(payload) && payload.contains("kaave")) {
            processRemoteMessageInJobService(data);
        }

        if (!TextUtils.isEmpty(payload) && payload.contains("tapjoy")) {
            Tapjoy.setReceiveRemoteNotification(getApplicationContext(), data);
        }
    }

    /**
     * Each string extra is added only when its value is non-empty, so the job service sees an
     * absent extra rather than an empty one for keys the push left out.
     */
    public final void processRemoteMessageInJobService(Map<String, String> data) {
        Intent firebaseMessagingIntent = new Intent(this, FCMJobService.class);
        if (!TextUtils.isEmpty(data.get("message"))) {
            firebaseMessagingIntent.putExtra("message", data.get("message"));
        }

        if (!TextUtils.isEmpty(data.get("submissionId"))) {
            firebaseMessagingIntent.putExtra("submissionId", data.get("submissionId"));
        }

        if (!TextUtils.isEmpty(data.get("tellerName"))) {
            firebaseMessagingIntent.putExtra("tellerName", data.get("tellerName"));
        }

        if (!TextUtils.isEmpty(data.get("visitUrl"))) {
            firebaseMessagingIntent.putExtra("visitUrl", data.get("visitUrl"));
        }

        if (!TextUtils.isEmpty(data.get("visitApp"))) {
            firebaseMessagingIntent.putExtra("visitApp", data.get("visitApp"));
        }

        if (!TextUtils.isEmpty(data.get("updateConfig"))) {
            firebaseMessagingIntent.putExtra("updateConfig", data.get("updateConfig"));
        }

        if (!TextUtils.isEmpty(data.get("updateMessages"))) {
            firebaseMessagingIntent.putExtra("updateMessages", data.get("updateMessages"));
        }

        if (!TextUtils.isEmpty(data.get("displayCreditOffers"))) {
            firebaseMessagingIntent.putExtra("displayCreditOffers", data.get("displayCreditOffers"));
        }

        if (!TextUtils.isEmpty(data.get("displaySubscriptionOffers"))) {
            firebaseMessagingIntent.putExtra("displaySubscriptionOffers", data.get("displaySubscriptionOffers"));
        }

        if (!TextUtils.isEmpty(data.get("payload"))) {
            firebaseMessagingIntent.putExtra("payload", data.get("payload"));
        }
        // FCMJobService reads the push as one PushNotification.
        PushNotification pushNotification = new PushNotification();
        pushNotification.setFCM(true);
        // The PushNotification fields take the raw values, so a missing key becomes null here.
        // "title" and "richUrl" travel only inside this object, never as separate extras.
        pushNotification.setMessage(data.get("message"));
        pushNotification.setTitle(data.get("title"));
        pushNotification.setSubmissionId(data.get("submissionId"));
        pushNotification.setTellerName(data.get("tellerName"));
        pushNotification.setVisitUrl(data.get("visitUrl"));
        pushNotification.setVisitApp(data.get("visitApp"));
        // Boolean.parseBoolean gives true only for "true" in any letter case. Both null and "1"
        // give false.
        pushNotification.setUpdateConfig(Boolean.parseBoolean(data.get("updateConfig")));
        pushNotification.setUpdateMessages(Boolean.parseBoolean(data.get("updateMessages")));
        pushNotification.setDisplayCreditOffers(Boolean.parseBoolean(data.get("displayCreditOffers")));
        pushNotification.setDisplaySubscriptionOffers(Boolean.parseBoolean(data.get("displaySubscriptionOffers")));
        pushNotification.setPayload(data.get("payload"));
        pushNotification.setRichUrl(data.get("richUrl"));
        pushNotification.setRich(!TextUtils.isEmpty(data.get("richUrl")));
        firebaseMessagingIntent.putExtra("KF_PUSH_NOTIFICATION", pushNotification);
        // Work is queued with the application context, so the job outlives this short-lived
        // message callback.
        FCMJobService.enqueueWork(getApplicationContext(), firebaseMessagingIntent);
    }

    /**
     * Runs for every received message, before the "vlx" check, so it also sees messages that are
     * otherwise dropped.
     */
    public final void logPushExtras(RemoteMessage remoteMessage) {
        remoteMessage.getMessageId();
        remoteMessage.getMessageType();
        String.valueOf(remoteMessage.getSentTime());
        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            for (String key : data.keySet()) {
                data.get(key).toString();
            }
        }
    }
}
