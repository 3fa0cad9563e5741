/*
 * Runs a bound Android service that takes requests from clients through a Messenger, unpacks each
 * request's Bundle according to its what code, and forwards the arguments to the
 * KaaveFaliAPIClientRemote held in apiClient. Each API call gets a Handler.Callback that copies
 * the result's arg1, arg2 and data into a new Message, stamps it with the original request code
 * and sends it to the request's replyTo. onBind must run before any request is handled, because it
 * creates apiClient from the binding intent's extras. Uploads of several images go through
 * addSubmissionImages, which sends one descriptor per round and continues from its own callback.
 */
package com.pelsalia.kaavefali;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.pelsalia.kaavefali.api.APIAddSubmissionImageResult;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.utils.LogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Exposes the binder of mMessenger to bound clients. All work is done on BoundServiceHandler and
 * in addSubmissionImages. Both reach the shared apiClient field.
 */
public class APIClientServiceRemote extends Service {

    private static final String TAG = LogUtils.makeLogTag("APIClientSrvRemote");

    /**
     * Assigned in onBind and read by every request case through mService.get().apiClient, and by
     * addSubmissionImages. It stays null until the first bind, so a request needs a completed bind
     * before it can reach the API client.
     */
    private KaaveFaliAPIClientRemote apiClient;

    /**
     * Static nested handler that holds the service only through a WeakReference, so the handler
     * reachable from mMessenger's binder does not keep the service strongly alive. If the
     * reference has been cleared, mService.get() returns null and the dereference throws. Inside
     * the try blocks that exception is logged and answered through returnFailure.
     */
    static class BoundServiceHandler extends Handler {
        private final WeakReference<APIClientServiceRemote> mService;

        public BoundServiceHandler(APIClientServiceRemote service) {
            mService = new WeakReference<APIClientServiceRemote>(service);
        }

        /**
         * Replies with the request's own code and arg1 = 0. addSubmissionImages treats arg1 > 0 as
         * success, so 0 is the failure marker clients see. The messenger must be non-null, because
         * only RemoteException is caught here.
         */
        private void returnFailure(Messenger messenger, int whichAction) {
            try {
                // No target handler is given because the reply travels through the client's
                // Messenger rather than a local Handler.
                Message reply = Message.obtain(null, whichAction);
                reply.arg1 = 0;
                messenger.send(reply);
            } catch (RemoteException e) {
                e.getMessage();
                KaaveCrash.getInstance().log(e);
            }
        }


        /**
         * Dispatches on msg.what. Every case except 999 reads its arguments from the Bundle,
         * captures replyTo and what into final locals, and starts an apiClient call whose callback
         * echoes the result back with the same code. Any exception thrown while reading arguments
         * or starting the call is logged, and the client gets a failure reply.
         */
        @Override
        public void handleMessage(final Message msg) {
            // Serves as the switch key. It is final, so case 1027's anonymous callback can also
            // use it as the reply code.
            final int natService = msg.what;
            switch (natService) {
                // Forwards the "address" string to storeMACAddress.
                case 1000:
                    try {
                        final String macAddress = msg.getData().getString("address");
                        // replyTo and what are copied into finals because the Looper recycles msg
                        // after handleMessage returns, while the callback may run later. Reading
                        // msg from inside the callback would then see cleared fields.
                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.storeMACAddress(macAddress, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                // A fresh Message carries the original request code, so a client
                                // sharing one reply Messenger can tell which request this answers.
                                // arg1, arg2 and the data Bundle are passed through unchanged from
                                // the API client's result.
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                // Returning true marks the result message as handled, so no
                                // further handler processes it.
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Forwards the "gcmId" string to storeGCMId and relays the result with code 1001.
                case 1001:
                    try {
                        final String gcmId = msg.getData().getString("gcmId");
                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.storeGCMId(gcmId, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Forwards the "adId" string to storeAdId. Here a RemoteException from sending the
                // reply is caught but not passed to KaaveCrash.
                case 1002:
                    try {
                        final String adId = msg.getData().getString("adId");
                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.storeAdId(adId, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Builds a submission from fourteen Bundle values and calls addSubmission. A parse
                // error, an unknown or missing enum name, or any other exception before the call
                // falls through to returnFailure.
                case 1003:
                    try {
                        final String person = msg.getData().getString("name");
                        Date birthDate;
                        // The formatter is a shared static field, so parsing runs under its
                        // monitor. Other code that locks the same object then cannot use it at the
                        // same time.
                        synchronized (KaaveFaliAPIClientRemote.API_DATE_FORMATTER) {
                            birthDate = KaaveFaliAPIClientRemote.API_DATE_FORMATTER.parse(msg.getData().getString("birthdate"));
                        }
                        // Enum.valueOf throws IllegalArgumentException for a name that is not a
                        // constant and NullPointerException for a missing key. Either one ends in
                        // a failure reply.
                        final User.Gender gender = User.Gender.valueOf(msg.getData().getString("gender"));
                        final User.Relationship relationship = User.Relationship.valueOf(msg.getData().getString("relationship"));
                        final User.Job job = User.Job.valueOf(msg.getData().getString("job"));
                        final String teller = msg.getData().getString("teller");
                        // The value stored under "tempId" is passed as the password argument.
                        final String password = msg.getData().getString("tempId");
                        final String coin = msg.getData().getString("freeReadingCoin");
                        // Bundle.getInt returns 0 when "tosRevision" is absent, so a missing key
                        // is sent as revision 0 rather than null.
                        final Integer revision = msg.getData().getInt("tosRevision");
                        final String lang = msg.getData().getString("language");
                        final String readingTopic = msg.getData().getString("readingMode");
                        final String entertainmentType = msg.getData().getString("entertainmentType");
                        final String virtualCupId = msg.getData().getString("virtualCupId");
                        final String sponsorshipId = msg.getData().getString("sponsorshipId");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.addSubmission(person, birthDate, gender, relationship, job, teller, password, coin, revision, lang, readingTopic, entertainmentType, virtualCupId, sponsorshipId, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Uploads a single image through apiClient.addSubmissionImage, using the
                // descriptor, type name and silent flag from the Bundle.
                case 1004:
                    try {
                        boolean silent = msg.getData().getBoolean("silent");
                        ParcelFileDescriptor parcel = msg.getData().getParcelable("fileDesc");
                        String imageType = msg.getData().getString("imageType");

                        // A default of -1 maps a missing key to a negative id, which the next step
                        // turns into null. For example, an absent "submissionId" gives -1, then
                        // null, and only tempId is left to name the submission.
                        Long submissionId = msg.getData().getLong("submissionId", -1);
                        String tempId = msg.getData().getString("tempId");
                        if (submissionId < 0) submissionId = null;

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.addSubmissionImage(submissionId, tempId, silent, parcel, imageType, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Uploads up to three images, plate, cup back and cup, one after another through
                // addSubmissionImages. The client may receive one reply per uploaded image rather
                // than a single reply.
                case 1005:
                    try {
                        boolean silent = msg.getData().getBoolean("silent");
                        // LinkedHashMap keeps insertion order, so images upload in the order
                        // plate, cup back, cup. Each key is the ImageType constant name that
                        // addSubmissionImage receives as the image type.
                        Map<String, ParcelFileDescriptor> mapFileDesc = new LinkedHashMap<String, ParcelFileDescriptor>();

                        // In silent mode no descriptors are read and the map stays empty.
                        // addSubmissionImages then calls addSubmissionImage once with a null key
                        // and a null descriptor.
                        if (!silent) {
                            if (msg.getData().containsKey("fileDescPlate"))
                                mapFileDesc.put(Submission.ImageType.PLT.name(), (ParcelFileDescriptor) msg.getData().getParcelable("fileDescPlate"));
                            if (msg.getData().containsKey("fileDescCupBack"))
                                mapFileDesc.put(Submission.ImageType.CUPB.name(), (ParcelFileDescriptor) msg.getData().getParcelable("fileDescCupBack"));
                            if (msg.getData().containsKey("fileDescCup"))
                                mapFileDesc.put(Submission.ImageType.CUP.name(), (ParcelFileDescriptor) msg.getData().getParcelable("fileDescCup"));
                        }

                        // The same -1 default and null mapping as in case 1004 apply to the
                        // submission id here.
                        Long submissionId = msg.getData().getLong("submissionId", -1);
                        String tempId = msg.getData().getString("tempId");
                        if (submissionId < 0) submissionId = null;

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        // One Message is shared across all upload rounds. arg2 starts at 0 and is
                        // incremented after each successful upload, so each reply reports how many
                        // images have gone through so far.
                        final Message replyMsg = new Message();
                        replyMsg.arg2 = 0;

                        // This calls the service's own addSubmissionImages, not apiClient. The
                        // callback can therefore fire several times, once for each successful
                        // image and once more for the terminating reply.
                        mService.get().addSubmissionImages(submissionId, tempId, silent, mapFileDesc, replyMsg, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Bundle.getLong returns 0 for a missing "submissionId" or "questionId", so absent
                // ids are sent as 0, not null.
                case 1007:
                    try {
                        final Long submissionId = msg.getData().getLong("submissionId");
                        final Long questionId = msg.getData().getLong("questionId");
                        final String payType = msg.getData().getString("payType");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.checkQuestionAnswer(submissionId, questionId, payType, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Like 1007, but it also passes "answerIndex", which defaults to 0 when absent, to
                // pickQuestionAnswer.
                case 1008:
                    try {
                        final Long submissionId = msg.getData().getLong("submissionId");
                        final Long questionId = msg.getData().getLong("questionId");
                        final Integer answerIdx = msg.getData().getInt("answerIndex");
                        final String payType = msg.getData().getString("payType");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.pickQuestionAnswer(submissionId, questionId, answerIdx, payType, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Forwards the "network" string to rewardUser.
                case 1009:
                    try {
                        final String network = msg.getData().getString("network");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.rewardUser(network, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Forwards the "statsData" string to syncAdDetails.
                case 1010:
                    try {
                        final String statsData = msg.getData().getString("statsData");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.syncAdDetails(statsData, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // The value under "requestId" is passed as the submission id. Missing booleans
                // read as false and missing longs as 0.
                case 1011:
                    try {
                        final Long submissionId = msg.getData().getLong("requestId");
                        final Boolean automatic = msg.getData().getBoolean("autoRequest");
                        final Boolean isActive = msg.getData().getBoolean("userActive");
                        final Long since = msg.getData().getLong("since");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.pingReadingChat(submissionId, automatic, isActive, since, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Sends a chat message. The callback parameter named message shadows the String
                // local of the same name, so inside the callback it refers to the result Message.
                case 1012:
                    try {
                        final Long submissionId = msg.getData().getLong("requestId");
                        final Boolean automatic = msg.getData().getBoolean("autoRequest");
                        final String message = msg.getData().getString("message");
                        final String attachmentTempId = msg.getData().getString("localId");
                        final Long since = msg.getData().getLong("since");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.sendReadingChatMessage(submissionId, automatic, message, attachmentTempId, since, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                // Puts the client's "localId" back into the reply so the client
                                // can match the answer to the message it sent. reply.getData()
                                // returns the Bundle just taken from the result, so that Bundle is
                                // modified in place.
                                reply.getData().putString("localId", attachmentTempId);
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Sends a chat rating. A missing "rating" key reads as 0.
                case 1014:
                    try {
                        final Long submissionId = msg.getData().getLong("requestId");
                        final Boolean automatic = msg.getData().getBoolean("autoRequest");
                        final Integer rating = msg.getData().getInt("rating");
                        final Long since = msg.getData().getLong("since");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.rateReadingChat(submissionId, automatic, rating, since, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Cancels the chat identified by "requestId". A missing key is sent as id 0.
                case 1015:
                    try {
                        final Long submissionId = msg.getData().getLong("requestId");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.cancelReadingChat(submissionId, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // "requested" is passed as the subscribed flag and reads as false when absent.
                case 1016:
                    try {
                        final String teller = msg.getData().getString("tellerName");
                        final String source = msg.getData().getString("entertainmentType");
                        final Boolean subscribed = msg.getData().getBoolean("requested");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.updateTellerNotification(teller, source, subscribed, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Converts the "setting" string to a VirtualCupSetting. An unknown name throws and
                // produces a failure reply. This callback does not log a RemoteException on send.
                case 1017:
                    try {
                        final KaaveFaliAPIClientRemote.VirtualCupSetting imageStyle = KaaveFaliAPIClientRemote.VirtualCupSetting.valueOf(msg.getData().getString("setting"));

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.getVirtualCup(imageStyle, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // The value under "localId" is passed as the locale argument. The same key mapping
                // is used in cases 1019 and 1020.
                case 1018:
                    try {
                        final Long submissionId = msg.getData().getLong("requestId");
                        final String category = msg.getData().getString("category");
                        final String locale = msg.getData().getString("localId");
                        final Long since = msg.getData().getLong("since");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.selectChatCategory(submissionId, category, locale, since, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Like 1018, but it sends "answerIndex" instead of a category.
                case 1019:
                    try {
                        final Long submissionId = msg.getData().getLong("requestId");
                        final Integer answerIndex = msg.getData().getInt("answerIndex");
                        final String locale = msg.getData().getString("localId");
                        final Long since = msg.getData().getLong("since");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.selectChatAnswer(submissionId, answerIndex, locale, since, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Like 1018, but it sends the "fingerprint" long, which defaults to 0 when absent.
                case 1020:
                    try {
                        final Long submissionId = msg.getData().getLong("requestId");
                        final Long cupFingerprint = msg.getData().getLong("fingerprint");
                        final String locale = msg.getData().getString("localId");
                        final Long since = msg.getData().getLong("since");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.sendChatCupFingerprint(submissionId, cupFingerprint, locale, since, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // The "type" string must name a RaffleType constant. The "options" value is passed
                // as the action argument.
                case 1021:
                    try {
                        final KaaveFaliApplication.RaffleType type = KaaveFaliApplication.RaffleType.valueOf(msg.getData().getString("type"));
                        final String action = msg.getData().getString("options");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.createRaffle(type, action, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Both "type" and "prize" are converted with valueOf, so either one being unknown
                // or absent produces a failure reply before finalizeRaffle runs.
                case 1022:
                    try {
                        final String number = msg.getData().getString("id");
                        final KaaveFaliApplication.RaffleType type = KaaveFaliApplication.RaffleType.valueOf(msg.getData().getString("type"));
                        final String answer = msg.getData().getString("nonce");
                        final KaaveFaliApplication.RafflePrize prize = KaaveFaliApplication.RafflePrize.valueOf(msg.getData().getString("prize"));

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.finalizeRaffle(number, type, answer, prize, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Reads "submissionTempId" and "entertainmentType" for getSponsorship. As in 1002
                // and 1017, a send failure in the callback is not logged.
                case 1023:
                    try {
                        final String tempId = msg.getData().getString("submissionTempId");
                        final String entertainmentType = msg.getData().getString("entertainmentType");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.getSponsorship(tempId, entertainmentType, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // "startFrom" is passed as the last-refreshed time. A missing key reads as 0.
                case 1024:
                    try {
                        final Long lastRefreshed = msg.getData().getLong("startFrom");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.getUserMessages(lastRefreshed, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Sends a contact message. "submissionId" reads as 0 when absent.
                case 1025:
                    try {
                        final String name = msg.getData().getString("name");
                        final String email = msg.getData().getString("email");
                        final String message = msg.getData().getString("message");
                        final Long submissionId = msg.getData().getLong("submissionId");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.addContactMessage(name, email, message, submissionId, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Passes the client's ParcelFileDescriptor for "imageFile" to addContactReply. The
                // descriptor may be null when the key is absent.
                case 1026:
                    try {
                        final String contactMessageId = msg.getData().getString("messageId");
                        final String message = msg.getData().getString("message");
                        final ParcelFileDescriptor userFileDescriptor = msg.getData().getParcelable("imageFile");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.addContactReply(contactMessageId, message, userFileDescriptor, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Takes no arguments. The reply code comes from natService, which equals msg.what,
                // so replies carry 1027 as in the other cases.
                case 1027:
                    try {
                        final Messenger remoteMessenger = msg.replyTo;

                        mService.get().apiClient.getHelpTopics(new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, natService);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Deletes the user message whose id is under "messageId".
                case 1028:
                    try {
                        final String messageCode = msg.getData().getString("messageId");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.delUserMessage(messageCode, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // The int under "imageId" is passed as offer, and reads as 0 when absent.
                case 1029:
                    try {
                        final Integer offer = msg.getData().getInt("imageId");

                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.rewardGulumserUser(offer, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Forwards the "fcmId" string to storeFCMId.
                case 1030:
                    try {
                        final String fcmId = msg.getData().getString("fcmId");
                        final Messenger remoteMessenger = msg.replyTo;
                        final int whichAction = msg.what;

                        mService.get().apiClient.storeFCMId(fcmId, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Message reply = Message.obtain(null, whichAction);
                                reply.arg1 = message.arg1;
                                reply.arg2 = message.arg2;
                                reply.setData(message.getData());
                                try {
                                    remoteMessenger.send(reply);
                                } catch (RemoteException e) {
                                    e.getMessage();
                                    KaaveCrash.getInstance().log(e);
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                        returnFailure(msg.replyTo, msg.what);
                    }
                    break;
                // Passes a new installation id and API URL list to the existing apiClient. This
                // case sends no reply, and it has no try block of its own.
                case 999:
                    String installationId = msg.getData().getString("installationId");
                    String[] apiDomains = msg.getData().getStringArray("apiUrls");
                    mService.get().apiClient.refresh(installationId, apiDomains);
                    break;
                // Unknown codes go to Handler's default handleMessage, which does nothing, so the
                // client gets no reply.
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * The handler is built when the service instance is created, which happens on the main thread,
     * so requests are handled on the main looper in arrival order.
     */
    final Messenger mMessenger = new Messenger(new BoundServiceHandler(this));

    /**
     * Returns true only when the service is declared in a process other than the application's
     * default one and the calling process is that declared process. Any lookup failure returns
     * false.
     */
    public static boolean isInAPIProcess(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
        } catch (Exception e) {
            return false;
        }
        // This is the application's default process name, which a service without its own process
        // attribute shares.
        String ownProcessName = packageInfo.applicationInfo.processName;
        ComponentName componentName = new ComponentName(context, APIClientServiceRemote.class);
        ServiceInfo serviceInfo;
        try {
            serviceInfo = packageManager.getServiceInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) { return false; }
        // A service declared in the default process means there is no separate process to be in,
        // so the answer is false.
        if (serviceInfo.processName.equals(ownProcessName)) {
            return false;
        }

        // Finds the current process's entry by pid. If the list is null or has no match, myProcess
        // stays null and the result is false.
        int myPid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        ActivityManager.RunningAppProcessInfo myProcess = null;
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();

        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
                if (process.pid == myPid) {
                    myProcess = process;
                    break;
                }
            }
        }

        // True when the current process is the one declared for this service.
        return (myProcess != null) && myProcess.processName.equals(serviceInfo.processName);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The binding intent must carry extras with "installationId" and "apiUrls". A missing extras
     * Bundle makes getExtras() return null and the call throw. The returned binder is what clients
     * wrap in their own Messenger.
     */
    @Override
    public IBinder onBind(Intent intent) {
        apiClient = KaaveFaliAPIClientRemote.getInstance(intent.getExtras().getString("installationId"), intent.getExtras().getStringArray("apiUrls"));
        return mMessenger.getBinder();
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, for later binds. apiClient is
     * then not recreated from a new intent, and code 999 is the way to change its settings.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes every descriptor still held in mapFileDesc and empties the map.
     */
    private static void closeFileDescs(Map<String, ParcelFileDescriptor> mapFileDesc) {
        // Null values are skipped. An IOException on one descriptor is logged and the loop goes on
        // to the rest.
        for (ParcelFileDescriptor fd : mapFileDesc.values()) {
            try {
                if (fd != null) fd.close();
            } catch (IOException e) {
                KaaveCrash.getInstance().log(e);
            }
        }
        // Clearing the map means a later call cannot see or close these descriptors again.
        mapFileDesc.clear();
    }


    /**
     * Uploads the first remaining entry of mapFileDesc and, on success, calls itself from the
     * callback for the next one. Example with PLT, CUPB and CUP when processInitiated stays false:
     * three uploads run, arg2 goes 1, 2, 3 with one reply each, then the map is empty and a final
     * reply is sent with arg1 = 0 and arg2 = 3. A failed upload or processInitiated = true ends
     * the chain and closes what is left.
     */
    private void addSubmissionImages(final Long submissionId, final String tempId, final boolean silent, final Map<String, ParcelFileDescriptor> mapFileDesc, final Message replyMsg, final Handler.Callback callback) {

        // instanceof on a parameter already typed Handler.Callback is false only for null, so this
        // check guards a null callback. An empty map outside silent mode ends the chain with arg1
        // = 0.
        if (!silent && mapFileDesc.isEmpty()) {
            if(callback instanceof Handler.Callback){
                replyMsg.arg1 = 0;
                callback.handleMessage(replyMsg);
            }
            return;
        }

        try {
            KaaveFaliApplication sApplication = (KaaveFaliApplication) this.getApplicationContext();
            String key = null;
            ParcelFileDescriptor fileDesc = null;
            Iterator<Map.Entry<String, ParcelFileDescriptor>> it = mapFileDesc.entrySet().iterator();
            // The entry is removed before uploading, so the next round sees only the images still
            // waiting. The removed descriptor goes to addSubmissionImage and is no longer
            // reachable by closeFileDescs.
            if (it.hasNext()) {
                Map.Entry<String, ParcelFileDescriptor> entry = it.next();
                key = entry.getKey();
                fileDesc = entry.getValue();
                it.remove();
            }

            // A key can be present with a null descriptor when getParcelable returned null in case
            // 1005. Outside silent mode that ends the chain with a failure reply.
            if (!silent && (null == key || null == fileDesc)) {
                if(callback instanceof Handler.Callback){
                    replyMsg.arg1 = 0;
                    callback.handleMessage(replyMsg);
                }
                return;
            }

            // In silent mode key and fileDesc can both be null here, because the map is empty.
            apiClient.addSubmissionImage(submissionId, tempId, silent, fileDesc, key, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // arg1 is copied into the shared replyMsg first, so every reply sent from this
                    // round reports this upload's status.
                    replyMsg.arg1 = msg.arg1;
                    if (msg.arg1 > 0) {
                        // Counts successful uploads across rounds. This works because replyMsg is
                        // the same object in every recursive call.
                        replyMsg.arg2++;
                        Bundle bundle = msg.getData();
                        // The Bundle must use this class's loader to unmarshal the
                        // APIAddSubmissionImageResult Parcelable. Otherwise getParcelable cannot
                        // resolve the class.
                        bundle.setClassLoader(APIClientServiceRemote.class.getClassLoader());
                        APIAddSubmissionImageResult addSubmissionImageResult = bundle.getParcelable("result");
                        // The data is replaced on every round, so each reply carries only the most
                        // recent upload's result Bundle.
                        replyMsg.setData(bundle);
                        if(callback instanceof Handler.Callback){
                            callback.handleMessage(replyMsg);
                        }
                        // Upload the next remaining image
                        if(!addSubmissionImageResult.getProcessInitiated()) {
                            // Recurses with the same map, replyMsg and callback. The next round
                            // starts from whatever entries have not yet been removed.
                            addSubmissionImages(submissionId, tempId, silent, mapFileDesc, replyMsg, callback);
                        } else {
                            // Once the server reports the process as started, the remaining images
                            // are not uploaded and their descriptors are closed here.
                            closeFileDescs(mapFileDesc);
                        }
                    }else{
                        // On failure, the remaining descriptors are closed and the raw result
                        // message is forwarded instead of replyMsg. The client therefore sees the
                        // API client's own arg2, not the upload count.
                        closeFileDescs(mapFileDesc);
                        if(callback instanceof Handler.Callback){
                            callback.handleMessage(msg);
                        }
                    }
                    return true;
                }
            });
        } catch (JSONException e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
            if(callback instanceof Handler.Callback){
                replyMsg.arg1 = 0;
                callback.handleMessage(replyMsg);
            }
        }
    }
}
