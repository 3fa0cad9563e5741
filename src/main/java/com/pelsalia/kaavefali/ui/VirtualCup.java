/*
 * Runs the virtual coffee cup screen. The cup picture steps from full, through two sips and empty,
 * to turned over, either on each tap or once a second in automatic mode, and an animated step asks
 * the API service helper for a virtual cup. A local broadcast reports that request; on success the
 * three image URLs held by SubmissionWizardStorage are downloaded, decoded and stored with
 * thumbnails, and imagesFetched counts them. Past the turned cup, finishTakingPhotos waits up to
 * sixty one-second rounds while a fetch is in flight, then either leaves with an error toast or
 * fades through the cup, back and plate photos and navigates up. The boolean fields and two
 * message handlers keep these steps from overlapping.
 */
package com.pelsalia.kaavefali.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.APIClientServiceHelperRemote;
import com.pelsalia.kaavefali.HTTPHelper;
import com.pelsalia.kaavefali.KaaveAnalytics;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliAPIClientRemote;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.SubmissionWizardStorage;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.utils.ActivityUtils;
import com.pelsalia.kaavefali.utils.ImageUtils;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tapjoy.Tapjoy;

import cz.msebera.android.httpclient.Header;

import im.delight.android.languages.CustomLanguage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VirtualCup extends KaaveFaliActivity {

    private static final String TAG = LogUtils.makeLogTag("VirtualCup");

    private ImageView virtualCupStage = null;
    private ImageView tellerImage = null;
    private ImageView descBalloon = null;
    private ProgressBar progressBar = null;

    private LinearLayout virtualCupRootView = null;
    /**
     * Only ever VirtualCupSetting.DEFAULT here; it maps each step to the drawable shown on the
     * stage.
     */
    private VirtualCupSetting setting;
    /**
     * Current cup picture; only switchCupImage advances it, and it never moves past TURNED_CUP.
     */
    private VirtualCupStep step;

    /**
     * True from the getVirtualCup request until all three images are stored or any download,
     * decode or retrieval fails; while true, switchCupImage sends no new request and
     * finishTakingPhotos keeps waiting.
     */
    private boolean fetchingDetails = false;
    /**
     * Set once the photo preview starts and never cleared, so the preview sequence is started at
     * most once however often finishTakingPhotos is called.
     */
    private boolean photoShooting = false;
    /**
     * Blocks switchCupImage for one second after each animated switch, so taps or timer ticks
     * during the fade are dropped.
     */
    private boolean switchingImages = false;
    /**
     * Set when finishTakingPhotos starts its one-second wait loop; from then on, switchCupImage at
     * TURNED_CUP leaves the finishing to that loop.
     */
    private boolean waitingImages = false;
    /**
     * Number of one-second waits already spent in finishTakingPhotos; the wait stops after sixty.
     */
    private int progressDuration = 0;

    /**
     * Image types stored without error; the flow counts the download as complete only when it
     * holds all three of CUP, CUPB and PLT.
     */
    private Set<Submission.ImageType> imagesFetched;
    /**
     * Which downloaded photo the preview shows; null before the first fade-out, then CUP, CUPB,
     * PLT in that order.
     */
    private Submission.ImageType visiblePhoto;

    private ImageButton cancelButton;

    /**
     * The order the cup passes through; switchCupImage's switch encodes this order explicitly
     * rather than using ordinals.
     */
    private enum VirtualCupStep {
        FULL_CUP,
        FIRST_SIP,
        SECOND_SIP,
        EMPTY_CUP,
        TURNED_CUP
    }

    /**
     * Each delayed message re-enters finishTakingPhotos, which is what turns that method into a
     * polling loop while images are still arriving.
     */
    @SuppressLint("HandlerLeak")
    private Handler mProgressHandler = new Handler() {
        public void handleMessage(Message msg) {
            finishTakingPhotos();
        }
    };

    /**
     * Clears the switch lock one second after switchCupImage set it.
     */
    @SuppressLint("HandlerLeak")
    private Handler mSwitchDelayHandler = new Handler() {
        public void handleMessage(Message msg) {
            switchingImages = false;
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        ActivityUtils.forceLTRDirection(this);
        if (isPortraitOnly())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        super.onCreate(savedInstanceState);
        setContentView(2131492901);

        setTitle(KaaveFaliApplication.getAppContextWrapper().getString(2131821703));

        // INIT
        tellerImage = findViewById(R.id.reader);
        // Layout direction exists only from API 17; in an RTL layout the teller gets a different
        // background, and either one must be an AnimationDrawable for the cast and start below.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                tellerImage.setBackground(
                        ContextCompat.getDrawable(KaaveFaliApplication.getAppContextWrapper(),
                        2131230961));
            }
        }
        ((AnimationDrawable) tellerImage.getBackground()).start();
        virtualCupStage = (ImageView) findViewById(R.id.virtualcup_image);
        virtualCupRootView = findViewById(R.id.virtualcup_root);
        descBalloon = findViewById(R.id.description);
        progressBar = findViewById(R.id.progress);

        // Starting state: full cup picture, indeterminate progress bar (still hidden until
        // finishTakingPhotos shows it) and an empty set of fetched images.
        setting = VirtualCupSetting.DEFAULT;
        progressBar.setIndeterminate(true);
        step = VirtualCupStep.FULL_CUP;
        virtualCupStage.setImageResource(setting.getImageResourceId(VirtualCup.this.step));
        descBalloon.setImageResource(2131231296);
        imagesFetched = new HashSet<>();

        cancelButton = (ImageButton) findViewById(R.id.virtualcup_cancel_btn);
        // In AUTO mode a timer drives the steps and there is no cancel button; otherwise each tap
        // on the stage advances one step and cancel is offered.
        if (((KaaveFaliApplication) KaaveFaliApplication.getAppContext()).
                getVirtualCupRetrievalType() == KaaveFaliApplication.VirtualCupRetrieval.AUTO) {
            descBalloon.setImageResource(2131231299);

            // Removing before posting keeps a single pending copy of the self-reposting runnable;
            // onResume does the same, so onCreate followed by onResume still leaves only one
            // chain.
            autoSwitchHandler.removeCallbacks(autoSwitchRunnable);
            autoSwitchHandler.postDelayed(autoSwitchRunnable, 1000);

            cancelButton.setVisibility(View.GONE);
        } else {
            virtualCupStage.setOnClickListener(stageClickListener);

            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Cancel drops whatever virtual cup details storage holds before navigating up
                    // to the parent activity.
                    SubmissionWizardStorage.getInstance().removeVirtualCupDetails();
                    NavUtils.navigateUpFromSameTask(VirtualCup.this);
                }
            });
        }

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by CustomLanguage.init with the "activeLanguage" key before
        // the activity uses it, so resources resolve through that wrapper.
        super.attachBaseContext(CustomLanguage.init(new ContextWrapper(newBase), "activeLanguage"));
    }

    private View.OnClickListener stageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switchCupImage();
        }
    };

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so completion broadcasts
        // are handled only while the screen is in the foreground.
        IntentFilter intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.GET_VIRTUAL_CUP_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onVirtualCupRetrievalCompleted, intentFilter);
        if (((KaaveFaliApplication) KaaveFaliApplication.getAppContext()).
                getVirtualCupRetrievalType() == KaaveFaliApplication.VirtualCupRetrieval.AUTO) {
            autoSwitchHandler.removeCallbacks(autoSwitchRunnable);
            autoSwitchHandler.postDelayed(autoSwitchRunnable, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onVirtualCupRetrievalCompleted);
        // onResume posts the runnable again, so automatic switching restarts after a pause.
        if (autoSwitchHandler != null)
            autoSwitchHandler.removeCallbacks(autoSwitchRunnable);
    }

    /**
     * Start and stop are reported to the Tapjoy SDK in matching pairs.
     */
    public void onStart() {
        super.onStart();
        Tapjoy.onActivityStart(this);
    }

    public void onStop() {
        super.onStop();
        Tapjoy.onActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The runnable calls switchCupImage and reposts itself every second, so the chain runs until
     * onPause removes it.
     */
    Handler autoSwitchHandler = new Handler();
    Runnable autoSwitchRunnable = new Runnable(){
        public void run(){
            switchCupImage();

            autoSwitchHandler.postDelayed(this, 1000);
        }
    };

    private void switchCupImage() {
        // Returns early during the one-second lock, so a step is never skipped while the previous
        // fade is running.
        if (switchingImages) {
            return;
        }

        boolean isAutoAutoSwitchEnabled = ((KaaveFaliApplication) KaaveFaliApplication.getAppContext()).
                getVirtualCupRetrievalType() == KaaveFaliApplication.VirtualCupRetrieval.AUTO;

        // No cup animation once the photo preview has started
        boolean animate = !photoShooting;

        // Manual example: four taps take the cup from FULL_CUP to TURNED_CUP, and the fifth tap,
        // arriving at TURNED_CUP, calls finishTakingPhotos; the balloon text changes only in
        // manual mode, since AUTO mode keeps its own balloon.
        switch (step) {
            case FULL_CUP:
                step = VirtualCupStep.FIRST_SIP;
                if (!isAutoAutoSwitchEnabled)
                    descBalloon.setImageResource(2131231296);
                break;
            case FIRST_SIP:
                step = VirtualCupStep.SECOND_SIP;
                if (!isAutoAutoSwitchEnabled)
                    descBalloon.setImageResource(2131231296);
                break;
            case SECOND_SIP:
                step = VirtualCupStep.EMPTY_CUP;
                if (!isAutoAutoSwitchEnabled)
                    descBalloon.setImageResource(2131231297);
                break;
            case EMPTY_CUP:
                step = VirtualCupStep.TURNED_CUP;
                if (!isAutoAutoSwitchEnabled)
                    descBalloon.setImageResource(2131231298);
                break;
            // At the last step the cup is not animated; once waitingImages is set, the progress
            // handler loop owns the finishing instead.
            case TURNED_CUP:
                if (!waitingImages)
                    finishTakingPhotos();
                animate = false;
                break;
        }

        if (animate) {
            // GET PHOTOS
            if (!fetchingDetails && imagesFetched.size() < 3) {
                APIClientServiceHelperRemote.getInstance().getVirtualCup(KaaveFaliAPIClientRemote.VirtualCupSetting.DEFAULT);
                this.fetchingDetails = true;
            }

            // SET BACKGROUND COLOR
            virtualCupRootView.setBackgroundColor(
                    ContextCompat.getColor(KaaveFaliApplication.getAppContextWrapper(),
                            2131099701));

            // SWITCH IMAGES
            final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.virtualcup_cup_fade_in);
            // The new step's drawable is set only when the fade-out ends, so the old cup fades out
            // before the new one fades in.
            final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.virtualcup_cup_fade_out);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) { }
                public void onAnimationRepeat(Animation animation) { }
                public void onAnimationEnd(Animation animation) {
                    virtualCupStage.setImageResource(VirtualCup.this.setting.getImageResourceId(VirtualCup.this.step));
                    virtualCupStage.startAnimation(fadeIn);
                }
            });
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) { }
                public void onAnimationRepeat(Animation animation) { }
                public void onAnimationEnd(Animation animation) { }
            });
            virtualCupStage.startAnimation(fadeOut);
            // Lock and its one-second release are set together; every animated switch is followed
            // by exactly one unlock message.
            switchingImages = true;
            mSwitchDelayHandler.sendEmptyMessageDelayed(0, 1000);

        }
    }

    /**
     * Each constant holds a step-to-drawable map; DEFAULT has an entry for all five steps, so the
     * unboxing in getImageResourceId always finds a value.
     */
    public enum VirtualCupSetting {
        DEFAULT(new HashMap<VirtualCupStep, Integer>() {{
            put(VirtualCupStep.FULL_CUP, 2131231387);
            put(VirtualCupStep.FIRST_SIP, 2131231388);
            put(VirtualCupStep.SECOND_SIP, 2131231389);
            put(VirtualCupStep.EMPTY_CUP, 2131231390);
            put(VirtualCupStep.TURNED_CUP, 2131231391);
        }});

        Map<VirtualCupStep, Integer> imageMap;

        VirtualCupSetting(Map<VirtualCupStep, Integer> imageMap) {
            this.imageMap = imageMap;
        }

        public int getImageResourceId(VirtualCupStep step) {
            return imageMap.get(step);
        }
    }

    private BroadcastReceiver onVirtualCupRetrievalCompleted = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // A broadcast without a true "success" extra counts as failure and goes to the else
            // branch.
            if (intent.getBooleanExtra("success", false)) {

                final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                final SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();

                // The three URLs are read from storage, where the retrieval is expected to have
                // placed them before broadcasting.
                Map<Submission.ImageType, String> urls = new HashMap<Submission.ImageType, String>() {{
                    put(Submission.ImageType.CUP, storage.getVirtualImageUrl());
                    put(Submission.ImageType.CUPB, storage.getVirtualImageUrlBack());
                    put(Submission.ImageType.PLT, storage.getVirtualImageUrlPlate());
                }};

                try {
                    // Each type starts its own download; they finish independently and in any
                    // order, and each one adds itself to imagesFetched on success.
                    for (final Submission.ImageType imageType : urls.keySet()) {
                        String url = urls.get(imageType);
                        HTTPHelper.getInstance().downloadFile(url, new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                LogUtils.LOGD(TAG, "Downloaded virtual " + imageType +" image file...");

                                try {
                                    // The full image is decoded with 800 passed to
                                    // readBitmapInByteArray, and the thumbnail is derived from it
                                    // with 400 passed to scaleBothDimensions.
                                    Bitmap imgCup = ImageUtils.readBitmapInByteArray(binaryData, 800);
                                    Bitmap imgThumb = ImageUtils.scaleBothDimensions(imgCup, 400);
                                    LogUtils.LOGD(TAG, "Image (w x h)=(" +
                                            imgThumb.getWidth() + " x " + imgThumb.getHeight() + ")");
                                    // The full image is saved as a file per type; the switch then
                                    // stores the matching thumbnail, marking the cup thumb's
                                    // source as VIRTUAL.
                                    SubmissionWizardStorage.getInstance().setImageFile(app, imageType, imgCup);
                                    switch (imageType) {
                                        case CUP:
                                            SubmissionWizardStorage.getInstance().setImgCupThumb(imgThumb, AddSubmissionFragment.PhotoSource.VIRTUAL);
                                            break;
                                        case CUPB:
                                            SubmissionWizardStorage.getInstance().setImgCupBackThumb(imgThumb);
                                            break;
                                        case PLT:
                                            SubmissionWizardStorage.getInstance().setImgPlateThumb(imgThumb);
                                            break;
                                    }
                                }
                                catch (Exception exp) {
                                    LogUtils.LOGE(TAG, exp.getMessage());
                                    KaaveCrash.getInstance().log(exp);
                                    // A decode or storage error ends the fetch without adding the
                                    // type, so the set stays below three and finishTakingPhotos
                                    // ends with the error toast.
                                    fetchingDetails = false;
                                    return;
                                }
                                // Type is recorded only after both the file and thumbnail were
                                // stored.
                                imagesFetched.add(imageType);

                                // The third success logs the assets event and ends the fetch;
                                // since it is a set, a repeated type cannot push the count past
                                // three.
                                if (imagesFetched.size() == 3) {
                                    Bundle params = new Bundle();
                                    params.putString("type", AddSubmissionFragment.PhotoSource.VIRTUAL.name().toLowerCase(Locale.US));
                                    KaaveAnalytics.getInstance(app).logEvent("submission_assets",params);
                                    fetchingDetails = false;
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                LogUtils.LOGE(TAG, "Virtual " + imageType + " image file download failed.");
                                // Any single failed download ends the fetch state, even if other
                                // downloads are still running.
                                fetchingDetails = false;
                            }

                            @Override
                            public void onProgress(long downloaded, long total) {
                                LogUtils.LOGD(TAG, "Downloading virtual image file " + imageType + ": " + downloaded + "/" + total);
                            }
                        });
                    }
                } catch (Exception exp) {
                    LogUtils.LOGE(TAG, exp.getMessage());
                    KaaveCrash.getInstance().log(exp);
                }
            } else {
                // A failed retrieval ends the fetch and clears stored virtual cup details.
                fetchingDetails = false;
                SubmissionWizardStorage.getInstance().removeVirtualCupDetails();
            }
        }
    };

    private void finishTakingPhotos() {

        // While a fetch is in flight, cancel is hidden and progress shown, and the method
        // reschedules itself each second; with progressDuration 0 through 59 it waits, so the 61st
        // call, seeing 60, stops waiting and falls through.
        if (fetchingDetails) {
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            if (progressDuration++ < 60) {
                waitingImages = true;
                mProgressHandler.sendEmptyMessageDelayed(0, 1000);
                return;
            }
        }

        // Fewer than three stored images, whether from failure or from timing out, ends the screen
        // with a toast and cleared details.
        if (imagesFetched.size() != 3) {
            Toast.makeText(this, getString(2131821799), Toast.LENGTH_LONG).show();
            LogUtils.LOGE(TAG, "Virtual Cup image fetching is failed!");
            KaaveCrash.getInstance().log("Virtual Cup image fetching is failed!");
            SubmissionWizardStorage.getInstance().removeVirtualCupDetails();
            NavUtils.navigateUpFromSameTask(this);
            return;
        }

        // Guard against restarting the preview when this method is reached again from the timer or
        // a tap.
        if (!photoShooting) {

            photoShooting = true;

            virtualCupRootView.setBackgroundColor(
                    ContextCompat.getColor(KaaveFaliApplication.getAppContextWrapper(),
                            2131100107));

            final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.virtualcup_photo_fade_in);
            final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.virtualcup_photo_fade_out);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) { }
                public void onAnimationRepeat(Animation animation) { }
                public void onAnimationEnd(Animation animation) {
                    // Each fade-out advances to the next photo and loads it from the stored file;
                    // CUP, CUPB and PLT are shown once each, in that order.
                    if (visiblePhoto == null) {
                        visiblePhoto = Submission.ImageType.CUP;
                    } else if (visiblePhoto == Submission.ImageType.CUP) {
                        visiblePhoto = Submission.ImageType.CUPB;
                    } else if (visiblePhoto == Submission.ImageType.CUPB) {
                        visiblePhoto = Submission.ImageType.PLT;
                    }

                    virtualCupStage.setImageURI(Uri.fromFile(
                            SubmissionWizardStorage.getInstance().getImageFile(VirtualCup.this, visiblePhoto)));
                    virtualCupStage.startAnimation(fadeIn);
                }
            });
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) { }
                public void onAnimationRepeat(Animation animation) { }
                public void onAnimationEnd(Animation animation) {
                    // Fade-in of the plate photo ends the screen; any earlier photo triggers
                    // another fade-out, which chains the sequence.
                    if (visiblePhoto == Submission.ImageType.PLT) {
                        NavUtils.navigateUpFromSameTask(VirtualCup.this);
                    } else {
                        virtualCupStage.startAnimation(fadeOut);
                    }
                }
            });
            virtualCupStage.startAnimation(fadeOut);
        }
    }

    /**
     * Back press is consumed with no action, so this screen is left only through cancel, the error
     * path or the end of the photo preview.
     */
    @Override
    public void onBackPressed() {
    }
}
