/*
 * Lets app code talk to a separately started and bound API service by exchanging Android Messenger
 * messages, and turns the service's replies into local state changes and local broadcasts. A
 * lazily created singleton holds the binding. Each public request method wraps its work in a
 * Runnable and hands it to performAction, which runs it at once when bound. Otherwise
 * performAction queues it and starts and binds the service, and onServiceConnected later drains
 * the queue in order. A request is a Message whose what code picks the operation and whose Bundle
 * carries the arguments; all requests except refreshParams set replyTo to this helper's own
 * Messenger. HelperHandler receives the replies under the same what codes, stores results through
 * the application, the submission wizard storage and the database helpers, and then usually
 * announces completion with a LocalBroadcastManager intent.
 */
package com.pelsalia.kaavefali;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsalia.kaavefali.KaaveFaliAPIClientRemote.VirtualCupSetting;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.ads.TapJoyHelper;
import com.pelsalia.kaavefali.api.APIAddContactMessageResult;
import com.pelsalia.kaavefali.api.APIAddSubmissionImageResult;
import com.pelsalia.kaavefali.api.APIAddSubmissionResult;
import com.pelsalia.kaavefali.api.APICancelChatResult;
import com.pelsalia.kaavefali.api.APIChatDetails;
import com.pelsalia.kaavefali.api.APIChatItemDetails;
import com.pelsalia.kaavefali.api.APICreateRaffleResult;
import com.pelsalia.kaavefali.api.APICreditPackDetails;
import com.pelsalia.kaavefali.api.APIFinalizeRaffleResult;
import com.pelsalia.kaavefali.api.APIGetHelpTopicsResult;
import com.pelsalia.kaavefali.api.APIGetSponsorshipResult;
import com.pelsalia.kaavefali.api.APIGetUserMessagesResult;
import com.pelsalia.kaavefali.api.APIGetVirtualCupResult;
import com.pelsalia.kaavefali.api.APIHelpCategoryDetails;
import com.pelsalia.kaavefali.api.APIHelpTopicDetails;
import com.pelsalia.kaavefali.api.APIPickQuestionAnswerResult;
import com.pelsalia.kaavefali.api.APIPingChatResult;
import com.pelsalia.kaavefali.api.APIQuestionDetails;
import com.pelsalia.kaavefali.api.APIRateChatResult;
import com.pelsalia.kaavefali.api.APISendChatMessageResult;
import com.pelsalia.kaavefali.api.APIStoreAdIdResult;
import com.pelsalia.kaavefali.api.APIStoreMACAddressResult;
import com.pelsalia.kaavefali.api.APISyncAdDetailsResult;
import com.pelsalia.kaavefali.api.APITargetedAdDetails;
import com.pelsalia.kaavefali.api.APIUserMessageDetails;
import com.pelsalia.kaavefali.api.APIUserMessageItemDetails;
import com.pelsalia.kaavefali.models.HelpCategory;
import com.pelsalia.kaavefali.models.Notification;
import com.pelsalia.kaavefali.models.Question;
import com.pelsalia.kaavefali.models.ReadingChat;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.models.UserMessage;
import com.pelsalia.kaavefali.tellers.EntertainmentType;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.pelsalia.kaavefali.KaaveFaliAPIClientRemote.API_DATE_FORMATTER;
import static com.pelsalia.kaavefali.KaaveFaliActivityLifecycleCallbacks.isAppForeground;
import static com.pelsalia.kaavefali.utils.LogUtils.LOGD;
import static com.pelsalia.kaavefali.utils.LogUtils.LOGE;
import static com.pelsalia.kaavefali.utils.LogUtils.makeLogTag;

public class APIClientServiceHelperRemote {
    private final static String TAG = makeLogTag("APISrvHelperRemote");
    /**
     * Created on the first getInstance call and never cleared, so the binding state and the
     * pending queue below last for the whole process.
     */
    private static APIClientServiceHelperRemote instance = null;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or a run of the
     * stopper. performAction reads it to choose between running a request at once and queueing it.
     */
    private boolean mServiceConnected = false;
    /**
     * Wraps the binder handed over by the service. Every request is sent through it and is dropped
     * without any error when it is null.
     */
    private Messenger mServiceMessenger;
    /**
     * Built with the no-argument Handler constructor while the singleton is being constructed, so
     * it posts to the Looper of the thread that first called getInstance. stopDelayed and
     * killStopDelayed must use this same handler, or removeCallbacks would not find the posted
     * stopper.
     */
    private final android.os.Handler mStopHandler = new android.os.Handler();
    /**
     * Forced shutdown: when bound, unbinds and then stops the service. An explicit unbindService
     * does not lead to onServiceDisconnected, so both fields are reset here by hand, and the next
     * performAction sees an unbound helper and binds again. The reset also runs when nothing was
     * bound, in which case it only clears fields that are already cleared.
     */
    private Runnable mStopper = new Runnable() {
        @Override
        public void run() {
            LOGD(TAG, "STOPPER CHECK! SERVICECONNECTED: " + String.valueOf(mServiceConnected));
            try {
                if (mServiceConnected) {
                    if (mServConn != null) {
                        LOGD(TAG, "STOPPING SERVICE WITH FORCE");
                        final Context ctx = KaaveFaliApplication.getAppContext();
                        // The application context is used here because checkService started and
                        // bound through that same context, and unbindService has to be called on
                        // the context that registered the connection.
                        ctx.unbindService(mServConn);
                        ctx.stopService(new Intent(ctx, APIClientServiceRemote.class));
                    }
                }
                mServiceMessenger = null;
                mServiceConnected = false;
            } catch (Exception ex) {
                LOGE(TAG, "Stopper check failed - " + ex.getMessage());
                KaaveCrash.getInstance().log(ex);
                mServiceMessenger = null;
            }
        }
    };

    /**
     * One connection object is reused for every bind, so bind and unbind always refer to the same
     * registration. The system delivers its callbacks on the main thread.
     */
    private ServiceConnection mServConn = new ServiceConnection() {
        // The system calls this when the service's process dies or the binding is lost, not after
        // an explicit unbind. Clearing both fields makes the next performAction queue its work and
        // bind again.
        public void onServiceDisconnected(ComponentName name) {
            LOGD(TAG, "Service disconnected");
            mServiceMessenger = null;
            mServiceConnected = false;
        }

        // Sets mServiceMessenger before anything else, because the queued runnables send through
        // it. The runnables then run in the order performAction added them, and the list is
        // emptied afterwards.
        public void onServiceConnected(ComponentName name, IBinder service) {
            LOGD(TAG, "Service connected");
            try {
                mServiceMessenger = new Messenger(service);
                mServiceConnected = true;

                // mServiceConnected is already true at this point, so a performAction call made
                // from inside a queued runnable runs directly and does not append to the list
                // being iterated.
                for (Runnable aRunnableList : runnableList) {
                    aRunnableList.run();
                }
                runnableList.clear();

            } catch (Exception ex) {
                LOGE(TAG, "onServiceConnected failed - " + ex.getMessage());
                KaaveCrash.getInstance().log(ex);
                mServiceMessenger = null;
            }
        }
    };

    /**
     * Reply address placed in replyTo. Its target is HelperHandler, so every reply the service
     * sends back to this address is dispatched by handleMessage.
     */
    private final Messenger mHelperMessenger;
    /**
     * Requests made while unbound, kept in arrival order until onServiceConnected runs and clears
     * them. Nothing else removes entries, so work queued while the app is in the background waits
     * for the next successful bind.
     */
    private ArrayList<Runnable> runnableList = new ArrayList<>();

    /**
     * Private, so the only instance comes from getInstance. Creating HelperHandler here ties reply
     * handling to the constructing thread's Looper; on a thread whose Looper has not been
     * prepared, the Handler constructor throws.
     */
    private APIClientServiceHelperRemote() {
        mHelperMessenger = new Messenger(new HelperHandler(this));
    }

    /**
     * Returns the one shared helper and creates it on the first call. All requests must go through
     * this instance so that they share one binding, one reply messenger and one queue.
     */
    public static APIClientServiceHelperRemote getInstance() {
        if (instance == null) {
            instance = new APIClientServiceHelperRemote();
        }
        return instance;
    }

    /**
     * Starts and binds the service only when the helper is unbound and the lifecycle callbacks
     * report the app in the foreground; in the other case it only writes a line to the crash log.
     * Because the service is started as well as bound, it keeps running after an unbind until it
     * is stopped. performAction calls this for each request it queues, so several requests queued
     * before the first connection can each trigger a start and a bind.
     */
    private void checkService() {
        if (!mServiceConnected && isAppForeground) {
            try {
                final Context ctx = KaaveFaliApplication.getAppContext();
                final Intent serviceIntent = new Intent(ctx, APIClientServiceRemote.class);
                // The extras are attached after startService has been called, so only the intent
                // passed to bindService carries installationId and apiUrls.
                ctx.startService(serviceIntent);
                final KaaveFaliApplication app = (KaaveFaliApplication) ctx;
                String[] apiUrls = app.getAPIEndpoints();
                // Uses the built-in KaaveFaliApplication.API_URLS when the application returns
                // null or an empty array, so the service gets that list in place of a null or
                // empty one. refreshParams applies the same fallback.
                if (apiUrls == null || apiUrls.length == 0) apiUrls = KaaveFaliApplication.API_URLS;
                serviceIntent.putExtra("installationId", app.getInstallationId());
                serviceIntent.putExtra("apiUrls", apiUrls);
                // BIND_AUTO_CREATE creates the service if it does not exist yet.
                // onServiceConnected arrives later and asynchronously on the main thread, so this
                // call returns before mServiceMessenger is set.
                ctx.bindService(serviceIntent, mServConn, Service.BIND_AUTO_CREATE);

            } catch (Exception ex) {
                LOGE(TAG, "Service init failed - " + ex.getMessage());
                KaaveCrash.getInstance().log(ex);
            }
        } else {
            try {
                KaaveCrash.getInstance().log("Service init is failed on the background");
            } catch (Exception ex) {
                LOGE(TAG, "Service init failed - " + ex.getMessage());
            }
        }
    }

    /**
     * Entry point for every request method. When bound, the runnable runs synchronously on the
     * caller's thread. When unbound, it is appended to runnableList, a start and bind is
     * attempted, and it runs later on the main thread from onServiceConnected. For example, three
     * calls made while unbound are queued as 1, 2, 3 and sent in that order once the connection
     * arrives. If the app is in the background, they wait until a later call made in the
     * foreground binds the service.
     */
    public void performAction(Runnable runnable) {
        LOGD(TAG, "performAction: serviceConnected: " + String.valueOf(mServiceConnected));
        if (mServiceConnected) {
            runnable.run();
        } else {
            runnableList.add(runnable);
            checkService();
        }
    }

    /**
     * Sends code 999 with the current installation id and endpoint list, so a service that is
     * already bound gets values that checkService only passes on its bind intent. No replyTo is
     * set, so the service has no address to answer to.
     */
    public void refreshParams() {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    // Message.obtain takes a recycled Message from the global pool. No target
                    // Handler is given, because the Messenger the message is sent through decides
                    // where it goes.
                    Message msg = Message.obtain(null, 999, 0, 0);

                    final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                    String[] apiUrls = app.getAPIEndpoints();
                    if (apiUrls == null || apiUrls.length == 0) apiUrls = KaaveFaliApplication.API_URLS;

                    Bundle params = new Bundle();
                    params.putString("installationId", app.getInstallationId());
                    params.putStringArray("apiUrls", apiUrls);

                    msg.setData(params);
                    // A null messenger here means the service disconnected, or the stopper ran,
                    // after this runnable was queued. The message is then dropped without any
                    // error or reply; every request method below behaves the same way.
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Removes every pending post of mStopper, so calling this within five seconds of stopDelayed
     * keeps the service bound. Removal matches by Runnable identity, which works because mStopper
     * is a single field instance.
     */
    public void killStopDelayed() {
        mStopHandler.removeCallbacks(mStopper);
    }

    /**
     * Schedules mStopper to run 5000 ms later on mStopHandler's thread. Each call adds a new post
     * without removing earlier ones, so two calls queue two runs; killStopDelayed removes all of
     * them.
     */
    public void stopDelayed() {
        mStopHandler.postDelayed(mStopper, 5000);
    }

    /**
     * Closes a descriptor that this process still owns. It accepts null for descriptors that were
     * never opened, and a close failure is only logged, because the calling finally block has
     * nothing more to do with it.
     */
    private static void closeDescriptor(ParcelFileDescriptor pfd) {
        if (pfd == null) return;
        try {
            pfd.close();
        } catch (IOException ex) {
            LOGE(TAG, "Descriptor close failed - " + ex.getMessage());
        }
    }

    /**
     * Code 1000. The matching reply case stores the returned address in the application. When the
     * result flags a user switch and carries user details, it also replaces the profile from those
     * details. No broadcast follows, so callers see completion only through that stored state.
     */
    public void storeMACAddress(final String address) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1000, 0, 0);
                    // replyTo lets the service answer to HelperHandler. All request methods below
                    // except refreshParams set it the same way.
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putString("address", address);
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Sends a GCM registration id; the service handles it as case 1001.
     */
    public void storeGCMId(final String gcmId) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1001, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putString("gcmId", gcmId);
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1029. putInt unboxes imageId, so a null id throws a NullPointerException instead of
     * being sent. The reply broadcasts GULUMSER_USER_REWARDED with the reward and a result code,
     * and updates credits and freebies.
     */
    public void rewardGulumserUser(final Integer imageId) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1029, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putInt("imageId", imageId);
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }


    /**
     * Code 1002. The reply case saves the returned ad id through setGAID and sends no broadcast.
     */
    public void storeAdId(final String adId) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1002, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putString("adId", adId);
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1023. entertainmentType is sent as its enum name, so a null type throws in name() and
     * nothing is sent. The reply is broadcast as SPONSORSHIP_RETRIEVED and, on success, carries
     * the parcelled details.
     */
    public void getSponsorship(final String submissionTempId, final EntertainmentType entertainmentType) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1023, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putString("submissionTempId", submissionTempId);
                    params.putString("entertainmentType", entertainmentType.name());
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1028. The reply case reads messageId back from the reply bundle, not from this call,
     * deletes the local UserMessage with that id if it exists, and broadcasts
     * USER_MESSAGE_DELETED.
     */
    public void delUserMessage(final String messageId) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1028, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putString("messageId", messageId);
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }


    /**
     * Code 1025. name, email and message are sent as given, null included. submissionId is
     * optional: when it is null the key is left out of the bundle rather than sent. On success the
     * reply stores the message and its items locally and broadcasts CONTACT_MESSAGE_ADDED with the
     * local message id.
     */
    public void addContactMessage(final String name, final String email, final String message, final Long submissionId) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1025, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putString("name", name);
                    params.putString("email", email);
                    params.putString("message", message);
                    if (submissionId != null) params.putLong("submissionId", submissionId);
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1026, a reply to an existing message identified by messageId. Text and image are each
     * optional. The text is added only when non-null, and the image only when the file exists, in
     * which case it goes as a read-only ParcelFileDescriptor rather than as bytes. Any failure,
     * including a file that cannot be opened, is caught and logged, and the finally block closes
     * the descriptor.
     */
    public void addContactReply(final String messageId, final String message, final File imageFile) {
        performAction(new Runnable() {
            @Override
            public void run() {
                ParcelFileDescriptor imageDesc = null;
                // Tracks who owns the descriptor. It stays false until send returns; while it is
                // false the finally block closes the descriptor, and after that the descriptor is
                // left open for the service to read.
                boolean sent = false;
                try {
                    Message msg = Message.obtain(null, 1026, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putString("messageId", messageId);
                    if (message != null) params.putString("message", message);
                    if ((imageFile != null) && imageFile.exists()) {
                        imageDesc = ParcelFileDescriptor.open(imageFile, ParcelFileDescriptor.MODE_READ_ONLY);
                        params.putParcelable("imageFile", imageDesc);
                    }

                    msg.setData(params);
                    if (mServiceMessenger != null) {
                        mServiceMessenger.send(msg);
                        sent = true;
                    }
                } catch (Exception ex) {
                    LOGE(TAG, "addContactReply failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                } finally {
                    // Once sent, the service (same process, same object) reads it later.
                    if (!sent) closeDescriptor(imageDesc);
                }
            }
        });
    }

    /**
     * Code 1027 with an empty bundle. The reply stores each category with its topics and
     * broadcasts HELP_TOPICS_FETCHED. Unlike most requests here, the catch also takes unchecked
     * exceptions.
     */
    public void fetchHelpTopics() {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1027, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (Exception ex) {
                    LOGE(TAG, "fetchHelpTopics failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1021. The allowed prizes are sent as their codes joined in list order with no
     * separator; for example, codes "x" and "yz" give "xyz", and an empty list gives an empty
     * string. The reply broadcasts RAFFLE_CREATED with the raffle id, nonce and prize name.
     */
    public void createRaffle(final KaaveFaliApplication.RaffleType raffleType, final List<KaaveFaliApplication.RafflePrize> availableOptions) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1021, 0, 0);
                    msg.replyTo = mHelperMessenger;

                    StringBuilder availableOptionsWriter = new StringBuilder();
                    for (KaaveFaliApplication.RafflePrize option : availableOptions) {
                        availableOptionsWriter.append(option.getCode());
                    }

                    Bundle params = new Bundle();
                    params.putString("type", raffleType.name());
                    params.putString("options", availableOptionsWriter.toString());
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1022. raffleType and prize are sent as enum names, so neither may be null. The reply
     * broadcasts RAFFLE_FINALIZED and adds url and duration only when the result's details map
     * holds those keys.
     */
    public void finalizeRaffle(final String raffleId, final KaaveFaliApplication.RaffleType raffleType, final String nonce, final KaaveFaliApplication.RafflePrize prize) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1022, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putString("id", raffleId);
                    params.putString("type", raffleType.name());
                    params.putString("nonce", nonce);
                    params.putString("prize", prize.name());
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1011. All four boxed arguments are unboxed into the bundle, so none of them may be
     * null; a null throws a NullPointerException out of run(). The reply updates the local chat
     * and its items and broadcasts PING_CHAT_COMPLETED.
     */
    public void pingRequestChat(final Long requestId, final Boolean autoRequest, final Boolean userActive, final Long since) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1011, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putLong("requestId", requestId);
                    params.putBoolean("autoRequest", autoRequest);
                    params.putBoolean("userActive", userActive);
                    params.putLong("since", since);
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1018. requestId and since are unboxed and must be non-null, while category and localId
     * may be null. The reply updates only chats linked to an auto-request submission and
     * broadcasts SELECT_CHAT_CATEGORY_COMPLETED.
     */
    public void selectChatCategory(final Long requestId, final String localId, final String category, final Long since) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1018, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putLong("requestId", requestId);
                    params.putString("category", category);
                    params.putString("localId", localId);
                    params.putLong("since", since);
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1019. Same shape as selectChatCategory, with an answer index instead of a category.
     * answerIndex is unboxed too, so a null index throws before anything is sent.
     */
    public void selectChatAnswer(final Long requestId, final String localId, final Integer answerIndex, final Long since) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1019, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putLong("requestId", requestId);
                    params.putInt("answerIndex", answerIndex);
                    params.putString("localId", localId);
                    params.putLong("since", since);
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1020. The fingerprint is sent as a long, so it must be non-null, like requestId and
     * since. The reply updates only the auto-request chat and broadcasts
     * SEND_CHAT_FINGERPRINT_COMPLETED.
     */
    public void sendChatCupFingerprint(final Long requestId, final String localId, final Long fingerprint, final Long since) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1020, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putLong("requestId", requestId);
                    params.putLong("fingerprint", fingerprint);
                    params.putString("localId", localId);
                    params.putLong("since", since);
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * The reply is case 1012. It broadcasts localId, and requestId on success, so the caller can
     * match the local message to the server's copy or mark it failed.
     */
    public void sendReadingChatMessage(final Long requestId, final Boolean autoRequest, final String localId, final String message, final Long since) {
        // Code 1012. requestId, autoRequest and since are unboxed and must be non-null, while
        // message and localId may be null.
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1012, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putLong("requestId", requestId);
                    params.putBoolean("autoRequest", autoRequest);
                    params.putString("message", message);
                    params.putString("localId", localId);
                    params.putLong("since", since);
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1014. rating is unboxed like the id, flag and timestamp. The reply updates the local
     * chat and broadcasts RATE_CHAT_COMPLETED with requestId and the rating taken from the result.
     */
    public void rateReadingChat(final Long requestId, final Boolean autoRequest, final Integer rating, final Long since) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1014, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putLong("requestId", requestId);
                    params.putBoolean("autoRequest", autoRequest);
                    params.putInt("rating", rating);
                    params.putLong("since", since);
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1015. On success the reply sets the credit and freebie counts from the result and
     * deletes the local reading request and auto-request submission records that match. It then
     * broadcasts CANCEL_CHAT_COMPLETED.
     */
    public void cancelReadingChat(final Long requestId) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1015, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putLong("requestId", requestId);
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1016. requested is unboxed and entertainmentType is sent by name. The reply only
     * broadcasts TELLER_NOTIFICATION_UPDATED with the success flag and changes no local state.
     */
    public void updateTellerNotification(final String tellerName, final EntertainmentType entertainmentType, final Boolean requested) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1016, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putString("tellerName", tellerName);
                    params.putString("entertainmentType", entertainmentType.name());
                    params.putBoolean("requested", requested);
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1008. The two ids are unboxed, answerIndex is already a primitive, and paymentType is
     * sent by name. The reply stores the returned question on the local submission and broadcasts
     * PICK_QUESTION_COMPLETED, including a notEnoughFunds flag read from the reply bundle.
     */
    public void pickQuestionAnswer(final Long submissionId, final Long questionId, final int answerIndex, final Question.QuestionPaymentType paymentType) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1008, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putLong("submissionId", submissionId);
                    params.putLong("questionId", questionId);
                    params.putInt("answerIndex", answerIndex);
                    params.putString("payType", paymentType.name());
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1007. Takes the same ids and payment type as pickQuestionAnswer but no index. The reply
     * changes no local state and broadcasts CHECK_QUESTION_COMPLETED with the ids read back from
     * the reply bundle.
     */
    public void checkQuestionAnswer(final Long submissionId, final Long questionId, final Question.QuestionPaymentType paymentType) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1007, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putLong("submissionId", submissionId);
                    params.putLong("questionId", questionId);
                    params.putString("payType", paymentType.name());
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1017. On success the reply stores the cup id and three image URLs in
     * SubmissionWizardStorage, looking each URL up in the result's map by the ImageType names CUP,
     * CUPB and PLT.
     */
    public void getVirtualCup(final VirtualCupSetting setting) {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1017, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    params.putString("setting", setting.name());
                    msg.setData(params);
                    if (mServiceMessenger != null) mServiceMessenger.send(msg);
                } catch (RemoteException ex) {
                    LOGE(TAG, "Message send failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Code 1004. Uploads one image for a submission named by submissionId, tempId or both; each is
     * left out when null. A missing file makes open throw, the catch logs it, and nothing is sent.
     * The reply updates credits, freebies and wizard fields but sends no broadcast.
     */
    public void addSubmissionImage(final Long submissionId, final String tempId, final File imageFile, final String imageType) {
        performAction(new Runnable() {
            @Override
            public void run() {
                ParcelFileDescriptor fileDesc = null;
                boolean sent = false;
                try {
                    Message msg = Message.obtain(null, 1004, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    fileDesc = ParcelFileDescriptor.open(imageFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    params.putParcelable("fileDesc", fileDesc);
                    params.putString("imageType", imageType);
                    if (submissionId != null) params.putLong("submissionId", submissionId);
                    if (tempId != null) params.putString("tempId", tempId);

                    msg.setData(params);
                    if (mServiceMessenger != null) {
                        mServiceMessenger.send(msg);
                        sent = true;
                    }
                } catch (Exception ex) {
                    LOGE(TAG, "addSubmission failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                } finally {
                    // Once sent, the service (same process, same object) reads it later.
                    if (!sent) closeDescriptor(fileDesc);
                }
            }
        });
    }

    /**
     * Code 1005, built entirely from SubmissionWizardStorage. For COFFEE the CUP, CUPB and PLT
     * images are opened and sent with silent set to false; any other type sends no images and
     * silent set to true. The reply broadcasts SUBMISSION_ADD_IMAGE_COMPLETED. When the service
     * reports processInitiated, the reply first saves a local Submission built from the wizard.
     */
    public void addSubmissionImages() {
        performAction(new Runnable() {
            @Override
            public void run() {
                ParcelFileDescriptor fileDescCup = null;
                ParcelFileDescriptor fileDescCupBack = null;
                ParcelFileDescriptor fileDescPlate = null;
                boolean sent = false;
                try {
                    final SubmissionWizardStorage submission = SubmissionWizardStorage.getInstance();
                    final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

                    Message msg = Message.obtain(null, 1005, 0, 0);
                    msg.replyTo = mHelperMessenger;
                    Bundle params = new Bundle();
                    if (submission.getEntertainmentType() == EntertainmentType.COFFEE) {
                        params.putBoolean("silent", false);

                        // Opened one after another. If a later open throws, the descriptors
                        // already opened stay assigned and the finally block closes them, so a
                        // partial set is never sent.
                        fileDescCup = ParcelFileDescriptor.open(submission.getImageFile(app, Submission.ImageType.CUP), ParcelFileDescriptor.MODE_READ_ONLY);
                        params.putParcelable("fileDescCup", fileDescCup);
                        fileDescCupBack = ParcelFileDescriptor.open(submission.getImageFile(app, Submission.ImageType.CUPB), ParcelFileDescriptor.MODE_READ_ONLY);
                        params.putParcelable("fileDescCupBack", fileDescCupBack);
                        fileDescPlate = ParcelFileDescriptor.open(submission.getImageFile(app, Submission.ImageType.PLT), ParcelFileDescriptor.MODE_READ_ONLY);
                        params.putParcelable("fileDescPlate", fileDescPlate);
                    } else {
                        params.putBoolean("silent", true);
                    }
                    if (submission.getSubmissionId() != null) params.putLong("submissionId", submission.getSubmissionId());
                    if (submission.getTempId() != null) params.putString("tempId", submission.getTempId());

                    msg.setData(params);
                    if (mServiceMessenger != null) {
                        mServiceMessenger.send(msg);
                        sent = true;
                    }
                } catch (Exception ex) {
                    LOGE(TAG, "addSubmission failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                } finally {
                    // Once sent, the service (same process, same objects) reads them later.
                    if (!sent) {
                        closeDescriptor(fileDescCup);
                        closeDescriptor(fileDescCupBack);
                        closeDescriptor(fileDescPlate);
                    }
                }
            }
        });
    }

    /**
     * Code 1003, sending the wizard's profile fields. name, birthdate, gender, relationship, job
     * and the teller config are used without a null check, so a null in any of them throws, the
     * catch logs it, and no message goes out. No SUBMISSION_ADD_COMPLETED broadcast follows in
     * that case. Optional fields are added only when set.
     */
    public void addSubmission() {
        performAction(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain(null, 1003, 0, 0);
                    msg.replyTo = mHelperMessenger;

                    final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                    final int neededTOSRevision = app.getUserProfile().getTOSConfirmed();
                    final SubmissionWizardStorage submission = SubmissionWizardStorage.getInstance();
                    final Bundle params = new Bundle();
                    params.putString("name", submission.getName());
                    // The shared formatter is used inside a lock on itself. Reply case 1003 locks
                    // it the same way when parsing, so uses from different threads do not
                    // interleave on the one instance.
                    synchronized (API_DATE_FORMATTER) {
                        params.putString("birthdate", API_DATE_FORMATTER.format(submission.getBirthdate().getTime()));
                    }
                    params.putString("gender", submission.getGender().name());
                    params.putString("relationship", submission.getRelationship().name());
                    params.putString("job", submission.getJob().name());
                    if (submission.getTeller() != null) params.putString("teller", submission.getTeller().getCode());
                    if (submission.getTempId() != null) params.putString("tempId", submission.getTempId());
                    if (submission.getTellerConfig().getCoinId() != null) params.putString("freeReadingCoin", submission.getTellerConfig().getCoinId());
                    if (submission.getReadingMode() != null) params.putString("readingMode", submission.getReadingMode().name());
                    if (submission.getEntertainmentType() != null) params.putString("entertainmentType", submission.getEntertainmentType().name());
                    if (submission.getVirtualCupId() != null) params.putString("virtualCupId", submission.getVirtualCupId());
                    if (submission.getSponsorshipDetails() != null) params.putString("sponsorshipId", submission.getSponsorshipDetails().getAdId());
                    params.putInt("tosRevision", neededTOSRevision);
                    params.putString("language", app.getActiveLanguageTranslated());
                    msg.setData(params);

                    if (mServiceMessenger != null) {
                        mServiceMessenger.send(msg);
                    }
                } catch (Exception ex) {
                    LOGE(TAG, "addSubmission failed - " + ex.getMessage());
                    KaaveCrash.getInstance().log(ex);
                }
            }
        });
    }

    /**
     * Static nested class, so it holds no implicit reference to the helper. It runs on the Looper
     * of the thread that created the helper. arg1 > 0 signals success, and in most cases the reply
     * bundle carries a parcelled result under the key "result". Each case turns one reply code
     * into local state changes and, for most codes, a local broadcast whose action names the
     * finished operation.
     */
    static class HelperHandler extends Handler {
        public HelperHandler(APIClientServiceHelperRemote helper) {
            WeakReference<APIClientServiceHelperRemote> mHelper = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            LOGD(TAG, "RESPONSE RECEIVED: " + String.valueOf(msg.what));
            // Response codes are the same as the request codes sent by the methods above
            switch (msg.what) {
                // Reply to storeMACAddress; it sends no broadcast.
                case 1000:
                    if (msg.arg1 > 0) {
                        Bundle result = msg.getData();
                        // The class loader is set before getParcelable so the Bundle can find the
                        // app's own Parcelable classes when it unparcels the result. Every case
                        // below does the same before reading the bundle.
                        result.setClassLoader(HelperHandler.class.getClassLoader());

                        final APIStoreMACAddressResult r = result.getParcelable("result");
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        app.setMACAddress(r.getAddress());
                        // The profile is replaced only when the service both flags a user switch
                        // and supplies user details; in every other case only the address is
                        // stored.
                        if (r.getSwitchUser() && (r.getUserDetails() != null)) {
                            app.getUserProfile().setDetailsByAPIUserData(r.getUserDetails(), app);
                        }
                    }
                    break;

                // Reply to storeAdId; it saves the returned ad id and sends no broadcast.
                case 1002:
                    if (msg.arg1 > 0) {
                        Bundle result = msg.getData();
                        result.setClassLoader(HelperHandler.class.getClassLoader());

                        final APIStoreAdIdResult r = result.getParcelable("result");
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        app.setGAID(r.getAdId());
                    }
                    break;

                // Reply to addSubmission. On success it copies server identifiers and URLs into
                // the wizard, bumps the submission count, updates the profile, ad details and
                // notifications, and then broadcasts in every case.
                case 1003:
                    // Declared here at switch-block scope. Later cases assign this same variable
                    // rather than declaring their own, so bracing this case or moving the
                    // declaration would stop them compiling.
                    boolean success = msg.arg1 > 0;
                    if (success) {
                        Bundle result = msg.getData();
                        result.setClassLoader(HelperHandler.class.getClassLoader());

                        final APIAddSubmissionResult r = result.getParcelable("result");
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        final SubmissionWizardStorage submission = SubmissionWizardStorage.getInstance();

                        // These values are written into the wizard because the 1005 reply later
                        // builds the local Submission from them, including submissionId, URLs and
                        // hasDelay.
                        submission.setSubmissionId(r.getSubmissionId());
                        submission.setAutoRequestId(r.getAutoRequestId());
                        submission.setHasDelay(r.getHasDelay());
                        submission.setUrl(r.getUrl());
                        submission.setImageUrl(r.getImageUrl());
                        submission.setImageUrlBack(r.getImageUrlBack());
                        submission.setImageUrlPlate(r.getImageUrlPlate());

                        app.incSubmissionCount();
                        // The user is marked as an auto requester in the ad helper only when the
                        // teller code in the result matches one of two listed values.
                        if ("jasmine".equals(r.getTeller()) || "melekabla".equals(r.getTeller())) {
                            TapJoyHelper.getInstance().setUserAsAutoRequester();
                        }

                        // Profile updates sit in their own try so that a subscription type
                        // rejected by valueOf, or an end date that parse cannot read, does not
                        // skip the ad details, notifications and broadcast that follow. Credits
                        // and freebies set before such a failure stay set, and subscription fields
                        // are applied only when both are present.
                        try {
                            app.getUserProfile().setCredits(r.getCredits());
                            app.getUserProfile().setFreebies(r.getFreebies());
                            if ((r.getSubscriptionType() != null) && (r.getSubscriptionEndDate() != null)) {
                                app.getUserProfile().setSubscriptionType(KaaveFaliAPIClient.SubscriptionType.valueOf(r.getSubscriptionType()));
                                synchronized (API_DATE_FORMATTER) {
                                    app.getUserProfile().setSubscriptionEndDate(API_DATE_FORMATTER.parse(r.getSubscriptionEndDate()));
                                }
                            }
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }

                        try {
                            final APITargetedAdDetails tai = r.getAdDetails();
                            if (tai != null) {
                                AdMediator.getInstance().getTargetedAdsHelper().setDetailsWithAdDetails(tai);
                            }
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }

                        Notification.updateMOTDNotification(app, r.getMotd(), r.getMotdApp(), r.getMotdUrl());
                        Notification.updateTwitterCampaignNotification(app, r.getTwitterMessage(), r.getTwitterTweet(), r.getTwitterUrl(), r.getTwitterHashtag());
                    }
                    // Sent for every 1003 reply, with success false on failure, so listeners hear
                    // back either way. The intent variable declared here is the one the later
                    // cases reassign.
                    Intent intent = new Intent("com.kaavefali.localcast.APIClientService.SUBMISSION_ADD_COMPLETED");
                    intent.putExtra("success", success);
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;

                // Reply to addSubmissionImage; it sends no broadcast. The optional result fields
                // overwrite wizard values only when present, while submissionId and autoRequestId
                // are overwritten even when null.
                case 1004:
                    if (msg.arg1 > 0) {
                        Bundle result = msg.getData();
                        result.setClassLoader(HelperHandler.class.getClassLoader());

                        final APIAddSubmissionImageResult r = result.getParcelable("result");
                        final Context ctx = KaaveFaliApplication.getAppContext();
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        app.getUserProfile().setCredits(r.getCredits());
                        app.getUserProfile().setFreebies(r.getFreebies());
                        final SubmissionWizardStorage submission = SubmissionWizardStorage.getInstance();
                        submission.setSubmissionId(r.getSubmissionId());
                        submission.setAutoRequestId(r.getAutoRequestId());
                        if (r.getLoyaltyCardId() != null) submission.setLoyaltyCardId(r.getLoyaltyCardId());
                        if (r.getLoyaltyCardFilledSlots() != null) submission.setLoyaltyCardFilledSlots(r.getLoyaltyCardFilledSlots());
                        if (r.getOfferTeller() != null) submission.setOfferTeller(r.getOfferTeller());
                        // A tip is both stored in the wizard and pushed to the matching
                        // notification, and only when the result carries it.
                        if (r.getAutoReadingTip() != null) {
                            submission.setAutoReadingTip(r.getAutoReadingTip());
                            Notification.updateAutoReadingTipNotification(ctx, r.getAutoReadingTip());
                        }
                        if (r.getCustomReadingTip() != null) {
                            submission.setCustomReadingTip(r.getCustomReadingTip());
                            Notification.updateCustomReadingTipNotification(ctx, r.getCustomReadingTip());
                        }
                        if (r.getCustomReadingTeller() != null) submission.setCustomReadingTeller(r.getCustomReadingTeller());
                        // Discounted packs are added only when the result carries both the offer
                        // and the pack list.
                        if ((r.getDiscountOffer() != null) && (r.getDiscountPacks() != null)) {
                            submission.setCreditPackOffer(r.getDiscountOffer());
                            for (APICreditPackDetails discountPack : r.getDiscountPacks()) {
                                submission.addDiscountedCreditPack(discountPack);
                            }
                        }
                    }
                    break;

                // Reply to addSubmissionImages. arg2 is passed on as imageCount. When processing
                // has started, a local Submission is built from the wizard and saved with its
                // three image files, so the wizard must still hold the values stored by the 1003
                // reply.
                case 1005: {
                    success = msg.arg1 > 0;
                    int index = msg.arg2;
                    long submissionId = 0;
                    boolean processInitiated = false;
                    if (success) {
                        Bundle result = msg.getData();
                        result.setClassLoader(HelperHandler.class.getClassLoader());

                        final APIAddSubmissionImageResult r = result.getParcelable("result");
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        app.getUserProfile().setCredits(r.getCredits());
                        app.getUserProfile().setFreebies(r.getFreebies());
                        final SubmissionWizardStorage submission = SubmissionWizardStorage.getInstance();
                        submission.setSubmissionId(r.getSubmissionId());
                        submission.setAutoRequestId(r.getAutoRequestId());
                        submissionId = r.getSubmissionId();
                        processInitiated = r.getProcessInitiated();

                        if (r.getProcessInitiated()) {
                            try {
                                final SubmissionWizardStorage submissionWizard = SubmissionWizardStorage.getInstance();
                                // The teller code is compared, ignoring case, with one listed
                                // value. A match is stored under the other listed code and the
                                // original is kept in the next argument; any other code is stored
                                // as it is, with null there. getTeller must be non-null, or the
                                // catch logs the error and nothing is saved.
                                final Submission submissionObj = new Submission(submissionWizard.getSubmissionId(),
                                        submissionWizard.getName(),
                                        submissionWizard.getBirthdate().getTime(),
                                        User.Gender.valueOf(submissionWizard.getGender().toString()),
                                        User.Relationship.valueOf(submissionWizard.getRelationship().toString()),
                                        User.Job.valueOf(submissionWizard.getJob().toString()),
                                        submissionWizard.getUrl(),
                                        submissionWizard.getHasDelay(),
                                        false,
                                        submissionWizard.getImageUrl(), submissionWizard.getImageUrlBack(), submissionWizard.getImageUrlPlate(),
                                        ("gulumser".equalsIgnoreCase(submissionWizard.getTeller().getCode()) ? "falcibaci" : submissionWizard.getTeller().getCode()),
                                        ("gulumser".equalsIgnoreCase(submissionWizard.getTeller().getCode()) ? "gulumser" : null),
                                        null,
                                        submissionWizard.getParent(),
                                        app.getActiveLanguageTranslated().toLowerCase(),
                                        submissionWizard.getEntertainmentType(),
                                        submissionWizard.getReadingMode(),
                                        submissionWizard.getAutoRequestId(),
                                        new Date());
                                // The images are attached before save through the submission DAO,
                                // and then the submission itself is saved through that same DAO.
                                submissionObj.setImages(submissionWizard.getImageFile(app, Submission.ImageType.CUP),
                                        submissionWizard.getImageFile(app, Submission.ImageType.CUPB),
                                        submissionWizard.getImageFile(app, Submission.ImageType.PLT), app, app.getDatabaseHelper().getSubmissionDao());
                                submissionObj.save(app, app.getDatabaseHelper().getSubmissionDao());
                            } catch (Exception ex) {
                                LOGE(TAG, "Save submission failed - " + ex.getMessage());
                                KaaveCrash.getInstance().log(ex);
                                msg.arg1 = 0;
                            }
                        }
                    }
                    // Sent for every 1005 reply. On failure submissionId stays 0 and
                    // processInitiated stays false, so listeners should check success before using
                    // them.
                    intent = new Intent("com.kaavefali.localcast.APIClientService.SUBMISSION_ADD_IMAGE_COMPLETED");
                    intent.putExtra("success", success);
                    intent.putExtra("imageCount", index);
                    intent.putExtra("submissionId", submissionId);
                    intent.putExtra("processInitiated", processInitiated);
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to checkQuestionAnswer. Bundle.getLong returns 0 for a missing key, so an
                // id missing from the reply arrives as 0, not null.
                case 1007: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    Long questionId = result.getLong("questionId");
                    Long submissionId = result.getLong("submissionId");

                    intent = new Intent("com.kaavefali.localcast.APIClientService.CHECK_QUESTION_COMPLETED");
                    intent.putExtra("success", success);
                    intent.putExtra("submissionId", submissionId);
                    intent.putExtra("questionId", questionId);
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to pickQuestionAnswer. The flag and ids are read before the success check,
                // so the broadcast carries them on failure too, notEnoughFunds included.
                case 1008: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final boolean notEnoughFunds = result.getBoolean("notEnoughFunds");
                    final Long submissionId = result.getLong("submissionId");
                    final Long questionId = result.getLong("questionId");
                    final Integer answerIndex = result.getInt("answerIndex");

                    if (success) {

                        final APIPickQuestionAnswerResult r = result.getParcelable("result");
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

                        try {
                            final APIQuestionDetails questionDetail = r.getQuestionDetails();
                            final Submission submissionObj = app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
                            // queryForId gives null when no row matches, and instanceof is false
                            // for null, so an unknown submission skips the update without
                            // throwing.
                            if (submissionObj instanceof Submission) {
                                KaaveFaliAPIClientHelper.getInstance().createOrUpdateQuestion(app, submissionObj, questionDetail);
                                submissionObj.save(app, app.getDatabaseHelper().getSubmissionDao());
                            }
                        } catch (Exception ex) {
                            LOGE(TAG, "Save question - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }

                        // Ad details are handled in a separate try, so a failed question save does
                        // not stop them from being applied.
                        try {
                            final APITargetedAdDetails tai = r.getAdDetails();
                            if (tai != null) {
                                AdMediator.getInstance().getTargetedAdsHelper().setDetailsWithAdDetails(tai);
                            }
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }
                    }

                    intent = new Intent("com.kaavefali.localcast.APIClientService.PICK_QUESTION_COMPLETED");
                    intent.putExtra("success", success);
                    intent.putExtra("submissionId", submissionId);
                    intent.putExtra("questionId", questionId);
                    intent.putExtra("answerIndex", answerIndex);
                    intent.putExtra("notEnoughFunds", notEnoughFunds);
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Handles 1010 replies. On success it applies any targeted ad details from the
                // result, then broadcasts SYNC_ADS_COMPLETED whatever the outcome.
                case 1010: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    if (success) {
                        final APISyncAdDetailsResult r = result.getParcelable("result");
                        try {
                            final APITargetedAdDetails tai = r.getAdDetails();
                            if (tai != null) {
                                AdMediator.getInstance().getTargetedAdsHelper().setDetailsWithAdDetails(tai);
                            }
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }
                    }
                    intent = new Intent("com.kaavefali.localcast.APIClientService.SYNC_ADS_COMPLETED");
                    intent.putExtra("success", success);
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to pingRequestChat. The result is read before the success check so that
                // requestId can be broadcast even on failure, as long as a result was parcelled. A
                // request id updates the chat under the local ReadingRequest, an auto-request id
                // updates the chat of the matching Submission, and both run when both ids are
                // present.
                case 1011: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final APIPingChatResult r = result.getParcelable("result");
                    intent = new Intent("com.kaavefali.localcast.APIClientService.PING_CHAT_COMPLETED");
                    if (success) {
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        try {
                            final APIChatDetails chatDetail = r.getChatDetails();
                            if (r.getRequestId() != null) {
                                final ReadingRequest readingRequeest = app.getDatabaseHelper().getReadingRequestDataDao().queryForId(r.getRequestId());
                                final ReadingChat readingChat = KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChat(app, readingRequeest, chatDetail);
                                for (APIChatItemDetails chatItemDetails : chatDetail.getChatItems()) {
                                    KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChatItem(app, readingChat, chatItemDetails, false, false);
                                }
                            }
                            if (r.getAutoRequestId() != null) {
                                final Submission submission = Submission.queryByAutoRequestId(r.getAutoRequestId());
                                if (submission != null) {
                                    final ReadingChat readingChat = KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChat(app, submission, chatDetail);
                                    for (APIChatItemDetails chatItemDetails : chatDetail.getChatItems()) {
                                        KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChatItem(app, readingChat, chatItemDetails, false, false);
                                    }
                                }
                            }
                            // pingRate is added only when every step above succeeded; if an
                            // exception skips it, listeners receive no pingRate extra.
                            intent.putExtra("pingRate", chatDetail.getPingRate());
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }
                    }
                    intent.putExtra("success", success);
                    if (r != null) {
                        intent.putExtra("requestId", r.getRequestId());
                    }
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                case 1012: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final APISendChatMessageResult r = result.getParcelable("result");
                    intent = new Intent("com.kaavefali.localcast.APIClientService.SEND_CHAT_MESSAGE_COMPLETED");
                    if (success) {
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        try {
                            final APIChatDetails chatDetail = r.getChatDetails();
                            if (r.getRequestId() != null) {
                                final ReadingRequest readingRequeest = app.getDatabaseHelper().getReadingRequestDataDao().queryForId(r.getRequestId());
                                final ReadingChat readingChat = KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChat(app, readingRequeest, chatDetail);
                                for (APIChatItemDetails chatItemDetails : chatDetail.getChatItems()) {
                                    KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChatItem(app, readingChat, chatItemDetails, false, false);
                                    // putExtra overwrites, so when several items are new the last
                                    // one wins. For example, new items with ids 41 and 42 leave
                                    // remoteId 42, and if no item is new the extra is absent.
                                    if (chatItemDetails.isNewItem()) {
                                        intent.putExtra("remoteId", chatItemDetails.getId());
                                    }
                                }
                            }
                            if (r.getAutoRequestId() != null) {
                                final Submission submission = Submission.queryByAutoRequestId(r.getAutoRequestId());
                                if (submission != null) {
                                    final ReadingChat readingChat = KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChat(app, submission, chatDetail);
                                    for (APIChatItemDetails chatItemDetails : chatDetail.getChatItems()) {
                                        KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChatItem(app, readingChat, chatItemDetails, false, false);
                                        if (chatItemDetails.isNewItem()) {
                                            intent.putExtra("remoteId", chatItemDetails.getId());
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }
                    }
                    intent.putExtra("success", success);
                    // On success, requestId and localId come from the result. On failure, localId
                    // comes from the reply bundle instead, so it is present even when no result
                    // was parcelled.
                    if (success) {
                        intent.putExtra("requestId", r.getRequestId());
                        intent.putExtra("localId", r.getLocalId());
                    } else {
                        intent.putExtra("localId", result.getString("localId"));
                    }
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to rateReadingChat. It updates the chat along both the request-id and
                // auto-request-id paths, like the ping reply, and adds requestId and rating only
                // on success.
                case 1014: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final APIRateChatResult r = result.getParcelable("result");
                    intent = new Intent("com.kaavefali.localcast.APIClientService.RATE_CHAT_COMPLETED");
                    if (success) {
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        try {
                            final APIChatDetails chatDetail = r.getChatDetails();
                            if (r.getRequestId() != null) {
                                final ReadingRequest readingRequeest = app.getDatabaseHelper().getReadingRequestDataDao().queryForId(r.getRequestId());
                                final ReadingChat readingChat = KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChat(app, readingRequeest, chatDetail);
                                for (APIChatItemDetails chatItemDetails : chatDetail.getChatItems()) {
                                    KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChatItem(app, readingChat, chatItemDetails, false, false);
                                }
                            }
                            if (r.getAutoRequestId() != null) {
                                final Submission submission = Submission.queryByAutoRequestId(r.getAutoRequestId());
                                if (submission != null) {
                                    final ReadingChat readingChat = KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChat(app, submission, chatDetail);
                                    for (APIChatItemDetails chatItemDetails : chatDetail.getChatItems()) {
                                        KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChatItem(app, readingChat, chatItemDetails, false, false);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }
                    }
                    intent.putExtra("success", success);
                    if (success) {
                        intent.putExtra("requestId", r.getRequestId());
                        intent.putExtra("rating", r.getRating());
                    }
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to cancelReadingChat. Credits and freebies are applied before the
                // deletions and outside their try, so they stay set even if a deletion throws.
                // Deletion covers the reading request, the auto-request submission, or both.
                case 1015: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final APICancelChatResult r = result.getParcelable("result");
                    intent = new Intent("com.kaavefali.localcast.APIClientService.CANCEL_CHAT_COMPLETED");
                    if (success) {
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        app.getUserProfile().setCredits(r.getCredits());
                        app.getUserProfile().setFreebies(r.getFreebies());

                        try {
                            if (r.getRequestId() != null) {
                                final ReadingRequest readingRequeest = app.getDatabaseHelper().getReadingRequestDataDao().queryForId(r.getRequestId());
                                readingRequeest.deleteAll();
                            }
                            if (r.getAutoRequestId() != null) {
                                final Submission submission = Submission.queryByAutoRequestId(r.getAutoRequestId());
                                if (submission != null) {
                                    submission.deleteAll(app);
                                }
                            }
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }
                    }
                    intent.putExtra("success", success);
                    if (success) {
                        intent.putExtra("requestId", r.getRequestId());
                    }
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to updateTellerNotification. It reads no result and only broadcasts the
                // success flag.
                case 1016: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    intent = new Intent("com.kaavefali.localcast.APIClientService.TELLER_NOTIFICATION_UPDATED");
                    intent.putExtra("success", success);
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to getVirtualCup. The cup id and the three virtual image URLs go into the
                // wizard on success, and the broadcast is sent either way.
                case 1017: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    if (success) {
                        final APIGetVirtualCupResult r = result.getParcelable("result");
                        final SubmissionWizardStorage submission = SubmissionWizardStorage.getInstance();
                        submission.setVirtualCupId(r.getCupId());
                        submission.setVirtualImageUrl(r.getImageUrls().get(Submission.ImageType.CUP.name()));
                        submission.setVirtualImageUrlBack(r.getImageUrls().get(Submission.ImageType.CUPB.name()));
                        submission.setVirtualImageUrlPlate(r.getImageUrls().get(Submission.ImageType.PLT.name()));
                    }
                    intent = new Intent("com.kaavefali.localcast.APIClientService.GET_VIRTUAL_CUP_COMPLETED");
                    intent.putExtra("success", success);
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Replies 1018, 1019 and 1020 share one shape. Each reuses
                // APISendChatMessageResult, updates only the chat of the submission found by
                // auto-request id, sets remoteId from the last new item, and broadcasts success
                // with its own action. They differ only in that action.
                case 1018: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final APISendChatMessageResult r = result.getParcelable("result");
                    intent = new Intent("com.kaavefali.localcast.APIClientService.SELECT_CHAT_CATEGORY_COMPLETED");
                    if (success) {
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        try {
                            final APIChatDetails chatDetail = r.getChatDetails();
                            if (r.getAutoRequestId() != null) {
                                final Submission submission = Submission.queryByAutoRequestId(r.getAutoRequestId());
                                if (submission != null) {
                                    final ReadingChat readingChat = KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChat(app, submission, chatDetail);
                                    for (APIChatItemDetails chatItemDetails : chatDetail.getChatItems()) {
                                        KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChatItem(app, readingChat, chatItemDetails, false, false);
                                        if (chatItemDetails.isNewItem()) {
                                            intent.putExtra("remoteId", chatItemDetails.getId());
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }
                    }
                    intent.putExtra("success", success);
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to selectChatAnswer, handled like the category reply above.
                case 1019: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final APISendChatMessageResult r = result.getParcelable("result");
                    intent = new Intent("com.kaavefali.localcast.APIClientService.SELECT_CHAT_ANSWER_COMPLETED");
                    if (success) {
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        try {
                            final APIChatDetails chatDetail = r.getChatDetails();
                            if (r.getAutoRequestId() != null) {
                                final Submission submission = Submission.queryByAutoRequestId(r.getAutoRequestId());
                                if (submission != null) {
                                    final ReadingChat readingChat = KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChat(app, submission, chatDetail);
                                    for (APIChatItemDetails chatItemDetails : chatDetail.getChatItems()) {
                                        KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChatItem(app, readingChat, chatItemDetails, false, false);
                                        if (chatItemDetails.isNewItem()) {
                                            intent.putExtra("remoteId", chatItemDetails.getId());
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }
                    }
                    intent.putExtra("success", success);
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to sendChatCupFingerprint, handled like the category reply above.
                case 1020: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final APISendChatMessageResult r = result.getParcelable("result");
                    intent = new Intent("com.kaavefali.localcast.APIClientService.SEND_CHAT_FINGERPRINT_COMPLETED");
                    if (success) {
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        try {
                            final APIChatDetails chatDetail = r.getChatDetails();
                            if (r.getAutoRequestId() != null) {
                                final Submission submission = Submission.queryByAutoRequestId(r.getAutoRequestId());
                                if (submission != null) {
                                    final ReadingChat readingChat = KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChat(app, submission, chatDetail);
                                    for (APIChatItemDetails chatItemDetails : chatDetail.getChatItems()) {
                                        KaaveFaliAPIClientHelper.getInstance().createOrUpdateReadingChatItem(app, readingChat, chatItemDetails, false, false);
                                        if (chatItemDetails.isNewItem()) {
                                            intent.putExtra("remoteId", chatItemDetails.getId());
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }
                    }
                    intent.putExtra("success", success);
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to createRaffle. On success, the result's prize must be non-null, since
                // its name is broadcast as rafflePrize together with the raffle id and nonce.
                case 1021: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final APICreateRaffleResult r = result.getParcelable("result");
                    intent = new Intent("com.kaavefali.localcast.APIClientService.RAFFLE_CREATED");
                    intent.putExtra("success", success);
                    if (success) {
                        intent.putExtra("raffleId", r.getRaffleId());
                        intent.putExtra("raffleNonce", r.getNonce());
                        intent.putExtra("rafflePrize", r.getPrize().name());
                    }
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to finalizeRaffle. url and duration are added only when the details map
                // has those keys, so listeners must allow for either one to be missing.
                case 1022: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final APIFinalizeRaffleResult r = result.getParcelable("result");
                    intent = new Intent("com.kaavefali.localcast.APIClientService.RAFFLE_FINALIZED");
                    intent.putExtra("success", success);
                    if (success) {
                        if (r.getDetails().containsKey("url")) {
                            intent.putExtra("url", r.getDetails().get("url"));
                        }
                        if (r.getDetails().containsKey("duration")) {
                            intent.putExtra("duration", r.getDetails().get("duration"));
                        }
                    }
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to getSponsorship. The details are added to the broadcast only on success.
                case 1023: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final APIGetSponsorshipResult r = result.getParcelable("result");
                    intent = new Intent("com.kaavefali.localcast.APIClientService.SPONSORSHIP_RETRIEVED");
                    intent.putExtra("success", success);
                    if (success) intent.putExtra("details", r.getDetails());
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Handles 1024 replies. Each message is stored in its own try, so one bad message
                // is logged and the rest are still stored. A message without a submission id is
                // stored with a null submission.
                case 1024: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final APIGetUserMessagesResult r = result.getParcelable("result");
                    intent = new Intent("com.kaavefali.localcast.APIClientService.USER_MESSAGES_RETRIEVED");
                    intent.putExtra("success", success);
                    if (success) {
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        for (APIUserMessageDetails detail : r.getMessages()) {
                            try {
                                final Submission submission = (detail.getSubmissionId() != null ? app.getDatabaseHelper().getSubmissionDataDao().queryForId(detail.getSubmissionId()) : null);
                                final UserMessage userMessage = KaaveFaliAPIClientHelper.getInstance().createOrUpdateUserMessage(app, submission, detail);
                                for (APIUserMessageItemDetails messageItem : detail.getMessageItems()) {
                                    KaaveFaliAPIClientHelper.getInstance().createOrUpdateUserMessageItem(app, userMessage, messageItem);
                                }
                            } catch (Exception ex) {
                                LOGE(TAG, "Parse failed - " + ex.getMessage());
                                KaaveCrash.getInstance().log(ex);
                            }
                        }
                    }
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to addContactMessage. messageId is the local UserMessage id, and it is
                // added only after the message and all its items are stored; a failure on the way
                // leaves it out while success stays true.
                case 1025: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final APIAddContactMessageResult r = result.getParcelable("result");
                    intent = new Intent("com.kaavefali.localcast.APIClientService.CONTACT_MESSAGE_ADDED");
                    intent.putExtra("success", success);
                    if (success) {
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        try {
                            final Submission submission = (r.getMessage().getSubmissionId() != null ? app.getDatabaseHelper().getSubmissionDataDao().queryForId(r.getMessage().getSubmissionId()) : null);
                            final UserMessage userMessage = KaaveFaliAPIClientHelper.getInstance().createOrUpdateUserMessage(app, submission, r.getMessage());

                            for (APIUserMessageItemDetails messageItem : r.getMessage().getMessageItems()) {
                                KaaveFaliAPIClientHelper.getInstance().createOrUpdateUserMessageItem(app, userMessage, messageItem);
                            }
                            intent.putExtra("messageId", userMessage.getId());
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }
                    }
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to addContactReply. It stores the returned message and items the same way
                // as the 1025 reply, but adds no messageId to the broadcast.
                case 1026: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final APIAddContactMessageResult r = result.getParcelable("result");
                    intent = new Intent("com.kaavefali.localcast.APIClientService.CONTACT_REPLY_ADDED");
                    intent.putExtra("success", success);
                    if (success) {
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        try {
                            final Submission submission = (r.getMessage().getSubmissionId() != null ? app.getDatabaseHelper().getSubmissionDataDao().queryForId(r.getMessage().getSubmissionId()) : null);
                            final UserMessage userMessage = KaaveFaliAPIClientHelper.getInstance().createOrUpdateUserMessage(app, submission, r.getMessage());

                            for (APIUserMessageItemDetails messageItem : r.getMessage().getMessageItems()) {
                                KaaveFaliAPIClientHelper.getInstance().createOrUpdateUserMessageItem(app, userMessage, messageItem);
                            }
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }
                    }
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to fetchHelpTopics. Each category is created or updated first, and its
                // topics are written only when the category comes back non-null.
                case 1027: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    final APIGetHelpTopicsResult r = result.getParcelable("result");
                    intent = new Intent("com.kaavefali.localcast.APIClientService.HELP_TOPICS_FETCHED");
                    intent.putExtra("success", success);
                    if (success) {
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

                        try {
                            for (APIHelpCategoryDetails categoryDetail : r.getCategories()) {
                                final HelpCategory helpCategory = KaaveFaliAPIClientHelper.getInstance().createOrUpdateHelpCategory(app, categoryDetail);
                                if (helpCategory != null) {
                                    for (APIHelpTopicDetails topicDetail : categoryDetail.getTopics()) {
                                        KaaveFaliAPIClientHelper.getInstance().createOrUpdateHelpTopic(app, helpCategory, topicDetail);
                                    }
                                }
                            }

                            // Stamped only after all categories and topics are stored; an
                            // exception anywhere skips it and leaves the earlier timestamp in
                            // place.
                            app.setHelpTimestamp(System.currentTimeMillis());
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }
                    }
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to delUserMessage. Deletion happens only on success and only when a local
                // message with that id exists.
                case 1028: {
                    success = msg.arg1 > 0;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());
                    intent = new Intent("com.kaavefali.localcast.APIClientService.USER_MESSAGE_DELETED");
                    intent.putExtra("success", success);
                    if (success) {
                        try {
                            // Read from the reply bundle under the same key delUserMessage used in
                            // its request.
                            final String messageId = msg.getData().getString("messageId");
                            final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                            final UserMessage userMessage = app.getDatabaseHelper().getUserMessageDao().queryForId(messageId);

                            if (userMessage != null) {
                                userMessage.deleteAll();
                            }
                        } catch (Exception ex) {
                            LOGE(TAG, "Parse failed - " + ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }
                    }
                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }

                // Reply to rewardGulumserUser. It uses its own success2 flag and reads plain
                // bundle values instead of a parcelled result. reward is 0 when the key is absent,
                // and arg2 is passed on as resultCode.
                case 1029: {
                    boolean success2 = msg.arg1 > 0;
                    int arg2 = msg.arg2;
                    Bundle result = msg.getData();
                    result.setClassLoader(HelperHandler.class.getClassLoader());

                    Integer reward = result.getInt("reward", 0);

                    intent = new Intent("com.kaavefali.localcast.APIClientService.GULUMSER_USER_REWARDED");
                    intent.putExtra("success", success2);
                    intent.putExtra("reward", reward);
                    intent.putExtra("resultCode", arg2);

                    final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                    app.getUserProfile().setCredits(result.getInt("credits"));
                    app.getUserProfile().setFreebies(result.getInt("freebies"));

                    LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext()).sendBroadcast(intent);
                    break;
                }
            }
        }
    }
}
