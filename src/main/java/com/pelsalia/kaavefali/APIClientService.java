/*
 * Exposes the app's server calls to bound components through a local Binder. A client binds,
 * receives an apiServiceBinder and calls one of its methods, which looks up the
 * KaaveFaliApplication, hands the arguments to its API client and wraps the caller's
 * Handler.Callback. Each response Message the client produces flows back through that wrapper to
 * the caller's callback, when one was given. Most binder methods call the client on the caller's
 * thread; updateSubmissions instead starts an UpdateSubmissionsTask so its client call runs on
 * AsyncTask's background thread. A JSONException caught by a binder method or the task is logged
 * to KaaveCrash and swallowed, so the caller's callback gets no Message for that request.
 */
package com.pelsalia.kaavefali;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.utils.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Work is reached only through the binder returned by onBind. The service holds no fields besides
 * the static log tag, so any number of bound clients share nothing here except the application
 * object and its API client.
 */
public class APIClientService extends Service {

    /**
     * Action identifiers for the service; KF_API_CALL is the single constant.
     */
    public enum KFAction {
        KF_API_CALL,
    }

    /**
     * Log tag built through LogUtils.makeLogTag from the service name string.
     */
    private static final String TAG = LogUtils.makeLogTag("APIClientService");

    /**
     * Hands each binding a fresh apiServiceBinder. Because the binder is an inner class, its
     * methods reach getApplicationContext through this service instance rather than holding their
     * own context.
     */
    @Override
    public IBinder onBind(Intent i) {
        String msg = String.valueOf(this.hashCode());
        return new apiServiceBinder();
    }

    /**
     * The service owns no resources, so there is nothing to release. This method does not cancel
     * client requests or UpdateSubmissionsTask runs already started, so their callbacks can still
     * be invoked after the service is destroyed.
     */
    @Override
    public void onDestroy() {
        return;
    }

    /**
     * Runs one updateSubmissions request on AsyncTask's background thread. The callback and the
     * since value are captured at construction because doInBackground receives only the submission
     * ids. With Void result and progress types nothing is published through onPostExecute, so
     * results reach the caller only through the callback.
     */
    class UpdateSubmissionsTask extends AsyncTask<Long, Void, Void> {
        /**
         * May be null; the instanceof test in the forwarding wrapper is false for null, so no
         * message is delivered in that case.
         */
        Handler.Callback callback = null;
        /**
         * Passed unchanged to the client's updateSubmissions, including when it is null.
         */
        Long since = null;

        UpdateSubmissionsTask(Handler.Callback aCallback, Long aSince) {
            callback = aCallback;
            since = aSince;
        }

        /**
         * Wraps the varargs ids with Arrays.asList, a fixed-size list backed by the same array, so
         * adding or removing elements throws UnsupportedOperationException. For example
         * execute(3L, 7L) yields the list [3, 7], and execute() with no ids yields an empty list
         * rather than null. On JSONException the error is logged, the callback is not invoked, and
         * the task returns null.
         */
        @Override
        protected Void doInBackground(Long... ids) {
            // getApplicationContext resolves through the enclosing service; the cast throws
            // ClassCastException if the application object is not a KaaveFaliApplication.
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            try {
                app.getAPIClient().updateSubmissions(Arrays.asList(ids), since, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // The wrapper reports every message as handled by returning true, whatever
                        // the outer callback returns.
                        if (callback instanceof Handler.Callback) callback.handleMessage(msg);
                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }

            return null;
        }
    }

    /**
     * All methods except updateSubmissions follow one pattern. Each resolves the application,
     * calls the API client method of the same name with the caller's arguments (most also pass the
     * application), and supplies a wrapper that forwards each Message to binderCallback when it is
     * non-null. Whether a method needs a try/catch follows from the client signature: Java rejects
     * a catch of a checked exception the try block cannot throw. Methods without one therefore
     * call client methods that do not declare JSONException.
     */
    public class apiServiceBinder extends Binder {

        /**
         * The Facebook token and user id are forwarded unchanged with the application. The login
         * result arrives only as a Message to binderCallback. If the client throws JSONException,
         * the caller receives no Message at all, so a screen waiting for the reply should not
         * assume one will come.
         */
        public void loginFacebookUser(String facebookToken, String facebookUserID, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().loginFacebookUser(facebookToken, facebookUserID, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // binderCallback is final so the anonymous wrapper can capture it; a null
                        // binderCallback makes the response drop silently.
                        if (binderCallback instanceof Handler.Callback) binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Same flow as the Facebook login but with a single identity token, which is not inspected
         * or validated here.
         */
        public void loginGoogleUser(String idToken, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().loginGoogleUser(idToken, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback) binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Identical to loginGoogleUser except for the client method called; the token passes
         * through untouched.
         */
        public void loginHuaweiUser(String idToken, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().loginHuaweiUser(idToken, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback) binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Forwards the Apple identity token to the client's login call; errors building the
         * request are only logged.
         */
        public void loginAppleUser(String idToken, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().loginAppleUser(idToken, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback) binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Sends the same kind of token as loginAppleUser but to the client's verify call. Which of
         * the two a screen needs is decided by its caller, not here.
         */
        public void verifyAppleUser(String idToken, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().verifyAppleUser(idToken, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback) binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Only the application and the wrapper are passed, so whatever identifies the current
         * session must be reachable from the application object.
         */
        public void logoutUser(final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().logoutUser(app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback) binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Has no try/catch, so the client method declares no JSONException; any unchecked
         * exception thrown while building the request propagates to the binder's caller. All eight
         * request arguments pass through unchanged, including a possibly null Boolean direct flag
         * and an empty readingTags set.
         */
        public void addReadingRequest(Submission submission, String question, Set<KaaveFaliAPIClientRemote.ReadingTag> readingTags, com.pelsalia.kaavefali.tellers.AppTeller teller, KaaveFaliApplication.ReadingMode mode, String imageURL, String notificationToken, Boolean direct, final Handler.Callback binderCallback) {
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            app.getAPIClient().addReadingRequest(submission, question, readingTags, teller, mode, imageURL, notificationToken, direct, app, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (binderCallback instanceof Handler.Callback) binderCallback.handleMessage(msg);
                    return true;
                }
            });
        }

        /**
         * The submission id is a boxed Long and is not checked for null before it reaches the
         * client.
         */
        public void purchaseFreebies(Long submissionId, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().purchaseFreebies(submissionId, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback) binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * The completion hash is forwarded as-is; duplicate submissions of the same hash are not
         * filtered here.
         */
        public void addSurveyCompletion(String completionHash, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().addSurveyCompletion(completionHash, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback) binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Both freebieHash and email pass through without validation, so any format check on the
         * address has to happen before this call.
         */
        public void sendFreebie(String freebieHash, String email, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().sendFreebie(freebieHash, email, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback) binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Needs no input beyond the application; whatever the client produces can come back only
         * inside the Message.
         */
        public void addFreebieRequestLink(final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().addFreebieRequestLink(app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback) binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }


        /**
         * The invitation id is forwarded as a boxed Long with no null check.
         */
        public void addAppInvitationTake(Long invitationId, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().addAppInvitationTake(invitationId, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Unlike the other submission calls here, the id is a String, and the service name string
         * is sent with it unchanged.
         */
        public void addReadingShare(String submissionId, String service, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().addReadingShare(submissionId, service, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * The promo code string is sent as typed; trimming or case handling, if needed, is not
         * done here.
         */
        public void consumePromoCode(String promo, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().consumePromoCode(promo, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Sends the new address with the submission id in one client call; neither value is
         * checked here.
         */
        public void updateSubmissionEmail(Long submissionId, String email, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().updateSubmissionEmail(submissionId, email, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * The number is forwarded exactly as given, with no normalisation.
         */
        public void registerPhoneNumber(String number, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().registerPhoneNumber(number, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Nothing here enforces that registerPhoneNumber ran first; the number and token go to the
         * client together in one call.
         */
        public void confirmPhoneNumber(String number, String token, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().confirmPhoneNumber(number, token, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }


        /**
         * Unlike most methods, the application is not passed to the client; only the profile and
         * the wrapper are.
         */
        public void updateSettings(UserProfile userProfile, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().updateSettings(userProfile, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * The whole Submission object is handed over; how it is identified to the server is left
         * to the client.
         */
        public void deleteSubmission(Submission submission, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().deleteSubmission(submission, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * No try/catch, because the client method declares no JSONException; any unchecked failure
         * reaches the binder's caller directly.
         */
        public void getTellers(EntertainmentType type, final Handler.Callback binderCallback) {
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            app.getAPIClient().getTellers(type, app, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (binderCallback instanceof Handler.Callback)
                        binderCallback.handleMessage(msg);
                    return true;
                }
            });
        }

        /**
         * Same no-catch shape as getTellers, with only the application as input.
         */
        public void getPacks(final Handler.Callback binderCallback) {
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            app.getAPIClient().getPacks(app, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (binderCallback instanceof Handler.Callback)
                        binderCallback.handleMessage(msg);
                    return true;
                }
            });
        }

        /**
         * The client call takes only the wrapper; the application is looked up here but not
         * forwarded.
         */
        public void getTos(final Handler.Callback binderCallback) {
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            app.getAPIClient().getTos(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (binderCallback instanceof Handler.Callback)
                        binderCallback.handleMessage(msg);
                    return true;
                }
            });
        }

        /**
         * The client receives the submission id and the wrapper but not the application.
         */
        public void boostSubmission(Long submissionId, final Handler.Callback binderCallback) {
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            app.getAPIClient().boostSubmission(submissionId, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (binderCallback instanceof Handler.Callback)
                        binderCallback.handleMessage(msg);
                    return true;
                }
            });
        }

        /**
         * The count is a boxed Integer forwarded as-is, so null or zero reaches the client
         * unchanged.
         */
        public void rewardFreebies(Integer numberOfRewardedAds, final Handler.Callback binderCallback) {
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            app.getAPIClient().rewardFreebies(numberOfRewardedAds, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (binderCallback instanceof Handler.Callback)
                        binderCallback.handleMessage(msg);
                    return true;
                }
            });
        }

        /**
         * The Reading object is passed whole; no local read flag is changed here before the reply
         * arrives.
         */
        public void markReadingAsRead(Reading reading, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().markReadingAsRead(reading, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Forwards both the reading and the chosen rating; a null rating is not rejected here.
         */
        public void rateReading(Reading reading, Reading.Rating rating, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().rateReading(reading, rating, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Creates a new UpdateSubmissionsTask on each call because an AsyncTask instance can be
         * executed only once. This method returns before the client call starts, and the callback
         * fires later from the task.
         */
        public void updateSubmissions(final Handler.Callback callback, final Long since, final Long... submissionID) {
            UpdateSubmissionsTask[] tasks = new UpdateSubmissionsTask[1];
            tasks[0] = new UpdateSubmissionsTask(callback, since);

            // The submissionID varargs array becomes the task's parameters unchanged; AsyncTask's
            // default executor queues the tasks, so overlapping refresh calls do not run their
            // client calls in parallel.
            tasks[0].execute(submissionID);
        }

        /**
         * The comment text is sent with the ReadingRequest object as given, with no length or
         * empty check.
         */
        public void addCommentToRequest(ReadingRequest request, String comment, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().addCommentToRequest(request, comment, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Carries no payload beyond the application; the reply Message is the only signal of the
         * outcome.
         */
        public void addAppSharing(final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().addAppSharing(app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Same shape as addAppSharing, calling the client's Instagram follow method.
         */
        public void addInstagramFollow(final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().addInstagramFollow(app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Same shape as addAppSharing, calling the client's app rating method.
         */
        public void addAppRating(final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().addAppRating(app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * The address string is forwarded unchanged, with no null or format check.
         */
        public void storeEmailAddress(String email, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().storeEmailAddress(email, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Sends the message and logCat text through the same client; if that request itself fails
         * with JSONException, the failure is only logged to KaaveCrash.
         */
        public void logError(String message, String logCat, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().logError(message, logCat, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * The link string is passed as received, without parsing.
         */
        public void logDeeplink(String link, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().logDeeplink(link, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Forwards the code unchanged; expiry or reuse rules are not checked here.
         */
        public void sendWebLoginCode(String code, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().sendWebLoginCode(code, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * The event name is sent as-is; no filtering of repeated events happens here.
         */
        public void sendFaceFilterEvent(String eventName, final Handler.Callback binderCallback) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.getAPIClient().sendFaceFilterEvent(eventName, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Unlike most methods, the client call here receives the TOS value instead of the
         * application; the application is still needed to read the profile.
         */
        public void requestNewReading(Long readingId, String question, String previousReading, String imageURL, final Handler.Callback binderCallback) {
            try {
                final KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                // The TOS confirmation value is read from the profile at call time, so a
                // confirmation made after this call is not reflected in the request.
                int tosConfirmed = app.getUserProfile().getTOSConfirmed();
                app.getAPIClient().requestNewReading(readingId, question, previousReading, tosConfirmed, imageURL, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (binderCallback instanceof Handler.Callback)
                            binderCallback.handleMessage(msg);

                        return true;
                    }
                });
            } catch (JSONException e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        /**
         * Coordinates are primitive doubles and cannot be null, but 0.0 is forwarded like any
         * other value; the query and foursquareToken strings pass through unchecked.
         */
        public void searchVenues(Long submissionId, double latitude, double longitude, String query, String foursquareToken, final Handler.Callback binderCallback) {
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            app.getAPIClient().searchVenues(submissionId, latitude, longitude, query, foursquareToken, app, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (binderCallback instanceof Handler.Callback)
                        binderCallback.handleMessage(msg);
                    return true;
                }
            });
        }

        /**
         * Same forwarding as searchVenues plus the venue id and shout text, all sent in one client
         * call.
         */
        public void checkinWithSubmission(Long submissionId, String venueId, double latitude, double longitude, String shout, String foursquareToken, final Handler.Callback binderCallback) {
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            app.getAPIClient().checkinWithSubmission(submissionId, venueId, latitude, longitude, shout, foursquareToken, app, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (binderCallback instanceof Handler.Callback)
                        binderCallback.handleMessage(msg);
                    return true;
                }
            });
        }

        /**
         * Takes no input besides the application; any identifier the client returns arrives in the
         * Message.
         */
        public void createFRTMTransaction(final Handler.Callback binderCallback) {
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            app.getAPIClient().createFRTMTransaction(app, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (binderCallback instanceof Handler.Callback)
                        binderCallback.handleMessage(msg);
                    return true;
                }
            });
        }

        /**
         * The ref string is forwarded unchanged with no check that it is non-empty.
         */
        public void checkFRTMTransaction(String ref, final Handler.Callback binderCallback) {
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            app.getAPIClient().checkFRTMTransaction(ref, app, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (binderCallback instanceof Handler.Callback)
                        binderCallback.handleMessage(msg);
                    return true;
                }
            });
        }

        /**
         * The request URL is passed as a plain string; it is not parsed or validated before the
         * client call.
         */
        public void addFreebieTransfer(String requestUrl, final Handler.Callback binderCallback) {
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            app.getAPIClient().addFreebieTransfer(requestUrl, app, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (binderCallback instanceof Handler.Callback)
                        binderCallback.handleMessage(msg);
                    return true;
                }
            });
        }

        /**
         * The id list is passed by reference rather than copied here, and an empty list is
         * forwarded unchanged.
         */
        public void deleteReceivedFreebieRequests(List<Long> facebookIds, final Handler.Callback binderCallback) {
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            app.getAPIClient().deleteReceivedFreebieRequests(facebookIds, app, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (binderCallback instanceof Handler.Callback)
                        binderCallback.handleMessage(msg);
                    return true;
                }
            });
        }

        /**
         * Accepted and rejected ids are sent together in one client call; an id appearing in both
         * lists is not detected here.
         */
        public void processReceivedFreebieTransfers(List<Long> acceptedFacebookIds, List<Long> rejectedFacebookIds, final Handler.Callback binderCallback) {
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            app.getAPIClient().processReceivedFreebieTransfers(acceptedFacebookIds, rejectedFacebookIds, app, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (binderCallback instanceof Handler.Callback)
                        binderCallback.handleMessage(msg);
                    return true;
                }
            });
        }
    }
}
