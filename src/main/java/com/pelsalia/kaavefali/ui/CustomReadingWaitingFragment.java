/*
 * Runs the screen where a user asks a teller to read a stored submission, either as free text, as
 * two chosen tags, or as a chat, at a standard or expedited pace. onCreateView loads the
 * submission and teller from the arguments, wires the buttons and starts two asynchronous jobs:
 * billing setup with an inventory query, and a fetch of teller configurations whose result arrives
 * through setTellers. setupViews draws prices, durations and terms once a TellerManager exists,
 * and displayRequestLayout and displayRequestProgress swap between the input panels and a spinner.
 * A request click checks the input, then branches on the payment type: spend credits, start an
 * in-app purchase, or send a card-based request.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.billing.IabHelper;
import com.pelsalia.billing.IabResult;
import com.pelsalia.billing.Inventory;
import com.pelsalia.billing.Purchase;
import com.pelsalia.billing.SkuDetails;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliAPIClientRemote;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.KaaveFaliApplication.TellerStatus;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.api.APIAppTellerDetails;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.AppTellerLocalConfig;
import com.pelsalia.kaavefali.tellers.AppTellerRemoteConfig;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.tellers.TellerManager;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.squareup.phrase.Phrase;
import com.tapjoy.Tapjoy;

import cz.msebera.android.httpclient.util.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class CustomReadingWaitingFragment extends Fragment {

  private static final String TAG = LogUtils.makeLogTag("CustomReadingWaiting");

  /**
   * Billing helper created in onCreateView; its setup callback triggers checkProducts, and
   * requestPurchase launches purchases through it.
   */
  IabHelper mHelper;

  /**
   * Id read from the fragment arguments and used to load the submission from the local database.
   */
  private Long submissionId;
  private Submission submission;
  private AppTeller teller;
  private EntertainmentType entertainmentType;
  /**
   * Null means no mode has been picked yet; several methods then fall back to the teller's default
   * mode for the submission's entertainment type.
   */
  private KaaveFaliApplication.ReadingMode readingMode;
  /**
   * Set on every request click and read again in the purchase callback, so a purchase sends the
   * expedited choice made when its dialog was confirmed.
   */
  private boolean expedited;
  /**
   * Null until setTellers receives a non-null map; setupViews only draws pricing once it is set.
   */
  private TellerManager tellerManager;
  /**
   * Keeps retrieveTellers from starting a second fetch; only setTellers clears it.
   */
  private boolean retrievingTellers = false;

  // UI Handles
  //
  public ImageButton requestReadingButton;
  public ImageButton requestReadingTagsButton;
  public ImageButton requestReadingExpButton;
  public ImageButton requestReadingExpTagsButton;
  public ImageButton selectReadingModeButton;
  public ImageView tellerImage;
  public EditText wishText;
  public TextView creditsText;
  public ImageView creditsImage;
  public TextView creditsExpText;
  public ImageView creditsExpImage;
  public TextView creditsTagsText;
  public ImageView creditsTagsImage;
  public TextView creditsExpTagsText;
  public ImageView creditsExpTagsImage;
  public TextView creditsTextText;
  public ImageView creditsTextImage;
  public TextView creditsChatText;
  public ImageView creditsChatImage;
  public TextView requestReadingMessage;
  public TextView readingDuration;
  public TextView readingExpDuration;
  public TextView requestTOSText;
  public LinearLayout requestReadingWishLayout;
  public LinearLayout requestReadingTagsLayout;
  public LinearLayout requestReadingModeLayout;
  public ProgressBar requestReadingProgress;
  public ImageButton loveTagButton;
  public ImageButton friendsTagButton;
  public ImageButton moneyTagButton;
  public LinearLayout readingModeTextContainer;
  public LinearLayout readingModeChatContainer;
  public ImageView readingModeTextIcon;
  public ImageView readingModeChatIcon;

  /**
   * Host activity, bound in onAttach; used to open the credits store when the user lacks credits.
   */
  private CustomReadingWaitingFragmentDelegate delegate;
  /**
   * Tags chosen for a tag-based reading; selectTagListener keeps it at two entries at most, and a
   * tag request needs exactly two.
   */
  private Set<KaaveFaliAPIClientRemote.ReadingTag> requestedTags;

  /**
   * Handles taps on the two reading-mode choices, tinting the chosen icon and storing the mode;
   * chat is accepted only when the teller is available for a base chat reading.
   */
  private View.OnClickListener readingModeClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Both tints are cleared first, so a refused chat choice leaves neither icon tinted while
      // readingMode keeps its earlier value.
      readingModeTextIcon.setColorFilter(null);
      readingModeChatIcon.setColorFilter(null);
      if (v.getId() == R.id.reading_mode_text_container) {
        readingMode = KaaveFaliApplication.ReadingMode.TEXT;
        readingModeTextIcon.setColorFilter(getResources().getColor(R.color.accent_dark));
      } else if (v.getId() == R.id.reading_mode_chat_container) {
        // Verify Chat is Available
        //
        final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
        // Status is asked for the base chat variant only, whatever pace is later chosen.
        TellerStatus status = tellerManager.determineTellerStatus(
            teller,
            KaaveFaliApplication.ReadingMode.CHAT,
            KaaveFaliApplication.ReadingExtra.BASE);
        // Any status other than AVAILABLE, for example BUSY or UNAVAILABLE, shows the dialog
        // instead of switching mode.
        if (status != TellerStatus.AVAILABLE) {
          // Show dialog
          //
          String tellerUnavailableText = entertainmentType.getChatReadingTellerUnavailableText(teller);
          SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);
          sweetAlertDialog.setTitleText(getActivity().getString(R.string.title_warning))
              .setContentText(tellerUnavailableText)
              .setConfirmText(getActivity().getString(R.string.action_keep_me_posted))
              .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                  // Confirming asks the server to notify the user about this teller; cancelling
                  // sends the same call with false.
                  app.getAPIClientServiceHelperRemote().updateTellerNotification(teller.getCode(), entertainmentType, true);
                  sweetAlertDialog.dismiss();
                }
              })
              .setCancelText(getActivity().getString(R.string.action_no_thanks))
              .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                  app.getAPIClientServiceHelperRemote().updateTellerNotification(teller.getCode(), entertainmentType, false);
                  sweetAlertDialog.dismiss();
                }
              })
              .show();
          // Returning here leaves readingMode unchanged.
          return;
        } else {
          // All is good
          //
          readingMode = KaaveFaliApplication.ReadingMode.CHAT;
          readingModeChatIcon.setColorFilter(getResources().getColor(R.color.accent_dark));
        }
      }
    }
  };

  /**
   * Handles every request button and the mode-confirm button: picks standard or expedited, checks
   * the wish text or tags, then charges according to the payment type of the matching remote
   * configuration.
   */
  private View.OnClickListener requestReadingClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplication();
      final Context appWrapper = KaaveFaliApplication.getAppContextWrapper();

      // The mode-confirm button needs a chosen mode; for TEXT it only reveals the wish or tag
      // panel, while for CHAT it falls through and requests right away.
      if (v.getId() == R.id.change_reading_mode_button) {
        // A reading mode has to be chosen first
        if (readingMode == null) {
          new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
              .setTitleText(entertainmentType.getReadingModeSelectionTitleText())
              .setContentText(entertainmentType.getReadingModeSelectionMessageText())
              .setConfirmText(getActivity().getString(R.string.action_ok))
              .show();
          return;
        }
        if (readingMode != KaaveFaliApplication.ReadingMode.CHAT) {
          displayRequestLayout();
          return;
        }
      }

      // Only the two expedited buttons set expedited; the mode-confirm button therefore always
      // requests a standard chat reading.
      if (v.getId() == R.id.request_exp_reading_text_button || v.getId() == R.id.request_exp_reading_tags_button) {
        expedited = true;
      } else {
        expedited = false;
      }
      boolean proceed = false;

      // Check Wish
      //
      KaaveFaliApplication.ReadingExtra readingExtra = expedited ?
          KaaveFaliApplication.ReadingExtra.EXP :
          KaaveFaliApplication.ReadingExtra.BASE;
      // The configuration depends on mode and pace, so a TEXT expedited request reads the EXP
      // variant while a CHAT request from the confirm button reads BASE.
      final AppTellerRemoteConfig tellerRemoteConfig = tellerManager.fetchConfig(
          teller,
          readingMode,
          readingExtra);
      final KaaveFaliApplication.PaymentType paymentType = tellerManager.determinePaymentType(tellerRemoteConfig);
      // Price string of the configuration; used as a credit count for CREDITS and COIN and as
      // display text for IAP.
      final String offer = tellerManager.determineTellerDiscountedPrice(tellerRemoteConfig);
      // Whether this mode takes a free-text wish; when false the request is tag-based instead.
      final boolean messagePrompt = teller.isCustomWishesEnabled(entertainmentType, readingMode);

      // Chat requests skip both the wish and tag checks.
      if (readingMode != KaaveFaliApplication.ReadingMode.CHAT) {
        if (messagePrompt) {
          // Length is measured after trimming, so a wish of only spaces counts as length 0 and
          // hits the minimum check.
          if (wishText.getText().toString().trim().length() > entertainmentType.getCustomMessageMaxLength()) {
            // Alert
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getActivity().getString(R.string.title_warning))
                .setContentText(entertainmentType.getCustomMessageWarningLengthText())
                .setConfirmText(getActivity().getString(R.string.action_ok))
                .show();
          } else if (wishText.getText().toString().trim().length() < entertainmentType.getCustomMessageMinLength()) {
            // Alert
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getActivity().getString(R.string.title_warning))
                .setContentText(entertainmentType.getCustomMessageWarningBlankText())
                .setConfirmText(getActivity().getString(R.string.action_ok))
                .show();
          } else {
            proceed = true;
          }
        } else {
          // Check tags
          //
          if (requestedTags.size() != 2) {
            // Exactly two tags are needed; with one or none selected this warning shows and
            // nothing is sent.
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getActivity().getString(R.string.title_warning))
                .setContentText(entertainmentType.getCustomTagsWarningCountText())
                .setConfirmText(getActivity().getString(R.string.action_ok))
                .show();
          } else {
            proceed = true;
          }
        }

      } else {
        // Chat reading
        //
        proceed = true;
      }

      // If provided, proceed with request
      //
      if (proceed) {
        // proceed is true only when the checks above passed; each case then sends the request,
        // opens a purchase, or explains why not.
        switch (paymentType) {
          case CREDITS:
          case COIN:
            // Check for credits
            //
            int offerInt = Integer.parseInt(offer);
            // An offer of 0 skips the balance check. Example: offer 3 with 2 credits opens the
            // insufficient-credits dialog; offer 3 with 5 credits sends the request.
            if ((offerInt > 0) && (app.getUserProfile().getCredits() < offerInt)) {
              Tapjoy.trackEvent("CustomReading", "Premium_Reading_Request_Credit_Offer", 1);

              new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                  .setTitleText(getActivity().getString(R.string.title_insufficient_credits))
                  .setContentText(getActivity().getString(R.string.message_insufficient_credits))
                  .setConfirmText(getActivity().getString(R.string.action_credits))
                  .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                      sweetAlertDialog.dismiss();
                      Tapjoy.trackEvent("CustomReading", "Premium_Reading_Request_Credit_Offer_Confirm", 1);
                      // The host activity switches to the credits store through the delegate.
                      delegate.switchToCreditsStore();
                    }
                  })
                  .setCancelText(getActivity().getString(R.string.action_later))
                  .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                      Tapjoy.trackEvent("CustomReading", "Premium_Reading_Request_Credit_Offer_Cancel", 1);
                      sweetAlertDialog.dismiss();
                    }
                  })
                  .show();
            } else {
              // The coin id is sent and the card id is null, the reverse of the CARD branch.
              Tapjoy.trackEvent("CustomReading", "Premium_Reading_Request_Tap", 1);

              // Credits or free for all
              app.getAPIClientServiceHelper().addReadingRequest(
                  submission,
                  wishText.getText().toString().trim(),
                  requestedTags,
                  teller,
                  readingMode,
                  null,
                  tellerRemoteConfig.getCoinId(),
                  expedited, getActivity());

              // The spinner replaces the input panels while the request is in flight.
              displayRequestProgress();
            }
            break;

          case IAP:
            // Check for in-app purchase. If no price/id defined, don't allow request
            //
            if (TextUtils.isBlank(offer)) {
              // Without a price the purchase dialog cannot be built, so only a toast is shown.
              Toast.makeText(getActivity(), appWrapper.getString(R.string.error_payment_config_missing), Toast.LENGTH_LONG).show();
            } else {
              // Trigger puchase
              //
              Tapjoy.trackEvent("CustomReading", "Custom_Reading_Purchase_Offer", 1);
              // The price string is put into the message pattern under the key "price" before the
              // dialog is shown.
              final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity());
              Phrase titleText = Phrase.from(appWrapper, R.string.title_custom_reading_purchase);
              Phrase messageText = Phrase.from(appWrapper, R.string.title_custom_reading_purchase_message);
              messageText.put("price", offer);
              sweetAlertDialog.setTitleText(titleText.format().toString())
                  .setContentText(messageText.format().toString())
                  .setConfirmText(Phrase.from(appWrapper, R.string.action_do_purchase).format().toString())
                  .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                      sweetAlertDialog.dismiss();
                      Tapjoy.trackEvent("CustomReading", "Custom_Reading_Purchase_Offer_Confirm", 1);

                      // The product code comes from the same remote configuration that supplied
                      // the price.
                      requestPurchase(tellerRemoteConfig.getIapCode());
                    }
                  })
                  .setCancelText(Phrase.from(appWrapper, R.string.action_cancel).format().toString())
                  .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                      Tapjoy.trackEvent("CustomReading", "Custom_Reading_Purchase_Offer_Cancel", 1);
                      sweetAlertDialog.dismiss();
                    }
                  })
                  .show();
            }
            break;

          // Card requests are sent with the card id and no coin id, and then wait on the spinner.
          case CARD:
            // Request it and wait for approval
            //
            app.getAPIClientServiceHelper().addReadingRequest(
                submission,
                wishText.getText().toString().trim(),
                requestedTags,
                teller,
                readingMode,
                tellerRemoteConfig.getCardId(),
                null,
                expedited, getActivity()
            );

            displayRequestProgress();
            break;
        }
      }
    }
  };

  /**
   * Toggles one of three reading tags. A selected tag is removed; an unselected one is added only
   * while fewer than two are selected, so a third tap does nothing until one is cleared.
   */
  private View.OnClickListener selectTagListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      KaaveFaliAPIClientRemote.ReadingTag readingTag = null;
      if (v.getId() == R.id.love_button) {
        readingTag = KaaveFaliAPIClientRemote.ReadingTag.LOVE;
      } else if (v.getId() == R.id.friends_button) {
        readingTag = KaaveFaliAPIClientRemote.ReadingTag.FRIENDS;
      } else if (v.getId() == R.id.money_button) {
        readingTag = KaaveFaliAPIClientRemote.ReadingTag.MONEY;
      }

      // Check
      //
      if (requestedTags.contains(readingTag)) {
        // Removal always succeeds, even when two tags are already chosen.
        requestedTags.remove(readingTag);
      } else {
        if (requestedTags.size() < 2) {
          requestedTags.add(readingTag);
        }
      }

      // Display
      updateTagButtons();
    }

  };

  /**
   * Reads the submission id, teller code and optional reading mode from the arguments, binds every
   * view, wires listeners, then starts billing setup and the teller fetch.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    KaaveFaliApplication app = ((KaaveFaliApplication) getActivity().getApplication());
    Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();

    // getLong returns 0 when the key is absent.
    submissionId = getArguments().getLong("EXTRA_SUBMISSION_ID");
    String tellerString = getArguments().getString("EXTRA_TELLER");
    String readingModeString = getArguments().getString("EXTRA_READING_MODE");

    // The submission gives the entertainment type used for every text and configuration lookup
    // below.
    submission = (Submission) app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
    teller = AppTeller.determineType(tellerString);
    // A missing mode stays null, so the mode chooser can be offered later; a present string must
    // match a ReadingMode constant exactly or valueOf throws.
    readingMode = (readingModeString == null) ? null : KaaveFaliApplication.ReadingMode.valueOf(readingModeString);
    entertainmentType = submission.getEntertainmentType();

    // Views are bound right after inflation; later methods reach them through these public fields.
    View rootView = inflater.inflate(R.layout.fragment_custom_reading_waiting, container, false);

    // Setup buttons
    requestReadingButton = (ImageButton) rootView.findViewById(R.id.request_reading_text_button);
    requestReadingTagsButton = (ImageButton) rootView.findViewById(R.id.request_reading_tags_button);
    requestReadingExpButton = (ImageButton) rootView.findViewById(R.id.request_exp_reading_text_button);
    requestReadingExpTagsButton = (ImageButton) rootView.findViewById(R.id.request_exp_reading_tags_button);
    selectReadingModeButton = (ImageButton) rootView.findViewById(R.id.change_reading_mode_button);
    wishText = (EditText) rootView.findViewById(R.id.wish_text);
    creditsText = (TextView) rootView.findViewById(R.id.reading_text_credits);
    creditsImage = (ImageView) rootView.findViewById(R.id.reading_text_credits_image);
    creditsExpText = (TextView) rootView.findViewById(R.id.reading_text_exp_credits);
    creditsExpImage = (ImageView) rootView.findViewById(R.id.reading_text_exp_credits_image);
    creditsTagsText = (TextView) rootView.findViewById(R.id.reading_tags_credits);
    creditsTagsImage = (ImageView) rootView.findViewById(R.id.reading_tags_credits_image);
    creditsExpTagsText = (TextView) rootView.findViewById(R.id.reading_tags_exp_credits);
    creditsExpTagsImage = (ImageView) rootView.findViewById(R.id.reading_tags_exp_credits_image);
    creditsTextText = (TextView) rootView.findViewById(R.id.reading_mode_text_credits);
    creditsTextImage = (ImageView) rootView.findViewById(R.id.reading_mode_text_credits_image);
    creditsChatText = (TextView) rootView.findViewById(R.id.reading_mode_chat_credits);
    creditsChatImage = (ImageView) rootView.findViewById(R.id.reading_mode_chat_credits_image);
    requestReadingMessage = (TextView) rootView.findViewById(R.id.request_reading_text);
    requestTOSText = (TextView) rootView.findViewById(R.id.request_reading_tos);
    readingDuration = (TextView) rootView.findViewById(R.id.request_standard_reading_duration);
    readingExpDuration = (TextView) rootView.findViewById(R.id.request_exp_reading_duration);
    requestReadingWishLayout = (LinearLayout) rootView.findViewById(R.id.request_reading_wish_layout);
    requestReadingTagsLayout = (LinearLayout) rootView.findViewById(R.id.request_reading_tags_layout);
    requestReadingModeLayout = (LinearLayout) rootView.findViewById(R.id.request_reading_mode_layout);
    requestReadingProgress = (ProgressBar) rootView.findViewById(R.id.request_reading_progress);
    loveTagButton = (ImageButton) rootView.findViewById(R.id.love_button);
    friendsTagButton = (ImageButton) rootView.findViewById(R.id.friends_button);
    moneyTagButton = (ImageButton) rootView.findViewById(R.id.money_button);
    tellerImage = (ImageView) rootView.findViewById(R.id.imgTeller);
    readingModeTextContainer = (LinearLayout) rootView.findViewById(R.id.reading_mode_text_container);
    readingModeChatContainer = (LinearLayout) rootView.findViewById(R.id.reading_mode_chat_container);
    readingModeTextIcon = (ImageView) rootView.findViewById(R.id.reading_mode_text_icon);
    readingModeChatIcon = (ImageView) rootView.findViewById(R.id.reading_mode_chat_icon);

    // Set teller pic
    //
    tellerImage.setImageDrawable(null);
    // The waiting animation is set as the background and started; the cast below needs the
    // drawable to be an AnimationDrawable.
    tellerImage.setBackground(ContextCompat.getDrawable(appContextWrapper, teller.getAnimationId(
        AppTellerLocalConfig.TellerState.WAITING, entertainmentType)));
    ((AnimationDrawable) tellerImage.getBackground()).start();

    // Set the money tag drawable based on the job
    if (submission.getJob() != null) {
      // STUDYING and NOTINTERESTED get their own money icons and every other job gets the basic
      // one; a null job keeps the layout's icon.
      switch (submission.getJob()) {
        case STUDYING:
          moneyTagButton.setImageResource(R.drawable.ic_action_money_student);
          break;
        case NOTINTERESTED:
          moneyTagButton.setImageResource(R.drawable.ic_action_money_not_interested);
          break;
        default:
          moneyTagButton.setImageResource(R.drawable.ic_action_money_basic);
          break;
      }
    }

    // Listeners for buttons
    //
    requestReadingButton.setOnClickListener(requestReadingClickListener);
    // All request buttons and the mode-confirm button share one listener, which tells them apart
    // by view id.
    requestReadingExpButton.setOnClickListener(requestReadingClickListener);
    requestReadingTagsButton.setOnClickListener(requestReadingClickListener);
    requestReadingExpTagsButton.setOnClickListener(requestReadingClickListener);
    selectReadingModeButton.setOnClickListener(requestReadingClickListener);

    readingModeTextContainer.setOnClickListener(readingModeClickListener);
    readingModeChatContainer.setOnClickListener(readingModeClickListener);

    loveTagButton.setOnClickListener(selectTagListener);
    friendsTagButton.setOnClickListener(selectTagListener);
    moneyTagButton.setOnClickListener(selectTagListener);

    // Pressing Enter in the wish field hides the keyboard and drops focus instead of adding a new
    // line.
    wishText.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // No key action is checked, so both the press and the release of Enter are consumed and
        // each is tracked.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
          Tapjoy.trackEvent("CustomReading", "Premium_Reading_Wish_Entry", 1);
          if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(wishText.getWindowToken(), 0);
          }
          // Turning focusable off clears focus, and focusable-in-touch-mode restores the ability
          // to focus the field by tapping it.
          wishText.setFocusable(false);
          wishText.setFocusableInTouchMode(true);
          return true;
        }

        return false;
      }
    });

    // Payments
    //
    setupViews(false);

    // Prices are first drawn with IAP prices hidden; the setup callback redraws them with IAP
    // prices shown, after a failed setup as well as after the product check.
    mHelper = new IabHelper(app, "NOThiNG_tO_SEE_hERE");
    // Setup runs asynchronously; on success checkProducts queries the store, otherwise
    // setupViews(true) runs at once.
    mHelper.startSetup(new
        IabHelper.OnIabSetupFinishedListener() {
          public void onIabSetupFinished(IabResult result) {
            if (!result.isSuccess()) {
              setupViews(true);
            } else {
              // check available inapp products
              checkProducts();
            }
          }
        });

    // The tag set is created here, after the setup calls, so updateTagButtons guards against it
    // being null.
    requestedTags = new HashSet<KaaveFaliAPIClientRemote.ReadingTag>();

    // Retrieve remote configutations for tellers
    retrieveTellers();

    // retrieveTellers has already shown the spinner; setTellers is what later supplies the
    // TellerManager.
    return rootView;
  }

  /**
   * The host activity must implement the delegate; otherwise attaching fails with a
   * ClassCastException naming that activity.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      delegate = (CustomReadingWaitingFragmentDelegate) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement CustomReadingWaitingFragmentDelegate");
    }
  }

  public Long getSubmissionId() {
    return submissionId;
  }

  public AppTeller getTeller() {
    return teller;
  }

  /**
   * Clears the tint on all three tag buttons, then tints one button for each tag in the set, so
   * the screen matches requestedTags after any change.
   */
  public void updateTagButtons() {
    loveTagButton.setColorFilter(null);
    friendsTagButton.setColorFilter(null);
    moneyTagButton.setColorFilter(null);

    if (requestedTags != null) {
      for (KaaveFaliAPIClientRemote.ReadingTag readingTag : requestedTags) {
        switch (readingTag) {
          case LOVE:
            loveTagButton.setColorFilter(getResources().getColor(R.color.accent_dark));
            break;
          case FRIENDS:
            friendsTagButton.setColorFilter(getResources().getColor(R.color.accent_dark));
            break;
          case MONEY:
            moneyTagButton.setColorFilter(getResources().getColor(R.color.accent_dark));
            break;
        }
      }
    }
  }

  // IAB
  public void checkProducts() {
    // Queries the store for the application's product ids, records each product found, and redraws
    // pricing with IAP shown. With no ids, a failed query or an exception it logs and redraws
    // anyway; when the query succeeds but finds none of the ids, it leaves the views as they were.
    final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

    // Without product ids there is nothing to query, so pricing is redrawn straight away.
    if (app.getInAppProductIds().isEmpty()) {
      KaaveCrash.getInstance().log("Inventory query failed: no in app product ids");
      setupViews(true);
    } else {
      try {
        // The query runs in the background with item details requested; its listener does the
        // work.
        mHelper.queryInventoryAsync(true, app.getInAppProductIds(), new IabHelper.QueryInventoryFinishedListener() {
          public void onQueryInventoryFinished(IabResult result, Inventory inv) {

            if (result.isFailure()) {
              KaaveCrash.getInstance().log("Inventory query failed: " + result.getMessage());
              setupViews(true);
            } else {
              // Populate the IAB products
              boolean validStoreItem = false;
              // Ids missing from the inventory are skipped; only found products are added to the
              // application's store list.
              for (String productId : app.getInAppProductIds()) {
                SkuDetails productDetails = inv.getSkuDetails(productId);
                if (productDetails != null) {
                  validStoreItem = true;
                  app.addStoreProduct(productDetails);
                }
              }

              // Update the view only if at least one item is available
              if (validStoreItem) {
                setupViews(true);
              }
            }
          }
        });
      } catch (Exception e) {
        // Any exception from starting the query is logged and pricing is still shown.
        KaaveCrash.getInstance().log(e);
        setupViews(true);
      }
    }
  }

  /**
   * Launches the billing purchase flow for the given product and, on success, sends the reading
   * request with neither coin nor card id. On failure it shows an error toast and resets
   * readingMode to null, so displayRequestLayout can offer the mode chooser again.
   */
  private void requestPurchase(String productId) {
    Tapjoy.trackEvent("CustomReading", "Custom_Reading_Purchase", 1);
    final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
    final Context ctx = KaaveFaliApplication.getAppContextWrapper();

    try {
      // flagEndAsync clears the helper's record of an ongoing async operation, so
      // launchPurchaseFlow is not refused because of an earlier one.
      if (mHelper != null) {
        mHelper.flagEndAsync();
      }

      // The spinner is shown before the purchase screen opens and stays up after success, when the
      // request has been sent.
      displayRequestProgress();

      // Request code 1000 and a payload of the installation id followed by the current time in
      // milliseconds are passed to the helper.
      mHelper.launchPurchaseFlow(
          getActivity(), productId, 1000,
          new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
              if (result.isFailure()) {
                Tapjoy.trackEvent("CustomReading", "Custom_Reading_Purchase_Cancel", 1);

                Toast.makeText(getActivity(), Phrase.from(ctx, R.string.error_writing_reading_request).format(), Toast.LENGTH_SHORT).show();

                // Clearing the mode here makes displayRequestLayout show the mode chooser again
                // when chat is offered.
                readingMode = null;
                displayRequestLayout();
              } else {
                // wishText, requestedTags, readingMode and expedited are read when the purchase
                // finishes, not when it started.
                Tapjoy.trackEvent("CustomReading", "Custom_Reading_Purchase_Confirm", 1);

                // On purchase success, add a reading request
                app.getAPIClientServiceHelper().addReadingRequest(
                    submission,
                    wishText.getText().toString().trim(),
                    requestedTags,
                    teller,
                    readingMode,
                    null,
                    null,
                    expedited, getActivity()
                );
              }
            }
          },
          app.getInstallationId() + new Date().getTime());
    } catch (Exception e) {
      KaaveCrash.getInstance().log(e);
      displayRequestLayout();
    }
  }

  /**
   * Shows the spinner and asks the API helper for this entertainment type's tellers; the flag
   * stops a second request until setTellers runs.
   */
  private void retrieveTellers() {
    if (!retrievingTellers) {
      displayRequestProgress();
      retrievingTellers = true;

      final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
      app.getAPIClientServiceHelper().getTellers(entertainmentType, app);
    }
  }

  /**
   * Builds the TellerManager from the teller details and the application's formatted IAP prices. A
   * null map leaves any earlier manager in place, but the fetch flag is cleared either way so a
   * later setupViews can fetch again.
   */
  public void setTellers(Map<String, APIAppTellerDetails> tellers) {
    if (tellers != null) {
      final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

      tellerManager = TellerManager.createManagerFromAPI(
          entertainmentType,
          tellers,
          app.getIAPFormattedPrices());
    }

    retrievingTellers = false;
  }

  /**
   * Fills one price slot from a configuration: CREDITS and COIN show a credit count, possibly with
   * a struck-through base price; CARD shows the free-reading text; IAP shows the base price
   * string. showPricing false hides the slot in every case.
   */
  private void setPricing(AppTellerRemoteConfig tellerConfig, ImageView imageView, TextView textView, boolean showPricing) {
    final Context appWrapper = KaaveFaliApplication.getAppContextWrapper();

    // Apply style
    KaaveFaliApplication.PaymentType paymentType = tellerManager.determinePaymentType(tellerConfig);
    String basePrice = tellerManager.determineTellerBasePrice(tellerConfig);
    String discountedPrice = tellerManager.determineTellerDiscountedPrice(tellerConfig);

    // A null payment type leaves the slot's visibility and text untouched, unless showPricing then
    // hides it.
    if (paymentType != null) {
      imageView.setVisibility(View.VISIBLE);
      textView.setVisibility(View.VISIBLE);

      switch (paymentType) {
        case CREDITS:
        case COIN:
          if (!TextUtils.isBlank(discountedPrice)) {
            // Check for free
            if ("0".equalsIgnoreCase(discountedPrice)) {
              // A discounted price of "0" hides the credit icon and shows the free-reading text
              // instead of a count.
              imageView.setVisibility(View.GONE);
              textView.setText(appWrapper.getResources().getString(R.string.tos_card_free_reading));
            }

            // Check if we have a discounted price to show
            else if (!TextUtils.isBlank(basePrice) && !discountedPrice.equalsIgnoreCase(basePrice)) {
              // Example: base "10", discounted "8": the count text for 8 is built and, since 8 is
              // less than 10, the 10 is inserted and struck through. With base "10" and discounted
              // "12" the text for 12 is shown without a strike.
              Integer basePriceInt = Integer.parseInt(basePrice);
              Integer discountedPriceInt = Integer.parseInt(discountedPrice);

              SpannableStringBuilder sb = new SpannableStringBuilder(
                  appWrapper.getResources().getQuantityString(R.plurals.message_credits_count_pattern, discountedPriceInt, discountedPriceInt));

              if (discountedPriceInt < basePriceInt) {
                strikePrice(appWrapper, sb, basePriceInt, discountedPriceInt);
              }

              textView.setText(sb);
            } else {
              // Reached when the base price is blank or equals the discounted price; only the
              // discounted count is shown.
              Integer discountedPriceInt = Integer.parseInt(discountedPrice);
              textView.setText(appWrapper.getResources().getQuantityString(R.plurals.message_credits_count_pattern, discountedPriceInt, discountedPriceInt));
            }
          }
          break;
        // Card readings show the free-reading text and no credit icon.
        case CARD:
          imageView.setVisibility(View.GONE);
          textView.setText(Phrase.from(appWrapper, R.string.tos_card_free_reading).format());
          break;
        // For IAP the base price string is shown as given; a blank price hides the text as well as
        // the icon.
        case IAP:
          imageView.setVisibility(View.GONE);
          if (!TextUtils.isBlank(basePrice)) {
            textView.setText(basePrice);
          } else {
            textView.setVisibility(View.GONE);
          }
          break;
      }
    }

    // Applied last, so it overrides every visibility set above.
    if (!showPricing) {
      imageView.setVisibility(View.GONE);
      textView.setVisibility(View.GONE);
    }
  }

  /**
   * Builds the terms text: the busy notice, then the teller's hours when both are set and differ,
   * then the credits notice when showPricing is true, one per line.
   */
  private void setTos(AppTellerRemoteConfig tellerConfig, boolean showPricing) {

    StringBuilder message = new StringBuilder();
    message.append(entertainmentType.getReadingTosBusyText());

    // Equal start and end hours add no hours line, just as when either hour is missing.
    if (tellerConfig.getStartHour() != null &&
        tellerConfig.getEndHour() != null &&
        !tellerConfig.getStartHour().equals(tellerConfig.getEndHour())) {

      // Hours are set on a UTC calendar and formatted in the device's default zone as whole hours.
      // Example: start 9 and end 17 on a device at UTC+3 give "12:00" and "20:00".
      SimpleDateFormat sdf = new SimpleDateFormat("HH:00", Locale.US);
      sdf.setTimeZone(TimeZone.getDefault());
      Calendar cal = Calendar.getInstance();
      // Only the hour field is set; the current date and minutes remain, and the "HH:00" pattern
      // drops the minutes.
      cal.setTimeZone(TimeZone.getTimeZone("UTC"));
      cal.set(Calendar.HOUR_OF_DAY, tellerConfig.getStartHour());
      String startTime = sdf.format(cal.getTime());
      cal.set(Calendar.HOUR_OF_DAY, tellerConfig.getEndHour());
      String endTime = sdf.format(cal.getTime());

      // Each part after the first goes on its own line.
      message.append("\n");
      message.append(entertainmentType.getReadingTosHoursText(startTime, endTime));
    }

    if (showPricing) {
      message.append("\n");
      message.append(entertainmentType.getReadingTosCreditsText());
    }

    requestTOSText.setText(message);
  }

  /**
   * Draws prices, durations, the request message and the terms from the teller configurations.
   * Without a TellerManager it only starts the fetch and draws nothing; displayIAP is passed to
   * every setPricing call and decides whether their slots stay visible.
   */
  public void setupViews(boolean displayIAP) {
    // This path runs when the billing callbacks arrive before the tellers have been fetched.
    if (tellerManager == null) {
      retrieveTellers();
    } else {
      Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();

      // Setup pricing for libre & chat reading
      KaaveFaliApplication.ReadingMode defaultReadingMode = (readingMode == null) ? teller.getDefaultReadingMode(entertainmentType) : readingMode;
      // Whether the teller offers chat readings at all; chat pricing is only considered when it
      // does.
      boolean customReadingsAllowed = teller.isReadingsEnabled(entertainmentType, KaaveFaliApplication.ReadingMode.CHAT);
      boolean customWishesSupported = teller.isCustomWishesEnabled(entertainmentType, defaultReadingMode);
      TellerStatus chatTellerStatus = null;

      if (customReadingsAllowed) {
        // Check the status of the CHAT variant
        //
        AppTellerRemoteConfig conf = tellerManager.fetchConfig(teller, KaaveFaliApplication.ReadingMode.CHAT, KaaveFaliApplication.ReadingExtra.BASE);
        // A missing chat configuration leaves chatTellerStatus null, which hides the separate TEXT
        // and CHAT price slots.
        if (conf != null) {
          chatTellerStatus = conf.getStatus();
        }
      }

      // TEXT and CHAT pricing is shown only when the CHAT variant has a status
      //
      if (chatTellerStatus != null) {
        // TEXT Reading
        //
        AppTellerRemoteConfig remoteConfig = tellerManager.fetchConfig(teller, KaaveFaliApplication.ReadingMode.TEXT, KaaveFaliApplication.ReadingExtra.BASE);
        // TEXT always uses its base configuration here, whichever mode is selected.
        setPricing(remoteConfig, creditsTextImage, creditsTextText, displayIAP);

        // CHAT Reading
        //
        if (chatTellerStatus == TellerStatus.BUSY) {
          // A busy or unavailable teller shows a status message in place of the chat price.
          creditsChatImage.setVisibility(View.GONE);
          creditsChatText.setVisibility(View.VISIBLE);
          creditsChatText.setText(appContextWrapper.getString(R.string.message_currently_busy));
        } else if (chatTellerStatus == TellerStatus.UNAVAILABLE) {
          creditsChatImage.setVisibility(View.GONE);
          creditsChatText.setVisibility(View.VISIBLE);
          creditsChatText.setText(appContextWrapper.getString(R.string.message_currently_unavailable));
        } else {
          // The same base chat configuration that gave the status is fetched again for its price.
          remoteConfig = tellerManager.fetchConfig(teller, KaaveFaliApplication.ReadingMode.CHAT, KaaveFaliApplication.ReadingExtra.BASE);
          setPricing(remoteConfig, creditsChatImage, creditsChatText, displayIAP);
        }
      }

      // Setup pricing for selected reading mode AND extra
      // Detect reading mode
      //
      AppTellerRemoteConfig remoteConfig = tellerManager.fetchConfig(teller, defaultReadingMode, KaaveFaliApplication.ReadingExtra.BASE);
      // The base price of the selected or default mode goes into the wish-row slots or the tag-row
      // slots, matching the panel displayRequestLayout shows.
      if (customWishesSupported) {
        // Text based
        //
        setPricing(remoteConfig, creditsImage, creditsText, displayIAP);
      } else {
        // Tags based
        //
        setPricing(remoteConfig, creditsTagsImage, creditsTagsText, displayIAP);
      }
      // Duration of the standard reading, in hours from the base configuration.
      readingDuration.setText(entertainmentType.getReadingTosDurationText(tellerManager.determineReadingDurationInHours(remoteConfig)));

      // Set TOS message and request button message
      //
      KaaveFaliApplication.PaymentType paymentType = tellerManager.determinePaymentType(remoteConfig);
      // Card payments use the card offer text and all other payment types the plain description.
      // The terms then include the credits notice only for IAP payments whose IAP-only setting is
      // not STRICT.
      String requestReadingMessageString;
      if (paymentType == KaaveFaliApplication.PaymentType.CARD) {
        requestReadingMessageString = teller.getCustomReadingOfferWithCardText(entertainmentType, defaultReadingMode);
      } else {
        requestReadingMessageString = teller.getCustomReadingDescriptionText(entertainmentType, defaultReadingMode);
      }

      // Add text based TOS
      setTos(remoteConfig, (paymentType == KaaveFaliApplication.PaymentType.IAP) && (KaaveFaliApplication.IapOnlyType.STRICT != remoteConfig.getIapOnly()));

      requestReadingMessage.setText(requestReadingMessageString);

      // The expedited variant of the same mode fills the second price slot and the second
      // duration.
      remoteConfig = tellerManager.fetchConfig(teller, defaultReadingMode, KaaveFaliApplication.ReadingExtra.EXP);
      if (customWishesSupported) {
        // Text based
        //
        setPricing(remoteConfig, creditsExpImage, creditsExpText, displayIAP);
      } else {
        // Tags based
        //
        setPricing(remoteConfig, creditsExpTagsImage, creditsExpTagsText, displayIAP);
      }

      readingExpDuration.setText(entertainmentType.getReadingTosDurationText(tellerManager.determineReadingDurationInHours(remoteConfig)));

    }
  }

  /**
   * Shows the mode chooser when chat readings are enabled, the chat configuration has a status and
   * no mode is chosen; otherwise it fixes readingMode to the chosen or default mode and shows the
   * wish panel or the tag panel. The spinner is always hidden.
   */
  public void displayRequestLayout() {
    // Detect reading mode
    KaaveFaliApplication.ReadingMode defaultReadingMode = (readingMode == null) ? teller.getDefaultReadingMode(entertainmentType) : readingMode;
    boolean customReadingsAllowed = teller.isReadingsEnabled(entertainmentType, KaaveFaliApplication.ReadingMode.CHAT);
    boolean customWishesSupported = teller.isCustomWishesEnabled(entertainmentType, defaultReadingMode);
    TellerStatus chatTellerStatus = null;

    if (customReadingsAllowed) {
      AppTellerRemoteConfig conf = tellerManager.fetchConfig(teller, KaaveFaliApplication.ReadingMode.CHAT, KaaveFaliApplication.ReadingExtra.BASE);
      if (conf != null) {
        chatTellerStatus = conf.getStatus();
      }
    }

    // With chat not offered, a missing chat status, or a mode already set, the chooser is skipped.
    if (customReadingsAllowed && (chatTellerStatus != null) && (readingMode == null)) {
      requestReadingModeLayout.setVisibility(View.VISIBLE);
      requestReadingMessage.setVisibility(View.GONE);
      requestReadingWishLayout.setVisibility(View.GONE);
      requestReadingTagsLayout.setVisibility(View.GONE);
    } else {
      // Storing the default here means later clicks see a mode even if the user never picked one.
      readingMode = defaultReadingMode;

      requestReadingModeLayout.setVisibility(View.GONE);
      requestReadingMessage.setVisibility(View.VISIBLE);

      if (customWishesSupported) {
        // Text based
        //
        requestReadingWishLayout.setVisibility(View.VISIBLE);
        requestReadingTagsLayout.setVisibility(View.GONE);
      } else {
        // Tags based
        //
        requestReadingWishLayout.setVisibility(View.GONE);
        requestReadingTagsLayout.setVisibility(View.VISIBLE);
      }
    }

    // Runs on both branches, ending any progress state.
    requestReadingProgress.setVisibility(View.GONE);
  }

  /**
   * Hides the three input panels and shows the spinner; the request message stays as it was.
   */
  public void displayRequestProgress() {
    requestReadingWishLayout.setVisibility(View.GONE);
    requestReadingTagsLayout.setVisibility(View.GONE);
    requestReadingModeLayout.setVisibility(View.GONE);
    requestReadingProgress.setVisibility(View.VISIBLE);
  }

  /**
   * Puts the base price before the discounted price in sb, strikes it through in gray, and marks
   * the rest in yellow. The inserts need sb to contain the "precise" form of the discounted count;
   * otherwise the miss is logged and sb is returned unchanged.
   */
  private SpannableStringBuilder strikePrice(
      Context context,
      SpannableStringBuilder sb,
      Integer basePriceInt,
      Integer discountedPriceInt) {

    String regularPriceText = context.getResources().getQuantityString(R.plurals.message_credits_count_pattern_precise, basePriceInt, basePriceInt);
    String fullText = context.getResources().getQuantityString(R.plurals.message_credits_count_pattern_precise, discountedPriceInt, discountedPriceInt);
    // The search uses the "precise" pattern while sb was built from the other credits pattern, so
    // the first must appear inside the second for a match.
    int textStart = sb.toString().indexOf(fullText);
    if (textStart < 0) {
      KaaveCrash.getInstance().log(new Exception("Could not find discounted price " + discountedPriceInt + " in " + sb.toString()));
      return sb;
    }

    // Trimming keeps stray spaces of the pattern out of the struck range.
    String regularPriceTextShort = regularPriceText.trim();

    // Both inserts use the same index, so the space ends up after the base price text: the result
    // reads base text, space, then the discounted text.
    sb.insert(textStart, " ");
    sb.insert(textStart, regularPriceTextShort);
    int strikePriceTextEnd = textStart + regularPriceTextShort.length();

    // Example: if textStart is 0 and the trimmed base text has 9 characters, positions 0 to 9 are
    // struck and grayed.
    sb.setSpan(new StrikethroughSpan(), textStart, strikePriceTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    sb.setSpan(new ForegroundColorSpan(Color.GRAY), textStart, strikePriceTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    // The highlight starts at the inserted space and runs to the end of sb, covering the
    // discounted price and any text after it.
    sb.setSpan(new BackgroundColorSpan(Color.YELLOW), strikePriceTextEnd, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    return sb;
  }

  /**
   * Must be implemented by the host activity; onAttach casts to it, and the insufficient-credits
   * dialog calls it to open the credits store.
   */
  public interface CustomReadingWaitingFragmentDelegate {
    void switchToCreditsStore();
  }
}
