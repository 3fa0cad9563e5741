/*
 * Wraps calls to APIClientService so that callers need only a Context: each public method binds to
 * the service, calls one method on its apiServiceBinder with a Handler.Callback, and when that
 * callback fires, unbinds and in most cases turns the reply Message into a LocalBroadcastManager
 * broadcast. The reply follows one convention: arg1 greater than zero means success, arg2 carries
 * a second flag for a few calls, and further data travels in the Message's Bundle and is copied
 * into named Intent extras. Callers learn results only by registering a local receiver for the
 * matching action string, and some calls, such as logError, logDeeplink and rewardFreebies, send
 * nothing back. The class is a lazily created singleton with no per-call fields, so each call is
 * independent and holds its own binding only until its own reply arrives.
 */
package com.pelsalia.kaavefali;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsalia.kaavefali.api.APIGetTellerDetailsResult;
import com.pelsalia.kaavefali.api.APIVenueDetails;
import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.utils.LogUtils;

import java.util.List;
import java.util.Set;

public class APIClientServiceHelper {
    private static final String TAG = LogUtils.makeLogTag("APIClientSrvHelper");


    /**
     * Holds the one shared helper; it stays null until the first getInstance call creates it, and
     * nothing in this class resets it afterwards.
     */
    private static APIClientServiceHelper instance = null;
    /**
     * Creates the helper on the first call and returns that same object on every later call.
     * Sharing one instance costs nothing because each method builds its own Intent and
     * ServiceConnection per call and lets go of them when the reply arrives, so calls in flight at
     * the same time never share a binding.
     */
    public static APIClientServiceHelper getInstance()
    {
        if ( instance == null )
        {
            instance = new APIClientServiceHelper();
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain a helper.
     */
    private APIClientServiceHelper()
    {
    }

    /**
     * Asks the service for a new reading on an existing submission, forwarding the teller name,
     * reading mode and freeReadingCoin unchanged. The result arrives as
     * SUBMISSION_REQUEST_NEW_READING_COMPLETED; on success it carries the ids the service reports
     * under mainSubmissionId and submissionId and echoes the requested teller and mode so a
     * receiver can match the broadcast to this request.
     */
    public void requestNewReading(final Long submissionId, final String tellerName, final String readingMode, final String freeReadingCoin, final Context context)
    {
        // An explicit Intent naming APIClientService, so the bind reaches that class only. Every
        // method here sets the same action, so all binding Intents compare equal, and while the
        // service stays bound the system hands each new connection the binder from the service's
        // first onBind instead of calling onBind again.
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        // BIND_AUTO_CREATE makes the system create APIClientService if it is not running and keep
        // it alive while this binding lasts. If the bind cannot be made, onServiceConnected never
        // runs, so no callback is set up and no broadcast follows; listeners should not assume a
        // result always arrives.
        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Captured because inside the Handler.Callback below, this refers to the callback
                // and not to the connection, while unbindService must receive the very
                // ServiceConnection object that was passed to bindService.
                final ServiceConnection selfConn = this;
                // The cast succeeds only when the binder handed back is an apiServiceBinder, which
                // needs the service to live in the same process; a binder of any other class
                // throws ClassCastException here.
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                // The service invokes handleMessage on this callback with a Message whose arg1,
                // arg2 and Bundle hold the outcome. The caller of requestNewReading has already
                // returned by the time onServiceConnected runs, which is why the result travels by
                // broadcast rather than as a return value.
                binder.requestNewReading(submissionId, tellerName, readingMode, freeReadingCoin, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Success is any positive arg1; zero and negative values both count as
                        // failure. For example arg1 = 1 gives success true and arg1 = 0 gives
                        // false.
                        boolean success = (msg.arg1 > 0);
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.SUBMISSION_REQUEST_NEW_READING_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        // The extras below are added only on success, so a failed broadcast holds
                        // just success=false and receivers must not expect the ids, teller or
                        // mode.
                        if (success)
                        {
                            // Bundle.getLong returns 0 for a missing key, so a successful reply
                            // without these ids broadcasts 0 for both.
                            broadcastIntent.putExtra("mainSubmissionId", msg.getData().getLong("mainSubmissionId"));
                            broadcastIntent.putExtra("submissionId", msg.getData().getLong("submissionId"));
                            // Teller and mode come from this method's own arguments, not from the
                            // reply, so the receiver sees exactly what was requested.
                            broadcastIntent.putExtra("requestedTeller", tellerName);
                            broadcastIntent.putExtra("readingMode", readingMode);
                        }
                        // Releases this call's hold on the service; with BIND_AUTO_CREATE the
                        // service may then be destroyed if no other binding remains and it was not
                        // started. unbindService throws IllegalArgumentException when the
                        // connection is no longer registered, and the catch keeps that from
                        // stopping the broadcast.
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        // Sent after the unbind attempt, so by the time receivers run this call no
                        // longer holds the service. LocalBroadcastManager delivers only to
                        // receivers registered in this process.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            // Nothing is done on an unexpected disconnect, so if the service goes away before its
            // reply, the callback never runs and no broadcast is sent for this call.
            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Forwards an access token and inviterToken to the binder's loginFacebookUser and reports
     * through USER_LOGIN_COMPLETED, whose only extra is the success flag.
     */
    public void loginFacebookUser(final String accessToken, final String inviterToken, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());


        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                // Both tokens go to the binder unchanged; this helper does not check them for null
                // or empty values, leaving those cases to the service.
                binder.loginFacebookUser(accessToken, inviterToken, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        } catch (Exception ex) {
                            //already unbound
                        }
                        // loginGoogleUser, loginHuaweiUser and loginAppleUser broadcast this same
                        // action with the same single extra, so a receiver cannot tell from the
                        // broadcast which login produced it and must track that itself.
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.USER_LOGIN_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);

    }

    /**
     * Sends an access token through the binder's loginGoogleUser and ends with the shared
     * USER_LOGIN_COMPLETED broadcast; unlike loginFacebookUser it passes no inviter token.
     */
    public void loginGoogleUser(final String accessToken, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());


        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.loginGoogleUser(accessToken, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.USER_LOGIN_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);


                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Same flow as loginGoogleUser, but the value forwarded is an authCode and the binder method
     * is loginHuaweiUser; the outcome is again only a success flag on USER_LOGIN_COMPLETED.
     */
    public void loginHuaweiUser(final String authCode, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());


        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.loginHuaweiUser(authCode, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.USER_LOGIN_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);


                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends an authCode through the binder's loginAppleUser; the reply is reduced to success and
     * broadcast as USER_LOGIN_COMPLETED, the action shared with the other login methods.
     */
    public void loginAppleUser(final String authCode, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());


        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.loginAppleUser(authCode, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.USER_LOGIN_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);


                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends a refresh token through the binder's verifyAppleUser. It broadcasts its own action,
     * USER_VERIFICATION_COMPLETED, so receivers can tell a verification result from a login
     * result; only success is carried.
     */
    public void verifyAppleUser(final String refreshToken, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());


        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.verifyAppleUser(refreshToken, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.USER_VERIFICATION_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);


                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Logs the user out through the service. The provider argument is not sent to the service at
     * all; it is only attached to the USER_LOGOUT_COMPLETED broadcast.
     */
    public void logoutUser(final Context context, final String provider) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());


        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.logoutUser(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.USER_LOGOUT_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        // Echoed from the argument unchanged, null included, so receivers learn
                        // which provider the caller named when starting the logout.
                        broadcastIntent.putExtra("auth_provider", provider);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Forwards an action string to the binder's sendFaceFilterEvent and reports
     * FACE_FILTER_EVENT_SENT with the success flag only.
     */
    public void sendFaceFilterEvent(final String action, final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.sendFaceFilterEvent(action, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.FACE_FILTER_EVENT_SENT");
                        broadcastIntent.putExtra("success", success);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Redeems a promo code and broadcasts PROMO_CODE_CONSUMED with success and, when the service
     * supplies one, a userMessage.
     */
    public void consumePromoCode(final String promoCode, final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.consumePromoCode(promoCode, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.PROMO_CODE_CONSUMED");
                        broadcastIntent.putExtra("success", success);
                        // Message.getData creates an empty Bundle when none was set, so in
                        // practice containsKey decides. The message is copied whether or not the
                        // call succeeded, and its toString form is used, so a non-String value
                        // arrives as text.
                        if (msg.getData() != null && msg.getData().containsKey("userMessage"))
                            broadcastIntent.putExtra("userMessage", msg.getData().get("userMessage").toString());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sets the email address of a submission. The reply carries two flags, success in arg1 and
     * invalidEmail in arg2, and both go into SUBMISSION_EMAIL_UPDATED together with the address
     * that was sent.
     */
    public void updateSubmissionEmail(final Long submissionId, final String emailAddress, final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.updateSubmissionEmail(submissionId, emailAddress, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        // A positive arg2 flags the address as invalid; for example arg1 = 0 with
                        // arg2 = 1 broadcasts success false and invalidEmail true, letting a
                        // receiver separate a bad address from other failures.
                        boolean invalidEmail = msg.arg2 > 0;
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.SUBMISSION_EMAIL_UPDATED");
                        broadcastIntent.putExtra("success", success);
                        broadcastIntent.putExtra("invalidEmail", invalidEmail);
                        // Taken from the argument rather than the reply, so the receiver gets the
                        // address on failure too.
                        broadcastIntent.putExtra("emailAddress", emailAddress);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Registers a phone number and broadcasts PHONE_NUMBER_REGISTERED with success and any
     * userMessage; confirmPhoneNumber takes the same kind of number together with a pin.
     */
    public void registerPhoneNumber(final String phoneNumber, final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.registerPhoneNumber(phoneNumber, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.PHONE_NUMBER_REGISTERED");
                        broadcastIntent.putExtra("success", success);
                        // Same rule as in consumePromoCode: any userMessage in the reply Bundle is
                        // passed on as text, on success or failure.
                        if (msg.getData() != null && msg.getData().containsKey("userMessage"))
                            broadcastIntent.putExtra("userMessage", msg.getData().get("userMessage").toString());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends the phone number with a pin and broadcasts PHONE_NUMBER_CONFIRMED with success and any
     * userMessage from the reply.
     */
    public void confirmPhoneNumber(final String phoneNumber, final String pin, final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.confirmPhoneNumber(phoneNumber, pin, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.PHONE_NUMBER_CONFIRMED");
                        broadcastIntent.putExtra("success", success);
                        if (msg.getData() != null && msg.getData().containsKey("userMessage"))
                            broadcastIntent.putExtra("userMessage", msg.getData().get("userMessage").toString());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reports a survey completion by its code. No broadcast follows, so a caller cannot learn the
     * outcome through this helper; the callback only releases the binding.
     */
    public void addSurveyCompletion(final String surveyCode, final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.addSurveyCompletion(surveyCode, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int freeReadingsCount = msg.arg1;
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends a freebie using a request token and a recipient token, both forwarded unchanged, and
     * broadcasts FREEBIE_SENT with success only.
     */
    public void sendFreebie(final String requestToken, final String recipientToken, final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.sendFreebie(requestToken, recipientToken, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.FREEBIE_SENT");
                        broadcastIntent.putExtra("success", success);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Calls the binder's addFreebieRequestLink with no data besides the callback and, like
     * addSurveyCompletion, sends no broadcast.
     */
    public void addFreebieRequestLink(final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.addFreebieRequestLink(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int freeReadingsCount = msg.arg1;
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Passes inviterId to the binder's addAppInvitationTake as the boxed Long it receives. No
     * broadcast follows; the reply only ends the binding.
     */
    public void addAppInvitationTake(final Long inviterId, final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.addAppInvitationTake(inviterId, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int freeReadingsCount = msg.arg1;
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Forwards a channel and a teller to the binder's addReadingShare; nothing is reported back,
     * and the binding is released when the reply comes.
     */
    public void addReadingShare(final String channel, final String teller, final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.addReadingShare(channel, teller, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int freeReadingsCount = msg.arg1;
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stores an email address through the service and announces EMAIL_ADDRESS_STORED once the
     * reply arrives.
     */
    public void storeEmailAddress(final String email, final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.storeEmailAddress(email, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        // This broadcast has no extras and the reply's arg1 is not read, so
                        // receivers learn only that the call finished, not whether it succeeded.
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.EMAIL_ADDRESS_STORED");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends an error message and its location to the service. No broadcast follows, so calling
     * this never triggers any receiver.
     */
    public void logError(final String errorMessage, final String location, final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.logError(errorMessage, location, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends a deep link string to the binder's logDeeplink; the reply is used only to unbind.
     */
    public void logDeeplink(final String deepLink, final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.logDeeplink(deepLink, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends a web login code and broadcasts WEB_LOGIN_CODE_SENT with two flags decoded from the
     * reply.
     */
    public void sendWebLoginCode(final String code, final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.sendWebLoginCode(code, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        // A positive arg2 marks the code as expired, so receivers can tell that
                        // case from other failures; arg1 = 0 with arg2 = 1 gives success false and
                        // expired true.
                        boolean expired = (msg.arg2 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.WEB_LOGIN_CODE_SENT");
                        broadcastIntent.putExtra("success", success);
                        broadcastIntent.putExtra("expired", expired);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }


    /**
     * Calls the binder's addAppSharing. Like addInstagramFollow and addAppRating, it passes only
     * the callback and sends no broadcast.
     */
    public void addAppSharing(final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.addAppSharing(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Calls the binder's addInstagramFollow; the outcome is not reported to any receiver.
     */
    public void addInstagramFollow(final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.addInstagramFollow(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Calls the binder's addAppRating; the reply serves only to release the binding.
     */
    public void addAppRating(final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.addAppRating(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Files a reading request for a submission, forwarding the message, requested tags, teller,
     * reading mode, loyalty card id, reading coin id and expedited flag unchanged. The answer
     * comes as READING_REQUEST_ADDED, which mixes flags from the reply with data taken from the
     * submission argument.
     */
    public void addReadingRequest(final Submission submission, final String message, final Set<KaaveFaliAPIClientRemote.ReadingTag> requestedTags,
                                  final AppTeller requestedTeller, final KaaveFaliApplication.ReadingMode readingMode, final String loyaltyCardId, final String readingCoinId, final Boolean expedited,
                                  final Context context) {

        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.addReadingRequest(submission, message, requestedTags, requestedTeller, readingMode, loyaltyCardId, readingCoinId, expedited, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        // A positive arg2 sets notFound; it is read independently of arg1, so the
                        // broadcast can carry any combination of the two flags.
                        boolean notfound = (msg.arg2 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }

                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.READING_REQUEST_ADDED");
                        broadcastIntent.putExtra("success", success);
                        broadcastIntent.putExtra("notFound", notfound);
                        // Bundle.getBoolean returns false for a missing key, so offHours and
                        // slotFilled are always present and default to false when the service
                        // sends nothing for them.
                        broadcastIntent.putExtra("offHours", msg.getData().getBoolean("offHours"));
                        broadcastIntent.putExtra("slotFilled", msg.getData().getBoolean("slotFilled"));

                        // Teller and mode are read back from the reply rather than taken from
                        // requestedTeller and readingMode, unlike requestNewReading; getString
                        // yields null for a missing key, and receivers then see that null.
                        broadcastIntent.putExtra("requestedTeller", msg.getData().getString("requestedTeller"));
                        broadcastIntent.putExtra("readingMode", msg.getData().getString("readingMode"));
                        // Id and entertainment type come from the submission passed in, so
                        // submission and its getEntertainmentType must be non-null when the reply
                        // arrives, or this line throws before the broadcast goes out.
                        broadcastIntent.putExtra("submissionId", submission.getId());
                        // The enum travels as its name string; receivers turn it back with
                        // EntertainmentType.valueOf, so renaming a constant changes what they
                        // receive.
                        broadcastIntent.putExtra("entertainmentType", submission.getEntertainmentType().name());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Buys the freebie pack identified by packId and broadcasts FREEBIE_PACK_PURCHASED with
     * success only.
     */
    public void purchaseFreebies(final Long packId, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.purchaseFreebies(packId, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.FREEBIE_PACK_PURCHASED");
                        broadcastIntent.putExtra("success", success);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends the userProfile to the binder's updateSettings and broadcasts SETTINGS_UPDATED with
     * success; the profile itself is not put into the broadcast.
     */
    public void updateSettings(final UserProfile userProfile, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.updateSettings(userProfile, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.SETTINGS_UPDATED");
                        broadcastIntent.putExtra("success", success);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Deletes a submission and broadcasts SUBMISSION_DELETE_COMPLETED with success and the id
     * reported by the service.
     */
    public void deleteSubmission(final Submission submission, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.deleteSubmission(submission, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        // The id comes from the reply with an explicit default of 0, so a reply
                        // without it broadcasts 0 rather than the id of the submission argument;
                        // receivers should treat 0 as unknown.
                        long submissionId = msg.getData().getLong("submissionId", 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.SUBMISSION_DELETE_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        broadcastIntent.putExtra("submissionId", submissionId);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Fetches the tellers for one entertainment type and broadcasts TELLERS_RETRIEVAL_COMPLETED
     * with success and the parcelable result.
     */
    public void getTellers(final EntertainmentType entertainmentType, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Unlike most methods here, the cast and the binder call are wrapped so that an
                // exception thrown while they run is logged instead of leaving onServiceConnected;
                // if that happens, this block neither unbinds nor broadcasts.
                try {
                    final ServiceConnection selfConn = this;
                    APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                    binder.getTellers(entertainmentType, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            boolean success = (msg.arg1 > 0);
                            try {
                                context.unbindService(selfConn);
                            } catch (Exception ex) {
                                //already unbound
                            }
                            // getParcelable returns null when the reply holds no result, and that
                            // null goes into the broadcast as is; the result is attached even when
                            // success is false.
                            APIGetTellerDetailsResult result = msg.getData().getParcelable("result");
                            Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.TELLERS_RETRIEVAL_COMPLETED");
                            broadcastIntent.putExtra("success", success);
                            broadcastIntent.putExtra("result", result);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                            return true;
                        }
                    });
                }
                catch (Exception ex) {
                    // The exception goes to KaaveCrash; listeners of TELLERS_RETRIEVAL_COMPLETED
                    // get no broadcast for this call.
                    KaaveCrash.getInstance().log(ex);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }


    /**
     * Fetches the packs and broadcasts PACKS_RETRIEVAL_COMPLETED with success only; no pack data
     * rides on the broadcast, so receivers get just the outcome.
     */
    public void getPacks(final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Same guard as in getTellers: an exception from the cast or the binder call goes
                // to KaaveCrash instead of out of the connection callback.
                try {
                    final ServiceConnection selfConn = this;
                    APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                    binder.getPacks(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            boolean success = (msg.arg1 > 0);
                            try {
                                context.unbindService(selfConn);
                            } catch (Exception ex) {
                                //already unbound
                            }
                            Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.PACKS_RETRIEVAL_COMPLETED");
                            broadcastIntent.putExtra("success", success);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                            return true;
                        }
                    });
                }
                catch (Exception ex) {
                    KaaveCrash.getInstance().log(ex);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Fetches the tos text and broadcasts TOS_RETRIEVAL_COMPLETED with success and, on success,
     * that text.
     */
    public void getTos(final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.getTos(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }

                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.TOS_RETRIEVAL_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        // tos is attached only on success; getString returns null when the reply
                        // lacks it, so even a successful broadcast may hold a null tos.
                        if (success)
                            broadcastIntent.putExtra("tos", msg.getData().getString("tos"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Boosts a submission and broadcasts SUBMISSION_BOOST_COMPLETED with success and the
     * submission id.
     */
    public void boostSubmission(final Long submissionId, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.boostSubmission(submissionId, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.SUBMISSION_BOOST_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        // Unlike deleteSubmission, the id here is the argument itself, so it is
                        // present on failure as well as success.
                        broadcastIntent.putExtra("submissionId", submissionId);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the binder's rewardFreebies to grant amount freebies; no broadcast follows, so the
     * caller cannot see the outcome through this helper.
     */
    public void rewardFreebies(final Integer amount, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.rewardFreebies(amount, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int freeReadingsCount = msg.arg1;
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Marks a reading as read and broadcasts READING_MARK_READ_COMPLETED with success and whether
     * the reading's state changed.
     */
    public void markReadingAsRead(final Reading reading, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.markReadingAsRead(reading, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        // A positive arg2 means the call changed the reading's state; success true
                        // with readingStateChanged false tells a receiver the call worked but
                        // nothing changed, for example arg1 = 1 and arg2 = 0.
                        boolean stateChanged = (msg.arg2 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.READING_MARK_READ_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        broadcastIntent.putExtra("readingStateChanged", stateChanged);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends a rating for a reading and broadcasts READING_RATING_COMPLETED with success, the
     * reading id and the rating, the last two taken from the arguments.
     */
    public void rateReading(final Reading reading, final Reading.Rating rating, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.rateReading(reading, rating, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.READING_RATING_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        broadcastIntent.putExtra("readingId", reading.getId());
                        // The rating travels as its ordinal, so receivers must map it back with
                        // Reading.Rating.values(); the constant at index 2 is sent as the int 2,
                        // and reordering the enum changes what each number means.
                        broadcastIntent.putExtra("rating", rating.ordinal());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Adds a comment to a reading request and broadcasts REQUEST_ADD_COMMENT_COMPLETED with
     * success only.
     */
    public void addCommentToRequest(final ReadingRequest readingRequest, final String comment, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.addCommentToRequest(readingRequest, comment, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.REQUEST_ADD_COMMENT_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Refreshes the listed submissions. This overload passes null as the binder's since value,
     * where the List overload passes its own since argument.
     */
    public void updateSubmissions(final Long[] submissionIds, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                // The binder's updateSubmissions takes the callback first and the since value and
                // ids after it, unlike the other binder calls here, which take the callback last.
                binder.updateSubmissions(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.SUBMISSIONS_UPDATE_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                }, null, submissionIds);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Refreshes the given submissions with a since value and broadcasts the same
     * SUBMISSIONS_UPDATE_COMPLETED as updateAllSubmissions and the array overload, so receivers
     * cannot tell which of the three finished.
     */
    public void updateSubmissions(final Long since, final List<Long> submissionIds, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                // The List becomes a Long array through toArray(new Long[0]), which lets toArray
                // allocate an array of the right size; an empty list gives an empty array.
                binder.updateSubmissions(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.SUBMISSIONS_UPDATE_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                }, since, submissionIds.toArray(new Long[0]));
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Refreshes every submission: the binder gets only the callback and a null since value, with
     * no ids given, and the result is the shared SUBMISSIONS_UPDATE_COMPLETED broadcast.
     */
    public void updateAllSubmissions(final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.updateSubmissions(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.SUBMISSIONS_UPDATE_COMPLETED");
                        broadcastIntent.putExtra("success", success);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                }, null);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Searches venues near the location for a check-in and broadcasts SEARCH_VENUES_FINISHED with
     * success and, on success, the venues.
     */
    public void searchVenues(final Long submissionId, final double latitude, final double longitude, final String query, final String foursquareToken, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                // Coordinates and query are forwarded unchanged along with foursquareToken; this
                // helper applies no range check to latitude or longitude.
                binder.searchVenues(submissionId, latitude, longitude, query, foursquareToken, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.SEARCH_VENUES_FINISHED");
                        broadcastIntent.putExtra("success", success);
                        // venues is attached only on success; a successful reply without the list
                        // gives a null extra, because getParcelableArrayList returns null for a
                        // missing key.
                        if (success)
                            broadcastIntent.putParcelableArrayListExtra("venues", msg.getData().<APIVenueDetails>getParcelableArrayList("venues"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Checks in at a venue with a submission and broadcasts CHECKIN_VENUE_FINISHED with success.
     */
    public void checkinWithSubmission(final Long submissionId, final String venueId, final double latitude, final double longitude, final String shout, final String foursquareToken, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                // All six values are forwarded unchanged; the broadcast that follows carries only
                // success, not the venue or the shout.
                binder.checkinWithSubmission(submissionId, venueId, latitude, longitude, shout, foursquareToken, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.CHECKIN_VENUE_FINISHED");
                        broadcastIntent.putExtra("success", success);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Creates a Fortumo transaction and broadcasts FRTM_TRANSACTION_CREATED with success and, on
     * success, its ref.
     */
    public void createFRTMTransaction(final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.createFRTMTransaction(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.FRTM_TRANSACTION_CREATED");
                        broadcastIntent.putExtra("success", success);
                        // ref is attached only on success; getString gives null when the reply
                        // lacks it, so a successful broadcast can still hold a null ref.
                        if (success)
                            broadcastIntent.putExtra("ref", msg.getData().getString("ref"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Checks a Fortumo transaction and broadcasts FRTM_TRANSACTION_CHECKED with success (paid) and
     * retry (still pending).
     */
    public void checkFRTMTransaction(final String ref, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                binder.checkFRTMTransaction(ref, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = (msg.arg1 > 0);
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        Intent broadcastIntent = new Intent("com.kaavefali.localcast.APIClientService.FRTM_TRANSACTION_CHECKED");
                        broadcastIntent.putExtra("success", success);
                        // retry defaults to false when the reply lacks it and is read on failure
                        // as well as success, so success false with retry true is a possible
                        // broadcast.
                        broadcastIntent.putExtra("retry", msg.getData().getBoolean("retry", false));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Records the Facebook request that sent cups to friends. No broadcast follows; the reply only
     * releases the binding.
     */
    public void addFreebieTransfer(final String requestUrl, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                // The request URL is forwarded unchanged; this helper does not parse or check it.
                binder.addFreebieTransfer(requestUrl, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Deletes the freebie requests received from these Facebook friends. No broadcast follows; the
     * reply only releases the binding.
     */
    public void deleteReceivedFreebieRequests(final List<Long> facebookIds, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                // The ids list is handed to the binder as the caller passed it; an empty or null
                // list is not checked for here.
                binder.deleteReceivedFreebieRequests(facebookIds, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Accepts the freebie transfers received from the first friends and turns down those from the
     * others. No broadcast follows; the reply only releases the binding.
     */
    public void processReceivedFreebieTransfers(final List<Long> acceptedFacebookIds, final List<Long> rejectedFacebookIds, final Context context) {
        Intent apiServiceIntent = new Intent(context, APIClientService.class);
        apiServiceIntent.setAction(APIClientService.KFAction.KF_API_CALL.name());

        context.bindService(apiServiceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                final ServiceConnection selfConn = this;
                APIClientService.apiServiceBinder binder = (APIClientService.apiServiceBinder) iBinder;
                // Both lists are forwarded unchanged; this helper does not check them for overlap
                // or emptiness, so an id present in both lists is passed on in both.
                binder.processReceivedFreebieTransfers(acceptedFacebookIds, rejectedFacebookIds, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            context.unbindService(selfConn);
                        }
                        catch (Exception ex) {
                            //already unbound
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }
}
