/*
 * Shows one template as a full-screen page: a remote image, invisible tap areas over action
 * frames, optional coupon text, input fields, a scrolling HTML description, and info and
 * screenshot buttons. newInstance packs the template and access token into arguments. onCreate
 * reads them back, onCreateView builds the views from the template and starts the image load, and
 * onActivityCreated adds the two arrow hints that visible() later animates. Taps go through
 * handleButtonClick, which broadcasts the action inside the app, reports it through the host
 * activity, then takes a screenshot, calls, opens a link or closes, depending on the value type.
 * When a description exists, the loaded image is blurred on a worker thread, and the blurred copy
 * fades in as the description scrolls over it.
 */
package com.zennenix.sdk.ui.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zennenix.sdk.R;
import com.zennenix.sdk.di.component.ZennenixSdkComponent;
import com.zennenix.sdk.model.ZennenixAction;
import com.zennenix.sdk.model.ZennenixRect;
import com.zennenix.sdk.model.ZennenixTemplateField;
import com.zennenix.sdk.model.ZennenixTemplateModel;
import com.zennenix.sdk.model.ZennenixVisibleInterface;
import com.zennenix.sdk.ui.activity.ZennenixMainActivity;
import com.zennenix.sdk.ui.activity.ExitAppActivity;
import com.zennenix.sdk.ui.adapter.ZennenixHtmlAdapter;
import com.zennenix.sdk.ui.view.Blur;
import com.zennenix.sdk.util.ZennenixConfig;
import com.zennenix.sdk.util.ZennenixConstant;
import com.zennenix.sdk.util.ZennenixInstance;
import com.zennenix.sdk.util.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * The instance is retained across configuration changes (see onCreate). The template, the flags
 * and the cached bitmaps therefore outlive a rebuilt view, while rootView and the views found
 * through it are replaced on each onCreateView.
 */
@TargetApi(18)
public class DummySectionFragment extends Fragment implements ZennenixVisibleInterface {

    /**
     * Request codes passed to ActivityCompat.requestPermissions. The requests are made on the host
     * activity, so the permission results are delivered to that activity, not to this fragment.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_REQUEST_CALL = 2;
    private static final int PERMISSION_REQUEST_CALL_ACTION = 3;
    /**
     * Request code for the link started with startActivityForResult on the host activity. It
     * shares the value 1 with the storage permission code, but activity results and permission
     * results arrive through different callbacks.
     */
    private static final int URL_REQUEST = 1;
    private final String TAG = "DummySectionFragment";
    /**
     * Null until onAttach finds a ZennenixMainActivity host. Both uses check for null first.
     */
    private ScreenShotActionListener screenShotActionListener;

    private ImageView mZennenixFragmentNormalImageView;
    private ImageView mZennenixFragmentBlurredImageView;

    /**
     * Inflated in onCreateView and cleared in onDestroyView. The builder methods and
     * onActivityCreated find the layout through it, so they must run while the view exists.
     */
    private View rootView;

    private ZennenixTemplateModel template;
    private String accessToken;
    private String templateGuid;

    /**
     * Blurred copy of the template image, produced by createSetBlurredImage. updateView reuses it
     * instead of blurring again.
     */
    private Bitmap mImageBlurred;
    /**
     * Set only when a description is present (willUseBlur), once the image finishes loading. The
     * blur always works from this bitmap.
     */
    private Bitmap mImageNormal;
    private ProgressBar mZennenixProgressBar;
    private ImageView right;
    private ImageView left;
    /**
     * Set when a description action is processed. It decides whether the loaded image is kept and
     * blurred.
     */
    private boolean willUseBlur = false;
    /**
     * True when any action has type description. When it is true, action tap areas are not placed.
     */
    private boolean hasDescription = false;
    private int mScreenWidth;
    /**
     * Height of the empty list header, 80 percent of the screen height. It is also the basis of
     * the blur fade distance in onScroll.
     */
    private int mTextViewTargetHeight;
    /**
     * Opacity of the blurred image, derived from the scroll position in onScroll and clamped to at
     * most 1.
     */
    private float alpha;
    private View listContainer;
    SharedPreferences mSharedPreferences;

    public DummySectionFragment() {
    }

    /**
     * Asks for CALL_PHONE through the given context, or triggers the call at once when the
     * permission is already granted. The context is cast to Activity, so any other context throws
     * ClassCastException. Request code 2 goes with this request.
     */
    private void checkPermissionForCall(Context context){

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CALL_PHONE)) {
                //TODO show explanatory dialog and ask for request permission for call again
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.CALL_PHONE},
                        PERMISSION_REQUEST_CALL);
            } else{
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.CALL_PHONE},
                        PERMISSION_REQUEST_CALL);}
        }
        else{
            // When the permission is already granted, the host performs the call. Without a
            // listener, nothing happens.
            if (screenShotActionListener != null) screenShotActionListener.triggerCall();
        }

    }

    /**
     * Same pattern as the call check, but for WRITE_EXTERNAL_STORAGE with request code 1. When the
     * permission is already granted, the host takes the screenshot.
     */
    private void checkPermissionForScreenShot(){
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //TODO show explanatory dialog and ask for request permission for write to storage again
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            if(screenShotActionListener!=null)
            screenShotActionListener.triggerScreenShot();
        }
    }

    /**
     * Blurs mImageNormal off the main thread with radius 24, then posts the result to the UI
     * thread, because setBlurredImageView touches views. A blur failure yields null, which
     * setBlurredImageView ignores, so the blurred view keeps its previous state. Nothing is posted
     * if the fragment was detached during the blur, because getActivity() is then null.
     */
    private void createSetBlurredImage() {
        if (mImageNormal != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap blurred;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    try {
                        options.inSampleSize = 16;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        blurred = Blur.fastblur(getActivity(), mImageNormal, 24);
                    } catch (Exception e) {
                        e.printStackTrace();
                        blurred = null;
                    }

                    try {
                        if (getActivity() != null) {
                            final Bitmap result = blurred;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setBlurredImageView(result);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Adds a transparent button over the action's frame, enlarging the tap area by a margin on
     * every side: 10 dp for the close button and 5 dp for others. At density 2, a 5 dp margin is
     * 10 px, so a frame at x 100 with width 200 gives left 90 and width 220. Frame values are used
     * directly as pixels, and an action without a frame gets no button.
     */
    private void generateZennenixButton(final ZennenixAction action, ZennenixConstant.ZennenixActionButtonType buttonType) {
        RelativeLayout fragmentLayout = (RelativeLayout) rootView.findViewById(R.id.dummy_fragment_layout);

        ZennenixRect frame = action.getFrame();
        if (frame != null) {
            // invisible button
            final Button actionButton = new Button(getActivity().getApplicationContext());

            float scale = getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
            float deviation = 0;
            float px = (buttonType.equals(ZennenixConstant.ZennenixActionButtonType.ZENNENIX_CLOSE_BUTTON)) ? 10 : 5;

            deviation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    px, getResources().getDisplayMetrics());

            int frameLeft = Math.round(frame.getX() - deviation);
            int frameRight = Math.round(frame.getX() + frame.getW() + deviation);
            int frameTop = Math.round(frame.getY() - deviation);
            int frameBottom = Math.round(frame.getY() + frame.getH() + deviation);


            // The size is the difference between the rounded padded edges. The margins place the
            // button's top-left corner inside the RelativeLayout.
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(frameRight - frameLeft, frameBottom - frameTop);
            params.topMargin = frameTop;
            params.leftMargin = frameLeft;

            switch (buttonType) {
                case ZENNENIX_ACTION_BUTTON:
                    // hide button
                    actionButton.setBackgroundColor(0x00FFFFFF);

                    // For call actions, the permission is requested when the button is placed,
                    // with code 3. A tap still passes through checkPermissionForCall, which asks
                    // again if the permission is not granted.
                    if (action.getValueType() != null && action.getValueType().equals("CALL")) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            //TODO show explanatory dialog and ask for request permission for call again
                            ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                    Manifest.permission.CALL_PHONE);
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_ACTION);
                        }
                    }

                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleButtonClick(action.getValueType(), action.getValue());
                        }
                    });
                    break;
                // The close area sends the fixed value closeButton instead of the action's value.
                // handleButtonClick treats that value as the signal to leave.
                case ZENNENIX_CLOSE_BUTTON:
                    // hide button
                    actionButton.setBackgroundColor(0x00FFFFFF);

                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleButtonClick(action.getValueType(), "closeButton");
                        }
                    });
                    break;
            }

            actionButton.setLayoutParams(params);
            fragmentLayout.addView(actionButton);
        }
    }

    /**
     * Adds an input view over a template field's frame, padded by 5 dp like the action buttons.
     * Type textField becomes a single-line EditText and ratingField becomes a five-star RatingBar;
     * any other type adds nothing. Colors are hex strings without a leading #, so FF0000 is parsed
     * as #FF0000. A value that Color.parseColor rejects throws IllegalArgumentException out of
     * this method.
     */
    private void generateZennenixView(ZennenixTemplateField field) {
        RelativeLayout fragmentLayout = (RelativeLayout) rootView.findViewById(R.id.dummy_fragment_layout);
        ZennenixRect frame = field.getProperties().getFrame();
        View view = null;
        if (frame != null) {

            float scale = 5;
            float deviation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    scale, getResources().getDisplayMetrics());

            int frameLeft = Math.round(frame.getX() - deviation);
            int frameRight = Math.round(frame.getX() + frame.getW() + deviation);
            int frameTop = Math.round(frame.getY() - deviation);
            int frameBottom = Math.round(frame.getY() + frame.getH() + deviation);


            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(frameRight - frameLeft, frameBottom - frameTop);
            params.topMargin = frameTop;
            params.leftMargin = frameLeft;


            switch (field.getType()) {
                case "textField":
                    view = new EditText(getActivity());
                    int foregroundColor = Color.parseColor("#" + field.getProperties().getFontColor());
                    int backgroundColor = Color.parseColor("#" + field.getProperties().getBackgroundColor());
                    // The font size arrives as a string such as 24px, and stripping px leaves 24.
                    // Anything that is not a whole number after stripping throws
                    // NumberFormatException.
                    int fontSize = Integer.valueOf(field.getProperties().getFontSize().replace("px", ""));
                    ((EditText) view).setSingleLine();
                    ((EditText) view).setText(field.getDefaultValue());
                    ((EditText) view).setTextColor(foregroundColor);
                    ((EditText) view).setBackgroundColor(backgroundColor);
                    ((EditText) view).setHint(field.getPlaceHolder());
                    if (field.getIsPassword() == 1) {
                        ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    // A positive size is converted from pixels through ZennenixConfig and applied
                    // as the text size. Zero or a negative size falls back to 22 sp.
                    if (fontSize > 0)
                        ((EditText) view).setTextSize(ZennenixConfig.convertPixelsToDp(fontSize, getActivity()));
                    else
                        ((EditText) view).setTextSize(22);
                    break;
                case "ratingField":
                    view = new RatingBar(getActivity());
                    int backColor ;
                        // Ratings accept the literal TRANSPARENT as well as a hex color.
                        if(field.getProperties().getBackgroundColor().equals("TRANSPARENT"))
                            backColor = Color.TRANSPARENT;
                        else
                            backColor = Color.parseColor("#" + field.getProperties().getBackgroundColor());

                    ((RatingBar)view).setIsIndicator(false);
                    ((RatingBar)view).setNumStars(5);
                    ((RatingBar)view).setRating(Float.parseFloat(field.getDefaultValue()));
                    ((RatingBar)view).setStepSize((field.getAllowHalf()==1)?(float)0.5:(float)1.0);
                    ((RatingBar)view).setBackgroundColor(backColor);
                    break;
            }
            if(view!=null) {
                view.setLayoutParams(params);
                fragmentLayout.addView(view);
            }
        }
    }

    /**
     * Handles every tap area. It broadcasts the action within this app, reports it to the server
     * through the host activity, marks the template as no longer visible, then acts on the value
     * type. numberToCall carries the action value for every type, such as a link for URL or
     * closeButton for the close area. The SS, CALL and URL types and the close marker are checked
     * one after another, not as exclusive branches. The host must be a ZennenixMainActivity, or
     * the casts throw.
     */
    private void handleButtonClick(String valueType, final String numberToCall) {
        // Taps that arrive after the activity is destroyed are ignored before any broadcast or
        // report.
        if (getActivity().isDestroyed()) return;

        try
        {
            // Construct data
            Intent intent = new Intent("com.zennenix.sdk.templateresultaction");
            intent.putExtra("ZENNENIX_ACTION_TYPE", valueType);
            intent.putExtra("ZENNENIX_ACTION_VALUE", numberToCall);
            // Explicit to this app, so its manifest receiver gets it on Android 8 and later.
            intent.setPackage(getActivity().getPackageName());
            // A failure while building or sending the broadcast is logged, and handling continues
            // with the server report.
            getActivity().getApplicationContext().sendBroadcast(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Failed to broadcast template result. Displayed template is null or has no actions!");
        }

        ((ZennenixMainActivity) getActivity()).notifyServer(
                numberToCall,
                template.getImageGuid(),
                ZennenixConstant.ZennenixNotifyServerType.ZENNENIX_NOTIFY_TEMPLATE_EVENT);

        // Cleared on every tap that gets this far, whatever the type.
        ZennenixInstance.sharedInstance().setDidTemplateVisible(false);
        if (valueType != null && valueType.equals("SS")) {
            checkPermissionForScreenShot();

        }
        if (valueType != null && valueType.equals("CALL")) {

            // The value is stored in the activity's static field before the permission check. A
            // null or empty value skips the check and the call.
            ZennenixMainActivity.numberToCall = numberToCall;
            if (ZennenixMainActivity.numberToCall != null && !ZennenixMainActivity.numberToCall.isEmpty()) {
                checkPermissionForCall(getActivity());
            }
        }
        if (valueType != null && valueType.equals("URL") && numberToCall != null) {
            // Build Your Customization Intent
            Intent customIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(numberToCall.trim()));
            // Links that do not contain play.google.com are pinned to a fixed browser package. If
            // that package is missing, ActivityNotFoundException leads to a second try with no
            // package, so the system resolves a handler.
            if (!numberToCall.contains("play.google.com"))
                customIntent.setPackage("com.android.chrome");
            customIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                getActivity().startActivityForResult(customIntent, URL_REQUEST);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                try {
                    // Try to let user pick the browser in case Chrome is unavailable
                    customIntent.setPackage(null);
                    getActivity().startActivityForResult(customIntent, URL_REQUEST);
                } catch (Exception recE) {
                    recE.printStackTrace();
                }
            }
            // After launching, the host activity is finished, so the template closes whether or
            // not a handler was found.
            if (!getActivity().isDestroyed()) {
                getActivity().finish();
            }
        }
        // "closeButton" is the value the close tap area sends, so it is not a real action value.
        // A null value never matches it.
        if ("closeButton".equals(numberToCall)) {
            // When the stored flag says the host app is running, only this activity is finished.
            // Otherwise the whole application is exited through ExitAppActivity. The flag reads as
            // false when it is absent.
            if (mSharedPreferences.getBoolean("ZENNENIX_IS_HOST_APP_RUNNING", false)) {
                if (!getActivity().isDestroyed()) {
                    getActivity().finish();
                }
            } else {
                ExitAppActivity.exitApplication(getActivity());
            }
            // The animation call is skipped once the activity is destroyed.
            if (!getActivity().isDestroyed()) {
                ((ZennenixMainActivity) getActivity()).setAnimation();
            }
        }
    }

    /**
     * Reports a feedback choice for the shown template as a template-info event, unlike the
     * template-event type that handleButtonClick uses for taps.
     */
    private void makeNotifyClientRequest(final String infoType) {
        ((ZennenixMainActivity) getActivity()).notifyServer(
                infoType,
                template.getImageGuid(),
                ZennenixConstant.ZennenixNotifyServerType.ZENNENIX_NOTIFY_TEMPLATE_INFO);
    }

    /**
     * Returns a new instance of this fragment for the given template.
     */

    public static DummySectionFragment newInstance(ZennenixTemplateModel inputTemplate, String accessToken) {
        // The template goes in as a Parcelable and the token as a string, under the same keys that
        // onCreate reads back. The two methods must keep these keys in step.
        DummySectionFragment fragment = new DummySectionFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.zennenix.template.content.single", inputTemplate);
        args.putString("ZENNENIX_ACCESS_TOKEN", accessToken);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null bitmap is ignored, so a failed blur leaves the previous image. The view becomes
     * visible only when a bitmap arrives, and onScroll then sets its opacity.
     */
    private void setBlurredImageView(Bitmap blurredImage) {
        if (blurredImage != null) {
            mImageBlurred = blurredImage;
            if (mZennenixFragmentBlurredImageView != null) {
                mZennenixFragmentBlurredImageView.setImageBitmap(mImageBlurred);
                mZennenixFragmentBlurredImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * First step of the info-button feedback flow. The positive button reports infoLike and shows
     * the thanks message, the negative button opens the reason list, and the neutral button
     * reports infoClose. The dialog cannot be cancelled with back or an outside tap, so one of the
     * three buttons must close it.
     */
    private void showFeedbackDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.feedbackInfoTitle)
                .setMessage(R.string.feedbackInfoMessage)
                .setPositiveButton(R.string.feedbackInfoPositive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        makeNotifyClientRequest("infoLike");
                        showFeedbackDialogThanks();
                    }
                })
                .setNegativeButton(R.string.feedbackInfoNegative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        showFeedbackDialogNegative();
                    }
                })
                .setNeutralButton(R.string.feedbackInfoClose, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        makeNotifyClientRequest("infoClose");
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Offers three reasons whose positions map to infoHideAlways, infoHideIrrelevant and
     * infoHideDisturbing, so the item order here must match that mapping. No item is preselected
     * (-1). Cancel reports infoHideCancel and shows no thanks.
     */
    private void showFeedbackDialogNegative() {
        String[] listItems = new String[]{
                getActivity().getString(R.string.feedbackInfoNegativeAlways),
                getActivity().getString(R.string.feedbackInfoNegativeIrrelevant),
                getActivity().getString(R.string.feedbackInfoNegativeDisturbing),
        };
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.feedbackInfoNegative)
                .setSingleChoiceItems(listItems, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Stays empty only if an index outside 0 to 2 arrives, and is then
                        // reported as an empty string.
                        String infoType = "";
                        if (whichButton == 0)
                            infoType = "infoHideAlways";
                        else if (whichButton == 1)
                            infoType = "infoHideIrrelevant";
                        else if (whichButton == 2)
                            infoType = "infoHideDisturbing";
                        makeNotifyClientRequest(infoType);
                        showFeedbackDialogThanks();
                    }
                })
                .setNegativeButton(R.string.feedbackInfoCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        makeNotifyClientRequest("infoHideCancel");
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Shows a thanks message that closes itself after 1000 ms. The dismiss listener removes the
     * pending runnable, so a manual close does not leave the timer queued. The isShowing check
     * covers a run that fires anyway.
     */
    private void showFeedbackDialogThanks() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.feedbackInfoThanks);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final Handler handler = new Handler();
        final Runnable dismissRunnable = new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(dismissRunnable);
            }
        });
        handler.postDelayed(dismissRunnable, 1000);
    }

    /**
     * Reapplies the cached images to fresh views: first the normal bitmap, then the blurred one if
     * it already exists, or a new blur when a description needs it. The progress bar is hidden in
     * every case, even when there is no image.
     */
    private void updateView(int viewportWidth) {
        if (mImageNormal != null) {
            if (mZennenixFragmentNormalImageView != null) {
                mZennenixFragmentNormalImageView.setImageBitmap(mImageNormal);
            }
            if (mImageBlurred != null) {
                setBlurredImageView(mImageBlurred);
            } else if (willUseBlur) {
                createSetBlurredImage();
            }
        }
        mZennenixProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Adds two arrow images at the vertical center of the layout, one at the right edge and one at
     * the left, hidden until visible() shows them. They are added after the views from
     * onCreateView, so they draw above them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        right = new ImageView(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        right.setLayoutParams(params);
        right.setImageResource(R.drawable.right);
        right.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Image alpha 120 of 255 leaves the arrow about half opaque. The padding enlarges the dark
        // overlay background around it.
        right.setImageAlpha(120);
        right.setPadding(10, 30, 10, 30);

        left = new ImageView(getActivity());
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        left.setLayoutParams(params);
        left.setImageResource(R.drawable.left);
        left.setScaleType(ImageView.ScaleType.FIT_CENTER);
        left.setImageAlpha(120);
        left.setPadding(10, 30, 10, 30);

        final RelativeLayout fragmentLayout = (RelativeLayout) rootView.findViewById(R.id.dummy_fragment_layout);
        right.setBackgroundColor(getResources().getColor(R.color.zennenix_color_blackoverlay));
        left.setBackgroundColor(getResources().getColor(R.color.zennenix_color_blackoverlay));
        fragmentLayout.addView(right);
        fragmentLayout.addView(left);

        right.setVisibility(View.INVISIBLE);
        left.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs the SDK component's injection on this fragment on every attach, before the host
        // check.
        ZennenixSdkComponent.getBaseComponent().inject(this);
        try {
            // The listener is set only for a ZennenixMainActivity host. Otherwise it stays null, and
            // screenshot and call triggers are skipped.
            if(context instanceof ZennenixMainActivity)
                screenShotActionListener = (ScreenShotActionListener) context;
        } catch (ClassCastException e) {
            Log.e("DummySectionFragment", "Failed to cast context to ZennenixMainActivity, screenshots may not work!");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance, onCreate runs once per fragment object, so the template and
        // token are read from the arguments only at first creation.
        setRetainInstance(true);
        try {
            // A missing Bundle or an unreadable parcel is printed and leaves template null. In
            // that case onCreateView builds only the bare layout, with the progress bar left
            // visible.
            template = getArguments().getParcelable("com.zennenix.template.content.single");
        } catch (Exception e) {
            e.printStackTrace();
        }

        accessToken = null;
        try {
            accessToken = getArguments().getString("ZENNENIX_ACCESS_TOKEN");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mScreenWidth = ImageUtils.getScreenWidth(getActivity());
        rootView = inflater.inflate(R.layout.zennenix_main_fragment, container, false);
        rootView.setBackgroundColor(Color.BLACK);
        mZennenixFragmentNormalImageView = (ImageView) rootView.findViewById(R.id.zennenix_fragment_imageview_normal);
        mZennenixFragmentBlurredImageView = (ImageView) rootView.findViewById(R.id.zennenix_fragment_imageview_blurred);

        mZennenixProgressBar = (ProgressBar) rootView.findViewById(R.id.zennenixFragmentProgressBar1);
        mZennenixProgressBar.setVisibility(View.VISIBLE);

        if (template != null) {
            // Marks the template as shown in the shared instance. onDestroyView and each handled
            // tap clear this mark.
            ZennenixInstance.sharedInstance().setDidTemplateVisible(true);
            // Mandatory information
            try {
                templateGuid = template.getImageGuid();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Check for CTAs
            ArrayList<ZennenixAction> actions = null;
            try {
                actions = template.getActions();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (actions != null) {


                rootView.findViewById(R.id.dummy_fragment_layout);
                // A first pass looks for any description action, so action tap areas are left out
                // wherever the description sits in the list.
                for (ZennenixAction blAction : actions) {
                    if (blAction.getType().equals("description")) {
                        hasDescription = true;
                        break;
                    }
                }
                int j = 0;
                for (ZennenixAction blAction : actions) {
                    // A coupon action with a non-empty value places the layout's coupon TextView
                    // on the action's frame. The text color comes from valueType with every #
                    // removed and one added back, so #00FF00 and 00FF00 both parse as #00FF00.
                    if (blAction.getType().equals("couponCodeAction") && !blAction.getValue().equals("")) {
                        // show coupon code at the frame of the action
                        String defaultText = blAction.getValue();
                        int foregroundTextColor = Color.parseColor("#" + blAction.getValueType().replace("#", ""));

                        TextView textView = (TextView) rootView.findViewById(R.id.zennenix_couponview);
                        ZennenixRect frame = blAction.getFrame();
                        if (frame != null && textView != null) {
                            textView.setVisibility(View.VISIBLE);
                            textView.setX(frame.getX());
                            textView.setY(frame.getY());
                            textView.setWidth((int) frame.getW());
                            textView.setHeight((int) frame.getH());
                        } else {
                            // Without a frame the coupon is skipped. With a frame but no TextView
                            // in the layout, the text setup below is skipped by its null check.
                            if (frame == null)
                                continue;
                        }
                        if (defaultText != null && !defaultText.isEmpty() && textView != null) {
                            textView.setText(defaultText);
                            textView.setTextColor(foregroundTextColor);
                            if (blAction.getFontSize() > 0)
                                textView.setTextSize(blAction.getFontSize());
                            else
                                textView.setTextSize(22);
                        }
                    } else if (blAction.getType().equals("description")) {
                        // The description becomes a single-row list under an empty header 80
                        // percent of the screen tall, so the text starts low and scrolls up over
                        // the image. On a 2000 px screen the header is 1600 px.
                        String htmlString = blAction.getValue();

                        mTextViewTargetHeight = (int) (ImageUtils.getScreenHeight(getActivity()) * 0.8f);
                        listContainer = new View(getActivity());
                        listContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, mTextViewTargetHeight));
                        ListView lv = (ListView) rootView.findViewById(R.id.zennenix_fragment_listview);
                        // Added as a non-selectable header before setAdapter is called.
                        lv.addHeaderView(listContainer, null, false);
                        String[] inp = {""};
                        if (!htmlString.isEmpty())
                            inp[0] = htmlString;
                        else
                            inp[0] = "";

                        ZennenixHtmlAdapter adapter = new ZennenixHtmlAdapter(getActivity(), R.id.zennenix_fragment_listview, inp);
                        adapter.setGuidParameter(template.getImageGuid());
                        lv.setAdapter(adapter);
                        lv.setItemsCanFocus(true);
                        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                // fade in the blurred image as the description scrolls up
                                alpha = (-listContainer.getTop() / ((float) mTextViewTargetHeight * 0.7f));
                                if (alpha > 1) alpha = 1;
                                mZennenixFragmentBlurredImageView.setAlpha(alpha);
                            }
                        });
                        // Enables blurring after the load and drops any old blurred bitmap, so a
                        // new one is made from the loaded image.
                        willUseBlur = true;
                        mImageBlurred = null;

                    } else if (blAction.getType().equals("action")) {
                        // invisible button
                        new StringBuilder("placing OK button buttonCount").append(++j);

                        // Action tap areas are placed only for templates without a description.
                        // Close areas are placed in either case.
                        if (!hasDescription)
                            generateZennenixButton(blAction, ZennenixConstant.ZennenixActionButtonType.ZENNENIX_ACTION_BUTTON);

                    } else if (blAction.getType().equals("closeButton")) {
                        new StringBuilder("placing CLOSE button buttonCount").append(++j);
                        generateZennenixButton(blAction, ZennenixConstant.ZennenixActionButtonType.ZENNENIX_CLOSE_BUTTON);
                    }
                }
            }

            // Check for TextFields
            ArrayList<ZennenixTemplateField> fields = null;
            try {
                fields = template.getFields();

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fields != null) {
                // Fields are added after the action buttons, so a field draws above a button where
                // their frames overlap.
                for (ZennenixTemplateField field : fields) {
                    generateZennenixView(field);
                }
            }

            // Set visibility by display informations for "i" and "camera" buttons
            try {
                final Button infoButton = (Button) rootView.findViewById(R.id.zennenixInfoButton);
                final Button cameraButton = (Button) rootView.findViewById(R.id.zennenixScreenshotButton);
                // The flags are strings, and only the exact value true shows a button. A null flag
                // throws inside this try; the exception is printed and setup of the remaining
                // button stops there.
                String infoVisibilityFlag = template.getInfoVisibilityFlag();
                String ssVisibilityFlag = template.getSsVisibilityFlag();
                if (infoVisibilityFlag.equals("true")) {
                    infoButton.setVisibility(View.VISIBLE);
                    infoButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            showFeedbackDialog();
                        }
                    });

                    // Brought to front so the button stays above the tap areas and fields added
                    // earlier.
                    infoButton.bringToFront();
                    rootView.requestLayout();
                    rootView.invalidate();
                } else {
                    infoButton.setVisibility(View.GONE);
                    infoButton.setEnabled(false);
                }

                if (ssVisibilityFlag.equals("true")) {
                    cameraButton.setVisibility(View.VISIBLE);
                    cameraButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            checkPermissionForScreenShot();
                        }
                    });

                    cameraButton.bringToFront();
                    rootView.requestLayout();
                    rootView.invalidate();
                } else {
                    cameraButton.setVisibility(View.GONE);
                    cameraButton.setEnabled(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (template != null) {
            // Cleared before loading. It is set again only when a description needs the blur.
            mImageNormal = null;

            String url = template.getTemplateImage();

            ImageLoader imageLoader = ImageLoader.getInstance();

            // The image is loaded into the normal image view, scaled exactly to its size and
            // cached on disk. It is decoded as RGB_565 (2 bytes per pixel instead of 4) and fades
            // in over 333 ms, and the view is cleared before each load.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .postProcessor(null)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(333))
                    .build();

            ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The progress bar is hidden only on success. On failure or cancel it stays
                    // visible.
                    mZennenixProgressBar.setVisibility(View.INVISIBLE);
                    // Without a description, the loaded bitmap is not kept, so no blur runs and
                    // mImageNormal stays null.
                    if (willUseBlur) {
                        mImageNormal = loadedImage;
                        createSetBlurredImage();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            };


            imageLoader.displayImage(url, mZennenixFragmentNormalImageView, options, imageLoadingListener);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clears the visible mark and drops the bitmap and root view references. With a retained
        // instance, these would otherwise hold the old view tree until the next onCreateView.
        super.onDestroyView();
        ZennenixInstance.sharedInstance().setDidTemplateVisible(false);


        // release bitmaps
        if (mImageNormal != null) {
            mImageNormal = null;
        }
        if (mImageBlurred != null) {
            mImageBlurred = null;
        }

        rootView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void visible(int animIndex) {
        Animation animBlink = AnimationUtils.loadAnimation(getActivity(), R.anim.arrow_fade);
        switch (animIndex) {
            case 0:
                right.setVisibility(View.VISIBLE);
                right.startAnimation(animBlink);
                break;
            case 1:
                right.setVisibility(View.VISIBLE);
                right.startAnimation(animBlink);
            case 2:
                left.setVisibility(View.VISIBLE);
                left.startAnimation(animBlink);
                break;
        }
    }

    /**
     * Implemented by the host activity. Only set when the host is a ZennenixMainActivity.
     */
    public interface ScreenShotActionListener{
        /**
         * Called when a screenshot is requested and the storage permission is already granted.
         */
        void triggerScreenShot();
        /**
         * Called when a call is requested and CALL_PHONE is already granted. The value is in
         * ZennenixMainActivity.numberToCall by then.
         */
        void triggerCall();
    }
}
