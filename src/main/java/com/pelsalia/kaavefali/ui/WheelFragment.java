/*
 * Runs a prize wheel screen. It lays out eight prize slots on a Lottie wheel animation and takes
 * payment by credits, a rewarded ad or nothing. It then asks the remote API to create a raffle,
 * spins the wheel to the slot of the prize that comes back, and finally shows a prize card.
 * Control moves through the WheelStatus field: setupWheel sets READY, raffleDetailsRetrieved sets
 * RUNNING, the repeating slowDownWheel ticks set STOPPING, and STOPPED follows once the wheel
 * rests on its slot and finalizeRaffle is requested. availablePrizes maps slot indexes to prizes
 * and is shared by the layout code, the fallback choice and determineStopPoint. Raffle data
 * arrives through public methods called from outside, and the attached context must implement
 * WheelFragmentDelegate.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.KaaveAnalytics;
import com.pelsalia.kaavefali.KaaveFaliAPIClient;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.squareup.phrase.Phrase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Fields are plain and unsynchronized. The slow-down loop reposts itself through a Handler created
 * on the thread that runs each tick, so every tick runs on that thread.
 */
public class WheelFragment extends Fragment {

    private static final String TAG = LogUtils.makeLogTag("WheelFragment");

    /**
     * Only READY lets a tap start a spin. STOPPED makes setupWheel return at once, and RUNNING and
     * STOPPING make the close button ask for confirmation.
     */
    private enum WheelStatus {SETUP, READY, RUNNING, STOPPING, STOPPED}

    /**
     * These are Lottie playback speed multipliers. A spin starts at 2.5. The first braking phase
     * removes SLOWDOWN_DECAY per tick while the speed is above about 2.3. The proportional phase
     * never goes under 0.2, so the wheel keeps moving until it is close to its stop point.
     */
    private static final float BASE_ANIMATION_SPEED = 2.5F;
    private static final float MINIMUM_ANIMATION_SPEED = 0.2F;
    private static final float SLOWDOWN_DECAY = 0.05F;
    /**
     * One slot is an eighth of the animation progress range 0..1, so slot key k stops at k *
     * 0.125. For example, slot 5 stops at 0.625 and slot 0 stops at 0.
     */
    private static final float SEGMENT_SIZE = 0.125F;

    private KaaveFaliApplication.RaffleType raffleType;
    /**
     * Credit price read from the application in setupWheel. spinWheel compares it with the user's
     * balance, and updateViews shows it in the price label.
     */
    private Integer raffleCost;
    /**
     * raffleId and nonce come from raffleDetailsRetrieved and are passed unchanged to
     * finalizeRaffle. A null or empty raffleId keeps the wheel from spinning.
     */
    private String raffleId;
    private String nonce;
    /**
     * Prize the wheel will stop on. It is replaced by a fallback when the prize returned for the
     * raffle has no slot on this wheel.
     */
    private KaaveFaliApplication.RafflePrize rafflePrize;
    /**
     * Set by raffleFinalized. The prize button opens it only for COFFEE_CUP_REGULAR.
     */
    private String prizeUrl;
    /**
     * Target animation progress for the chosen slot, in 0..0.875, or -1 when the prize has no
     * slot.
     */
    private float stopPoint;

    private RelativeLayout wheelContainer;
    private RelativeLayout prizeContainer;
    private ProgressBar wheelProgress;
    private TextView wheelDescription;
    private TextView wheelPrice;
    private ImageButton actionButton;
    private ImageButton closeButton;
    private TextView prizeDescription;
    private Button prizeButton;
    private ImageView prizeImage;
    private LottieAnimationView wheelAnimation;

    private WheelStatus wheelStatus = WheelStatus.SETUP;

    /**
     * animationSpeed is the speed currently applied to the animation. The other four fields belong
     * to slowDownWheel's proportional phase: the total distance and the speed captured when that
     * phase begins, the distance covered since then, and the remaining distance seen on the
     * previous tick. A zero in slowDownStartDistance or previousDistance means not yet recorded.
     */
    private float animationSpeed;
    private float slowDownStartDistance = 0;
    private float slowDownStartSpeed = 0;
    private float slowDownTakenDistance = 0;
    private float previousDistance = 0;
    /**
     * creatingRaffle blocks a second createRaffle request until raffleDetailsRetrieved clears it.
     * playingVideo and raffleVideoPlayed track the rewarded ad. slowingWheelDown makes a
     * re-entrant tick return early. userConfirmedCreditPayment carries the confirm dialog's answer
     * into the repeated spinWheel call and is cleared once the raffle is requested.
     */
    private boolean creatingRaffle = false;
    private boolean playingVideo = false;
    private boolean slowingWheelDown = false;
    private boolean raffleVideoPlayed = false;
    private boolean userConfirmedCreditPayment = false;

    /**
     * Slot index 0 to 7 mapped to the prize drawn in that slot, built once by
     * determineAvailablePrizes. The layers left visible there must match these entries, otherwise
     * the wheel stops on artwork that is not the awarded prize.
     */
    private Map<Integer, KaaveFaliApplication.RafflePrize> availablePrizes;

    /**
     * Set in onAttach from the context. spinWheel uses it to send the user to the credits store
     * when the balance is too low.
     */
    private WheelFragmentDelegate delegate;

    public interface WheelFragmentDelegate {
        public void switchToCreditsStore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // All view fields are bound here. The display and update methods test one of them for null
        // so that calls arriving before this point do nothing.
        View rootView = inflater.inflate(R.layout.fragment_wheel, container, false);
        wheelContainer = rootView.findViewById(R.id.wheelContainer);
        wheelProgress = rootView.findViewById(R.id.wheelProgress);
        actionButton = rootView.findViewById(R.id.actionButton);
        closeButton = rootView.findViewById(R.id.closeButton);
        wheelDescription = rootView.findViewById(R.id.wheelDescription);
        wheelPrice = rootView.findViewById(R.id.wheelPrice);
        wheelAnimation = rootView.findViewById(R.id.wheelAnimation);
        prizeContainer = rootView.findViewById(R.id.prizeContainer);
        prizeImage = rootView.findViewById(R.id.prizeImage);
        prizeDescription = rootView.findViewById(R.id.prizeDescription);
        prizeButton = rootView.findViewById(R.id.prizeButton);

        // While the wheel is RUNNING or STOPPING a raffle has already been created, so leaving
        // needs a confirmation. In every other state the screen closes at once.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wheelStatus == WheelStatus.RUNNING || wheelStatus == WheelStatus.STOPPING) {
                    Context context = KaaveFaliApplication.getAppContextWrapper();

                    SweetAlertDialog sd = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                    sd.setTitleText(Phrase.from(context, R.string.ledger_destroy_warning_title).format().toString());
                    sd.setContentText(Phrase.from(context, R.string.raffle_destroy_warning_desc).format().toString());
                    sd.setConfirmText(Phrase.from(context, R.string.ok_button).format().toString());
                    sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            // navigateUpFromSameTask goes to the parent activity declared for the
                            // hosting activity, so each exit path on this screen ends there.
                            NavUtils.navigateUpFromSameTask(getActivity());
                        }
                    });
                    sd.setCancelText(Phrase.from(context, R.string.cancel_dialog).format().toString());
                    sd.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    });
                    sd.show();
                } else {
                    NavUtils.navigateUpFromSameTask(getActivity());
                }
            }
        });

        // Only READY starts a spin. Taps while RUNNING, STOPPING or STOPPED are ignored, and
        // creatingRaffle inside spinWheel guards repeats while a raffle request is pending.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (wheelStatus) {
                    case READY:
                        spinWheel();
                        break;
                    default:
                        break;
                }
            }
        });

        prizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every listed prize simply closes the screen. The regular cup instead opens
                // prizeUrl through ACTION_VIEW, which hands it to whatever app handles that Uri,
                // and then closes.
                switch (rafflePrize) {
                    case CREDITS_TIER0:
                    case CREDITS_TIER1:
                    case CREDITS_TIER2:
                    case SUBSCRIPTION_GOLD:
                    case READING_VOCAL_ZA:
                    case READING_TEXT_MA:
                    case READING_TEXT_JS:
                    case READING_TEXT_IS:
                    case READING_CHAT_MA:
                    case READING_CHAT_JS:
                    case READING_CHAT_IS:
                    case DISCOUNT_TEXT_JS:
                    case DISCOUNT_TEXT_MA:
                    case DISCOUNT_TEXT_IS:
                    case DISCOUNT_CHAT_MA:
                    case DISCOUNT_CHAT_JS:
                    case DISCOUNT_CHAT_IS:
                    case READING_CUP:
                    case REMOVE_ADS:
                        NavUtils.navigateUpFromSameTask(getActivity());
                        break;
                    case COFFEE_CUP_REGULAR:
                        // Without a URL for the cup, a warning dialog is shown and the screen
                        // closes when it is confirmed.
                        if (prizeUrl != null && !prizeUrl.isEmpty()) {
                            if (getActivity() != null) {
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prizeUrl)));
                                NavUtils.navigateUpFromSameTask(getActivity());
                            }
                        } else {
                            SweetAlertDialog sd = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                            sd.setTitleText(getActivity().getString(R.string.error_dialog_title));
                            sd.setContentText(getActivity().getString(R.string.error_dialog_message_get_gift));
                            sd.setConfirmText(getActivity().getString(R.string.ok_button));
                            sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    NavUtils.navigateUpFromSameTask(getActivity());
                                }
                            });
                            sd.show();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Picks the wheel artwork asset from the active language. For example, a language of EN
        // loads wheel_en.json from assets. The animation is set before determineAvailablePrizes
        // attaches layer callbacks to it.
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        String animationUrl = String.format("wheel_%s.json", app.getActiveLanguage().toLowerCase());

        wheelAnimation.setAnimation(animationUrl);

        // The slot map and the hidden layers are prepared before setupWheel shows the wheel.
        determineAvailablePrizes();

        setupWheel();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports to the application object on every resume, not only the first time the screen is
        // shown.
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        app.setRaffleLastLaunch();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            this.delegate = (WheelFragmentDelegate) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement WheelFragmentDelegate");
        }
    }

    /**
     * Public so it can be called again after the pack data has arrived. Each call either shows the
     * wheel with up-to-date labels or shows the spinner and asks for packs.
     */
    public void setupWheel() {
        // Once a spin has finished, the screen must stay on its result; going on here would reset
        // wheelStatus to READY.
        if (wheelStatus == WheelStatus.STOPPED) {
            return;
        }

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        // The payment type and cost are read only while raffleType is null. A later call with a
        // known type only refreshes the views, and wheel_display is logged once per read.
        if (raffleType == null) {
            wheelStatus = WheelStatus.SETUP;
            raffleType = app.getRaffleType();
            raffleCost = app.getRaffleCost();

            Bundle bundle = new Bundle();
            bundle.putString("paymentType", raffleType != null ? raffleType.name().toLowerCase(Locale.US) : "unknown");
            KaaveAnalytics.getInstance(app).logEvent("wheel_display", bundle);

            // A video raffle with no rewarded ad ready becomes a credits raffle, unless an ad is
            // already playing for this raffle.
            if (!playingVideo && raffleType == KaaveFaliApplication.RaffleType.VIDEO) {
                if (AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.RAFFLE_REWARDED) == null) {
                    raffleType = KaaveFaliApplication.RaffleType.CREDITS;
                }
            }
        }

        // wheelStatus moves from SETUP to READY only here, and only when a payment type is known.
        // Other states are left as they are.
        if (raffleType != null) {
            updateViews();
            displayWheel();

            if (wheelStatus == WheelStatus.SETUP) {
                wheelStatus = WheelStatus.READY;
            }
        } else {
            // With no type from the application, the spinner stays up until a later setupWheel
            // call finds one.
            displayProgress();
            app.getAPIClientServiceHelper().getPacks(app);
        }
    }

    /**
     * The three display methods switch between spinner only, wheel only, and wheel with the prize
     * card on top. The null check skips them before onCreateView has bound the views.
     */
    private void displayProgress() {
        if (wheelContainer != null) {
            wheelContainer.setVisibility(View.GONE);
            prizeContainer.setVisibility(View.GONE);
            wheelProgress.setVisibility(View.VISIBLE);
        }
    }

    public void displayWheel() {
        if (wheelContainer != null) {
            wheelContainer.setVisibility(View.VISIBLE);
            prizeContainer.setVisibility(View.GONE);
            wheelProgress.setVisibility(View.GONE);
        }
    }

    private void displayPrize() {
        if (wheelContainer != null) {
            wheelContainer.setVisibility(View.VISIBLE);
            prizeContainer.setVisibility(View.VISIBLE);
            wheelProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the spinner first, then returns whether AdMediator reported showing a rewarded ad. It
     * returns false when no ad is available, which spinWheel turns into an error dialog.
     */
    private boolean displayAdForRaffle() {
        displayProgress();
        if (AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.RAFFLE_REWARDED) != null) {
            return AdMediator.getInstance().showAd(getActivity(), AdMediator.AdPlacement.RAFFLE_REWARDED);
        }
        return false;
    }

    /**
     * Marks the ad as watched so that the next spinWheel skips the VIDEO payment step.
     * spinWheelForRaffle then resumes the spin.
     */
    public void adDisplayedForRaffle() {
        raffleVideoPlayed = true;
        playingVideo = false;
    }

    /**
     * Does nothing unless adDisplayedForRaffle has run, so a call after a skipped or failed ad
     * does not spin.
     */
    public void spinWheelForRaffle() {
        if (raffleVideoPlayed) {
            spinWheel();
        }
    }

    /**
     * Handles the payment step for the current raffleType and, when nothing has to wait, requests
     * raffle creation. The dialog and ad paths re-enter this method later instead of continuing
     * here.
     */
    private void spinWheel() {
        if (wheelStatus == WheelStatus.READY) {
            Context context = KaaveFaliApplication.getAppContextWrapper();
            // Set when the raffle must wait for the user (dialog, video) or cannot be created
            boolean raffleOnHold = false;
            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            switch (raffleType) {
                case CREDITS:
                    // Too few credits offers the credits store through the delegate and does not
                    // spin. raffleOnHold keeps the request from being sent.
                    if (app.getUserProfile().getCredits() < raffleCost) {
                        SweetAlertDialog sd = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                        sd.setTitleText(context.getString(R.string.error_dialog_title_credits));
                        sd.setContentText(context.getString(R.string.error_dialog_message_not_enough_credit));
                        sd.setConfirmText(context.getString(R.string.oh_yes_button));
                        sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismiss();
                                if (WheelFragment.this.delegate != null) {
                                    WheelFragment.this.delegate.switchToCreditsStore();
                                }
                            }
                        });
                        sd.setCancelText(context.getString(R.string.no_thank_you_button));
                        sd.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismiss();
                            }
                        });
                        sd.show();
                        raffleOnHold = true;
                    } else if (!userConfirmedCreditPayment) {
                        SweetAlertDialog sd = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);
                        sd.setTitleText(context.getString(R.string.alert_title_confirm));
                        Phrase phrase = Phrase.from(context, R.string.alert_subtitle_credits_used);
                        phrase.put("credits", raffleCost);
                        sd.setContentText(phrase.format().toString());
                        sd.setConfirmText(context.getString(R.string.ok_button));
                        sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                WheelFragment.this.userConfirmedCreditPayment = true;
                                sDialog.dismiss();
                                spinWheel();
                            }
                        });
                        sd.setCancelText(context.getString(R.string.cancel_dialog));
                        sd.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismiss();
                            }
                        });
                        sd.show();
                        raffleOnHold = true;
                    }
                    break;
                case VIDEO:
                    // Until the ad has been watched, the raffle waits. If no ad can be shown, the
                    // dialog sends the user back up from the screen.
                    if (!raffleVideoPlayed) {
                        if (!displayAdForRaffle()) {
                            SweetAlertDialog sd = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                            sd.setTitleText(getActivity().getString(R.string.error_dialog_title));
                            sd.setContentText(getActivity().getString(R.string.error_dialog_message_no_ad_available));
                            sd.setConfirmText(getActivity().getString(R.string.ok_button));
                            sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    NavUtils.navigateUpFromSameTask(getActivity());
                                }
                            });
                            sd.show();
                            raffleOnHold = true;
                        } else {
                            // The ad is on screen, so the raffle waits. spinWheelForRaffle
                            // restarts this method after adDisplayedForRaffle has set
                            // raffleVideoPlayed.
                            playingVideo = true;
                            raffleOnHold = true;
                        }
                    }
                    break;
                // A free raffle needs no payment step and goes straight to the request.
                case FREE:
                    break;
                // Any other payment type never requests a raffle.
                default:
                    raffleOnHold = true;
                    break;
            }

            // creatingRaffle stops a second request while one is pending. Clearing the
            // confirmation here means the next credits spin asks again. The request carries every
            // prize currently on the wheel, or an empty list if the layout was never built.
            if (!raffleOnHold && !creatingRaffle) {
                creatingRaffle = true;
                userConfirmedCreditPayment = false;
                LinkedList<KaaveFaliApplication.RafflePrize> availablePrizeList;
                if (availablePrizes != null) {
                    availablePrizeList = new LinkedList<>(availablePrizes.values());
                } else {
                    availablePrizeList = new LinkedList<>();
                }
                app
                    .getAPIClientServiceHelperRemote()
                    .createRaffle(raffleType, availablePrizeList);
            }
        }
    }

    /**
     * Receives the created raffle and its prize, makes sure the prize has a slot on this wheel,
     * sets stopPoint and starts spinning. It clears creatingRaffle at the end, so spinWheel may
     * request again after this returns.
     */
    public void raffleDetailsRetrieved(String raffleId, String nonce, KaaveFaliApplication.RafflePrize rafflePrize) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Bundle bundle = new Bundle();
        bundle.putString("paymentType", raffleType != null ? raffleType.name().toLowerCase(Locale.US) : "unknown");
        KaaveAnalytics.getInstance(app).logEvent("wheel_spin", bundle);

        this.raffleId = raffleId;
        this.nonce = nonce;
        this.rafflePrize = rafflePrize;

        LogUtils.LOGD(TAG, "The raffle got " + rafflePrize.name());

        // If the slot map was not built earlier, for example because the animation view was not
        // yet bound, it is built now. If that still fails, nothing starts.
        if (availablePrizes == null) {
            if (!determineAvailablePrizes()) {
                return;
            }
        }

        // A prize with no slot is swapped for a fallback. Each round shuffles
        // RAFFLE_FALLBACK_PRIZES and accepts the first entry if it is on the wheel. After 22
        // misses, RAFFLE_FALLBACK_PRIZE is used if it is on the wheel, otherwise
        // RAFFLE_FALLBACK_PRIZE_NONCR. For example, if one of four fallback prizes is on the
        // wheel, each round hits with a one in four chance.
        if (!availablePrizes.containsValue(this.rafflePrize)) {
            KaaveFaliApplication.RafflePrize fallbackPrize = null;
            List<KaaveFaliApplication.RafflePrize> fallbackPrizes = new ArrayList<>(KaaveFaliApplication.RAFFLE_FALLBACK_PRIZES);
            int searchIterations = 0;
            do {
                Collections.shuffle(fallbackPrizes);
                if (availablePrizes.values().contains(fallbackPrizes.get(0))) {
                    fallbackPrize = fallbackPrizes.get(0);
                }

                if (fallbackPrize == null) {
                    searchIterations++;

                    // searchIterations is checked after incrementing, so this branch runs on the
                    // 22nd round without a hit and ends the loop.
                    if (searchIterations > 21) {
                        //This is the last resort
                        if (availablePrizes.values().contains(KaaveFaliApplication.RAFFLE_FALLBACK_PRIZE)) {
                            fallbackPrize = KaaveFaliApplication.RAFFLE_FALLBACK_PRIZE;
                        } else {
                            fallbackPrize = KaaveFaliApplication.RAFFLE_FALLBACK_PRIZE_NONCR;
                        }
                    }
                }
            } while (fallbackPrize == null);

            this.rafflePrize = fallbackPrize;
            LogUtils.LOGD(TAG, "The raffle fallback to " + fallbackPrize.name());
        }

        // The slot of the final prize gives the stop point. For example, DISCOUNT_TEXT_JS in slot
        // 5 gives 0.625.
        stopPoint = determineStopPoint(this.rafflePrize);

        // A prize still without a slot gives -1. The dialog leads back up from the screen once
        // confirmed.
        if (stopPoint < 0) {
            SweetAlertDialog sd = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sd.setTitleText(getActivity().getString(R.string.error_dialog_title));
            sd.setContentText(getActivity().getString(R.string.error_dialog_message_no_ad_available));
            sd.setConfirmText(getActivity().getString(R.string.ok_button));
            sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    NavUtils.navigateUpFromSameTask(getActivity());
                }
            });
            sd.show();
        }

        // Spinning starts only with a non-empty raffleId. The wheel runs at full speed, and after
        // a random delay the first slowDownWheel tick begins braking.
        if (this.raffleId != null && !this.raffleId.isEmpty()) {
            wheelStatus = WheelStatus.RUNNING;
            animationSpeed = BASE_ANIMATION_SPEED;
            wheelAnimation.setSpeed(animationSpeed);
            wheelAnimation.playAnimation();

            Random rand = new Random();
            // nextFloat is in [0, 1), so the delay is 0 to 999 ms. For example, 0.42 gives 420 ms.
            // This varies how far the wheel turns before braking.
            int randomDelay = (int) (1000 * rand.nextFloat());
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    slowDownWheel();
                }
            }, randomDelay);
        }

        // With wheelStatus now RUNNING, this hides the action button and price label and shows the
        // spinning text.
        updateViews();

        creatingRaffle = false;
    }

    /**
     * Fills the prize card for rafflePrize. url becomes prizeUrl for the cup button, and duration
     * is inserted into the time-limited prize texts.
     */
    public void raffleFinalized(String url, String duration) {
        // Without a prize from raffleDetailsRetrieved there is nothing to show.
        if (rafflePrize == null) {
            return;
        }

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        // Packs are requested again and the reward code is logged under wheel_reward before the
        // card appears.
        app.getAPIClientServiceHelper().getPacks(app);
        Bundle bundle = new Bundle();
        bundle.putString("paymentType", raffleType != null ? raffleType.name().toLowerCase(Locale.US) : "unknown");
        bundle.putString("reward", rafflePrize.getCode());
        KaaveAnalytics.getInstance(app).logEvent("wheel_reward", bundle);

        prizeUrl = url;
        Context context = KaaveFaliApplication.getAppContextWrapper();
        displayPrize();
        // bringToFront lets the prize card overlay the wheel inside their shared parent.
        // Visibility is set again after the reorder.
        prizeContainer.bringToFront();
        prizeContainer.setVisibility(View.VISIBLE);

        // Each prize sets its picture, text and button label. Only the cup gets the gift button
        // label. For discounts, the highlight phrase is built from the same duration and is bold,
        // yellow-backed and underlined inside the description.
        switch (rafflePrize) {
            case CREDITS_TIER0:
                prizeImage.setImageResource(R.drawable.img_prize_tier0);
                prizeDescription.setText(R.string.description_prize_tier0);
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case CREDITS_TIER1:
                prizeImage.setImageResource(R.drawable.img_prize_tier1);
                prizeDescription.setText(R.string.description_prize_tier0);
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case CREDITS_TIER2:
                prizeImage.setImageResource(R.drawable.img_prize_tier2);
                prizeDescription.setText(R.string.description_prize_tier0);
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case SUBSCRIPTION_GOLD:
                prizeImage.setImageResource(R.drawable.img_prize_subscription);
                Phrase phrase8 = Phrase.from(context, R.string.description_prize_subscription);
                phrase8.put("duration", duration);
                prizeDescription.setText(phrase8.format().toString());
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case READING_VOCAL_ZA:
                prizeImage.setImageResource(R.drawable.img_prize_melek_vocal);
                prizeDescription.setText(R.string.description_prize_melek_vocal);
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case READING_TEXT_MA:
                prizeImage.setImageResource(R.drawable.img_prize_melek_text);
                prizeDescription.setText(R.string.description_prize_melek_text);
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case READING_TEXT_JS:
                prizeImage.setImageResource(R.drawable.img_prize_jasmine_text);
                prizeDescription.setText(R.string.description_prize_jasmine_text);
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case READING_TEXT_IS:
                prizeImage.setImageResource(R.drawable.img_prize_isabella_text);
                prizeDescription.setText(R.string.description_prize_isabella_text);
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case READING_CHAT_MA:
                prizeImage.setImageResource(R.drawable.img_prize_melek_chat);
                prizeDescription.setText(R.string.description_prize_melek_chat);
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case READING_CHAT_JS:
                prizeImage.setImageResource(R.drawable.img_prize_jasmine_chat);
                prizeDescription.setText(R.string.description_prize_jasmine_chat);
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case READING_CHAT_IS:
                prizeImage.setImageResource(R.drawable.img_prize_isabella_chat);
                prizeDescription.setText(R.string.description_prize_isabella_chat);
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case DISCOUNT_TEXT_JS:
                prizeImage.setImageResource(R.drawable.img_prize_jasmine_text_discount);
                Phrase phrase6 = Phrase.from(context, R.string.description_prize_jasmine_invitation_text_discount);
                phrase6.put("duration", duration);
                String discText6 = phrase6.format().toString();
                Phrase phrase7 = Phrase.from(context, R.string.hightlight_prize_discount);
                phrase7.put("duration", duration);
                String discHiglight6 = phrase7.format().toString();
                prizeDescription.setText(emphasizeString(discText6, discHiglight6));
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case DISCOUNT_TEXT_MA:
                prizeImage.setImageResource(R.drawable.img_prize_melek_text_discount);
                Phrase phrase = Phrase.from(context, R.string.description_prize_melek_invitation_text_discount);
                phrase.put("duration", duration);
                String discText3 = phrase.format().toString();
                Phrase phrase2 = Phrase.from(context, R.string.hightlight_prize_discount);
                phrase2.put("duration", duration);
                String discHiglight3 = phrase2.format().toString();
                prizeDescription.setText(emphasizeString(discText3, discHiglight3));
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case DISCOUNT_TEXT_IS:
                prizeImage.setImageResource(R.drawable.img_prize_isabella_text_discount);
                Phrase phrase9 = Phrase.from(context, R.string.description_prize_isabella_invitation_text_discount);
                phrase9.put("duration", duration);
                String discText9 = phrase9.format().toString();
                Phrase phrase10 = Phrase.from(context, R.string.hightlight_prize_discount);
                phrase10.put("duration", duration);
                String discHiglight9 = phrase10.format().toString();
                prizeDescription.setText(emphasizeString(discText9, discHiglight9));
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case DISCOUNT_CHAT_MA:
                prizeImage.setImageResource(R.drawable.img_prize_melek_chat_discount);
                Phrase phrase3 = Phrase.from(context, R.string.description_prize_melek_invitation_chat_discount);
                phrase3.put("duration", duration);
                String discText4 = phrase3.format().toString();
                Phrase phrase4 = Phrase.from(context, R.string.hightlight_prize_discount);
                phrase4.put("duration", duration);
                String discHiglight4 = phrase4.format().toString();
                prizeDescription.setText(emphasizeString(discText4, discHiglight4));
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case DISCOUNT_CHAT_JS:
                prizeImage.setImageResource(R.drawable.img_prize_jasmine_chat_discount);
                Phrase phrase1 = Phrase.from(context, R.string.description_prize_jasmine_invitation_chat_discount);
                phrase1.put("duration", duration);
                String discText2 = phrase1.format().toString();
                Phrase phrase5 = Phrase.from(context, R.string.hightlight_prize_discount);
                phrase5.put("duration", duration);
                String discHiglight5 = phrase5.format().toString();
                prizeDescription.setText(emphasizeString(discText2, discHiglight5));
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case DISCOUNT_CHAT_IS:
                prizeImage.setImageResource(R.drawable.img_prize_isabella_chat_discount);
                Phrase phrase11 = Phrase.from(context, R.string.description_prize_isabella_invitation_chat_discount);
                phrase11.put("duration", duration);
                String discText10 = phrase11.format().toString();
                Phrase phrase12 = Phrase.from(context, R.string.hightlight_prize_discount);
                phrase12.put("duration", duration);
                String discHiglight10 = phrase12.format().toString();
                prizeDescription.setText(emphasizeString(discText10, discHiglight10));
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case READING_CUP:
                prizeImage.setImageResource(R.drawable.img_prize_presscup);
                prizeDescription.setText(R.string.description_prize_presscup);
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case REMOVE_ADS:
                prizeImage.setImageResource(R.drawable.img_prize_removeads);
                Phrase phrase13 = Phrase.from(context, R.string.description_prize_removeads);
                phrase13.put("duration", duration);
                prizeDescription.setText(phrase13.format().toString());
                prizeButton.setText(context.getString(R.string.ok_button));
                break;

            case COFFEE_CUP_REGULAR:
                prizeImage.setImageResource(R.drawable.img_prize_regular_cup);
                prizeDescription.setText(R.string.description_prize_regular_cup);
                prizeButton.setText(context.getString(R.string.gift_me_button));
                break;

            // Any prize without a card closes the screen instead.
            default:
                NavUtils.navigateUpFromSameTask(getActivity());
                break;
        }
    }


    /**
     * One tick of the braking loop; each tick reposts itself until the wheel stops. Phase one
     * lowers the speed in fixed steps every 1250 ms. Phase two runs every 500 ms and sets the
     * speed in proportion to the distance still left to the stop point. When less than 0.02 of
     * progress remains, the animation pauses and finalizeRaffle is requested.
     */
    private void slowDownWheel() {
        // A tick that arrives while another is running returns without changing anything. The flag
        // is cleared at the end of the tick.
        if (slowingWheelDown) {
            return;
        }

        // After STOPPED, or before RUNNING, a stray posted tick does nothing.
        if (wheelStatus != WheelStatus.RUNNING && wheelStatus != WheelStatus.STOPPING) {
            return;
        }

        slowingWheelDown = true;

        wheelStatus = WheelStatus.STOPPING;

        // The distance is measured forward along the looping progress range. For example, at
        // progress 0.3 with a stop point of 0.25, the wheel has passed the slot, so the distance
        // is 0.25 + 0.7 = 0.95.
        float distanceToTravel;
        if (stopPoint > wheelAnimation.getProgress()) {
            distanceToTravel = stopPoint - wheelAnimation.getProgress();
        } else {
            distanceToTravel = stopPoint + (1.0F - wheelAnimation.getProgress());
        }

        LogUtils.LOGD(TAG, "Progress: " + String.valueOf(wheelAnimation.getProgress()) + " AnimationSpeed: " + String.valueOf(wheelAnimation.getSpeed()) + " DistanceStart: " + String.valueOf(slowDownStartDistance) + " DistanceToTravel: " + String.valueOf(distanceToTravel));

        int nextInterval = 500;
        // Phase one takes 0.05 off the speed every 1250 ms while the speed is above about 2.3,
        // which gives a few ticks of gentle braking before the proportional phase.
        if (animationSpeed > (BASE_ANIMATION_SPEED - 0.2)) {
            //Initial slowdown
            nextInterval = 1250;
            animationSpeed -= SLOWDOWN_DECAY;

            LogUtils.LOGD(TAG, "Progress: " + String.valueOf(wheelAnimation.getProgress()) + " AnimationSpeed: " + String.valueOf(animationSpeed));

            wheelAnimation.setSpeed(animationSpeed);
        } else {
            // The start distance is captured once. Below one full turn, a turn is added. For
            // example, 0.4 left becomes 1.4, so the wheel makes at least one more revolution
            // before it rests.
            if (slowDownStartDistance == 0) {
                slowDownStartDistance = distanceToTravel;
                slowDownStartSpeed = animationSpeed;
                if (slowDownStartDistance < 1) {
                    slowDownStartDistance += 1;
                }
            }

            // The first phase-two tick only records previousDistance. Later ticks add the progress
            // covered since then. When the wheel passes the stop point the distance jumps up, so
            // the wrap formula is used. For example, a previous 0.05 and now 0.98 adds 0.05 + 0.02
            // = 0.07.
            if (previousDistance != 0) {
                if (previousDistance > distanceToTravel) {
                    slowDownTakenDistance += previousDistance - distanceToTravel;
                } else {
                    slowDownTakenDistance += previousDistance + (1 - distanceToTravel);
                }
            }

            previousDistance = distanceToTravel;

            // Speed falls linearly with the remaining share of the distance. For example, a start
            // speed of 2.3 over 1.4, with 0.7 covered, gives 2.3 * 0.7 / 1.4 = 1.15.
            animationSpeed = slowDownStartSpeed * (slowDownStartDistance - slowDownTakenDistance) / slowDownStartDistance;

            // Without this floor the speed would approach zero and the wheel might never cover the
            // last 0.02.
            if (animationSpeed < MINIMUM_ANIMATION_SPEED) {
                animationSpeed = MINIMUM_ANIMATION_SPEED;
            }

            LogUtils.LOGD(TAG, "Progress: " + String.valueOf(wheelAnimation.getProgress()) + " AnimationSpeed: " + String.valueOf(animationSpeed) + " TotalDistance: " + String.valueOf(slowDownStartDistance) + " TakenDistance: " + String.valueOf(slowDownTakenDistance));

            wheelAnimation.setSpeed(animationSpeed);
        }

        // The stop needs some distance already covered, so it cannot trigger on the first
        // phase-two tick, where slowDownTakenDistance is still 0.
        if (slowDownTakenDistance > 0 && (slowDownStartDistance - slowDownTakenDistance) < 0.02) {
            LogUtils.LOGD(TAG, "Stopped At Progress: " + String.valueOf(wheelAnimation.getProgress()));

            wheelAnimation.pauseAnimation();
            wheelStatus = WheelStatus.STOPPED;
            // The spinner covers the wheel while finalizeRaffle runs. raffleFinalized later
            // replaces it with the prize card.
            displayProgress();

            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            app.getAPIClientServiceHelperRemote().finalizeRaffle(raffleId, raffleType, nonce, rafflePrize);
        }

        // The tick reposts itself only while still STOPPING, so reaching STOPPED ends the loop.
        // Phase one uses 1250 ms and phase two 500 ms.
        if (wheelStatus == WheelStatus.STOPPING) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    slowDownWheel();
                }
            }, nextInterval);
        }

        slowingWheelDown = false;
    }

    //region Fragment Update

    public void updateViews() {
        // Sets the labels for the current WheelStatus. The early return when wheelPrice is null
        // covers calls made before onCreateView has bound the views.
        Context context = KaaveFaliApplication.getAppContextWrapper();
        if (wheelPrice == null) {
            return;
        }

        switch (wheelStatus) {
            case SETUP:
            case READY:
                // Before a spin, the price label shows the payment. Free and video raffles show
                // fixed texts, while credits and any other type show the cost.
                switch (raffleType) {
                    case FREE:
                        String actionTextGift = context.getString(R.string.turn_wheel_button);
                        wheelPrice.setText(actionTextGift);
                        wheelDescription.setText(R.string.raffle_description_free);
                        break;

                    case VIDEO:
                        actionTextGift = context.getString(R.string.turn_wheel_gift_video);
                        wheelPrice.setText(actionTextGift);
                        wheelDescription.setText(R.string.raffle_description_video);
                        break;

                    case CREDITS:
                    default:
                        // The plural form is chosen by raffleCost and the number is also the
                        // format argument. For example, 1 uses the one form and 5 the other form,
                        // where the language has both.
                        actionTextGift = context.getResources().getQuantityString(R.plurals.credits_desc, raffleCost, raffleCost);
                        wheelPrice.setText(actionTextGift);
                        wheelDescription.setText(R.string.raffle_description_credits);
                        break;
                }

                actionButton.setImageResource(R.drawable.btn_wheel);
                break;

            // During and after a spin, the action button and price are hidden so no second spin
            // can be started from the screen. STOPPED keeps the last description.
            case RUNNING:
                actionButton.setVisibility(View.GONE);
                wheelPrice.setVisibility(View.GONE);
                wheelDescription.setText(R.string.raffle_description_while_spinning);
                break;

            case STOPPING:
                actionButton.setVisibility(View.GONE);
                wheelPrice.setVisibility(View.GONE);
                wheelDescription.setText(R.string.raffle_description_while_spinning);
                break;

            case STOPPED:
                actionButton.setVisibility(View.GONE);
                wheelPrice.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    //endregion

    //region Segment computation

    private SimpleLottieValueCallback<Integer> lottieValueZeroCallback = new SimpleLottieValueCallback<Integer>() {
        // Returning 0 for TRANSFORM_OPACITY makes every layer this callback is attached to fully
        // transparent. determineAvailablePrizes uses it to hide the artwork of each alternative
        // not chosen for a slot.
        @Override
        public Integer getValue(LottieFrameInfo<Integer> frameInfo) {
            return 0;
        }
    };

    /**
     * Builds the eight-slot map once and hides the unused artwork for every slot. Slot 0 always
     * holds CREDITS_TIER1, and slots 1 to 7 depend on the payment type, ads, subscription, which
     * readings are enabled, merchandise and random draws. It returns false only when the animation
     * view is not bound.
     */
    private boolean determineAvailablePrizes() {
        // A map that is already built is kept, so the draws and hidden layers are not redone, and
        // the prize list sent with createRaffle matches the drawn wheel.
        if (availablePrizes != null && !availablePrizes.isEmpty()) {
            return true;
        }

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        // Layers can only be hidden on a bound animation, so the map is left null and the caller
        // retries later.
        if (wheelAnimation == null) {
            return false;
        }

        availablePrizes = new HashMap<>();

        Random rand;
        int random;

        availablePrizes.put(0, KaaveFaliApplication.RafflePrize.CREDITS_TIER1);

        // Slot 7 holds the small credits prize for paid raffles and the reading cup for free ones.
        // Each branch hides the other's artwork.
        if (raffleType != KaaveFaliApplication.RaffleType.FREE) {
            wheelAnimation.addValueCallback(new KeyPath("item02_falcibacicup"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
            availablePrizes.put(7, KaaveFaliApplication.RafflePrize.CREDITS_TIER0);
        } else {
            wheelAnimation.addValueCallback(new KeyPath("item02_3credits"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
            availablePrizes.put(7, KaaveFaliApplication.RafflePrize.READING_CUP);
        }

        // Slot 6 offers ad removal while ads are on. Otherwise it offers a vocal reading when that
        // mode is enabled, or else a chat reading, each time hiding the two other pictures.
        if (app.getAdsEnabled()) {
            wheelAnimation.addValueCallback(new KeyPath("item03_melekablachat"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
            wheelAnimation.addValueCallback(new KeyPath("item03_zalihavocal"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
            availablePrizes.put(6, KaaveFaliApplication.RafflePrize.REMOVE_ADS);
        } else {
            wheelAnimation.addValueCallback(new KeyPath("item03_noads"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
            if (AppTeller.ZALIHA.isReadingsEnabled(EntertainmentType.COFFEE, KaaveFaliApplication.ReadingMode.VOCAL)) {
                wheelAnimation.addValueCallback(new KeyPath("item03_melekablachat"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                availablePrizes.put(6, KaaveFaliApplication.RafflePrize.READING_VOCAL_ZA);
            } else {
                wheelAnimation.addValueCallback(new KeyPath("item03_zalihavocal"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                availablePrizes.put(6, KaaveFaliApplication.RafflePrize.READING_CHAT_MA);
            }
        }

        // Silver subscribers can win a gold upgrade in slot 2. Everyone else gets a chat reading
        // there, which the slot 5 logic below then avoids repeating.
        if (app.getUserProfile().getSubscriptionType() == KaaveFaliAPIClient.SubscriptionType.SILVER) {
            wheelAnimation.addValueCallback(new KeyPath("item07_jasminechat"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
            availablePrizes.put(2, KaaveFaliApplication.RafflePrize.SUBSCRIPTION_GOLD);
        } else {
            wheelAnimation.addValueCallback(new KeyPath("item07_subscription"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
            availablePrizes.put(2, KaaveFaliApplication.RafflePrize.READING_CHAT_JS);
        }

        // Slot 5 can become a chat prize only when chat is enabled, slot 2 does not already hold
        // READING_CHAT_JS, and nextInt(10) is above 7, a 2 in 10 chance. Inside that branch, above
        // 5 (a 4 in 10 chance) chooses the discount.
        if (AppTeller.JASMINE.isReadingsEnabled(EntertainmentType.COFFEE, KaaveFaliApplication.ReadingMode.CHAT)) {
            rand = new Random();
            random = rand.nextInt(10); //In-chat vs text invitations
            if (!availablePrizes.containsValue(KaaveFaliApplication.RafflePrize.READING_CHAT_JS) && random > 7) {
                wheelAnimation.addValueCallback(new KeyPath("item04_jasminetext"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                wheelAnimation.addValueCallback(new KeyPath("item04_jasminetext_disc"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                rand = new Random();
                random = rand.nextInt(10); //Discount or free
                if (random > 5) {
                    wheelAnimation.addValueCallback(new KeyPath("item04_jasminechat"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                    availablePrizes.put(5, KaaveFaliApplication.RafflePrize.DISCOUNT_CHAT_JS);
                } else {
                    wheelAnimation.addValueCallback(new KeyPath("item04_jasminechat_disc"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                    availablePrizes.put(5, KaaveFaliApplication.RafflePrize.READING_CHAT_JS);
                }
            }
        }

        // When no chat prize was drawn, slot 5 falls back to the text variants: above 2, a 7 in 10
        // chance, gives the discount and otherwise the free reading.
        if (availablePrizes.get(5) == null) {
            wheelAnimation.addValueCallback(new KeyPath("item04_jasminechat"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
            wheelAnimation.addValueCallback(new KeyPath("item04_jasminechat_disc"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
            rand = new Random();
            random = rand.nextInt(10); //Discount or free
            if (random > 2) {
                wheelAnimation.addValueCallback(new KeyPath("item04_jasminetext"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                availablePrizes.put(5, KaaveFaliApplication.RafflePrize.DISCOUNT_TEXT_JS);
            } else {
                wheelAnimation.addValueCallback(new KeyPath("item04_jasminetext_disc"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                availablePrizes.put(5, KaaveFaliApplication.RafflePrize.READING_TEXT_JS);
            }
        }

        // Slot 1 follows the same pattern as slot 5. The containsValue check keeps READING_CHAT_MA
        // from appearing both here and in slot 6.
        if (AppTeller.MELEKABLA.isReadingsEnabled(EntertainmentType.COFFEE, KaaveFaliApplication.ReadingMode.CHAT)) {
            rand = new Random();
            random = rand.nextInt(10); //In-chat vs text invitations
            if (!availablePrizes.containsValue(KaaveFaliApplication.RafflePrize.READING_CHAT_MA) && random > 7) {
                wheelAnimation.addValueCallback(new KeyPath("item08_melekablatext"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                wheelAnimation.addValueCallback(new KeyPath("item08_melekablatext_disc"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                rand = new Random();
                random = rand.nextInt(10); //Discount or free
                if (random > 5) {
                    wheelAnimation.addValueCallback(new KeyPath("item08_melekablachat"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                    availablePrizes.put(1, KaaveFaliApplication.RafflePrize.DISCOUNT_CHAT_MA);
                } else {
                    wheelAnimation.addValueCallback(new KeyPath("item08_melekablachat_disc"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                    availablePrizes.put(1, KaaveFaliApplication.RafflePrize.READING_CHAT_MA);
                }
            }
        }

        if (availablePrizes.get(1) == null) {
            wheelAnimation.addValueCallback(new KeyPath("item08_melekablachat"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
            wheelAnimation.addValueCallback(new KeyPath("item08_melekablachat_disc"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
            rand = new Random();
            random = rand.nextInt(10); //Discount or free
            if (random > 2) {
                wheelAnimation.addValueCallback(new KeyPath("item08_melekablatext"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                availablePrizes.put(1, KaaveFaliApplication.RafflePrize.DISCOUNT_TEXT_MA);
            } else {
                wheelAnimation.addValueCallback(new KeyPath("item08_melekablatext_disc"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                availablePrizes.put(1, KaaveFaliApplication.RafflePrize.READING_TEXT_MA);
            }
        }

        // Slot 3 uses the same odds. Its prizes appear in no other slot, so it has no duplicate
        // check.
        if (AppTeller.ISABEL.isReadingsEnabled(EntertainmentType.COFFEE, KaaveFaliApplication.ReadingMode.CHAT)) {
            rand = new Random();
            random = rand.nextInt(10); //In-chat vs text invitations
            if (random > 7) {
                wheelAnimation.addValueCallback(new KeyPath("item06_isabeltext"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                wheelAnimation.addValueCallback(new KeyPath("item06_isabeltext_disc"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                rand = new Random();
                random = rand.nextInt(10); //Discount or free
                if (random > 5) {
                    wheelAnimation.addValueCallback(new KeyPath("item06_isabelchat"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                    availablePrizes.put(3, KaaveFaliApplication.RafflePrize.DISCOUNT_CHAT_IS);
                } else {
                    wheelAnimation.addValueCallback(new KeyPath("item06_isabelchat_disc"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                    availablePrizes.put(3, KaaveFaliApplication.RafflePrize.READING_CHAT_IS);
                }
            }
        }

        if (availablePrizes.get(3) == null) {
            wheelAnimation.addValueCallback(new KeyPath("item06_isabelchat"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
            wheelAnimation.addValueCallback(new KeyPath("item06_isabelchat_disc"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
            rand = new Random();
            random = rand.nextInt(10); //Discount or free
            if (random > 2) {
                wheelAnimation.addValueCallback(new KeyPath("item06_isabeltext"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                availablePrizes.put(3, KaaveFaliApplication.RafflePrize.DISCOUNT_TEXT_IS);
            } else {
                wheelAnimation.addValueCallback(new KeyPath("item06_isabeltext_disc"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                availablePrizes.put(3, KaaveFaliApplication.RafflePrize.READING_TEXT_IS);
            }
        }

        // With merchandise available, nextInt(10) above 7, a 2 in 10 chance, puts the regular cup
        // in slot 4. Otherwise slot 4 holds CREDITS_TIER2.
        if (app.isMerchandiseAvailable()) {
            rand = new Random();
            random = rand.nextInt(10); //Coffee cup or credits
            if (random > 7) {
                wheelAnimation.addValueCallback(new KeyPath("item05_35credits"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                availablePrizes.put(4, KaaveFaliApplication.RafflePrize.COFFEE_CUP_REGULAR);
            } else {
                wheelAnimation.addValueCallback(new KeyPath("item05_regularcup"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
                availablePrizes.put(4, KaaveFaliApplication.RafflePrize.CREDITS_TIER2);
            }
        } else {
            wheelAnimation.addValueCallback(new KeyPath("item05_regularcup"), LottieProperty.TRANSFORM_OPACITY, lottieValueZeroCallback);
            availablePrizes.put(4, KaaveFaliApplication.RafflePrize.CREDITS_TIER2);
        }

        return true;
    }

    /**
     * Returns slot key times SEGMENT_SIZE for the first slot holding the prize, or -1 when none
     * does. The layout above never places one prize in two slots, so the first match is the only
     * one.
     */
    private float determineStopPoint(KaaveFaliApplication.RafflePrize rafflePrize) {
        for (Integer prizePosition : availablePrizes.keySet()) {
            if (availablePrizes.get(prizePosition) == rafflePrize) {
                return prizePosition * SEGMENT_SIZE;
            }
        }
        return -1F;
    }

    /**
     * Styles the first occurrence of highlightString inside inputString and returns the text
     * unstyled when it is absent. For example, "Get 50% off for 3 days" with "3 days" styles
     * characters 16 to 22, end exclusive.
     */
    private SpannableStringBuilder emphasizeString(String inputString, String highlightString) {
        SpannableStringBuilder sb = new SpannableStringBuilder(inputString);

        int start = sb.toString().indexOf(highlightString);
        int stop = start + highlightString.length();

        // The stop check guards the span range, since setSpan must not reach past the text length.
        if (start < 0 || stop > sb.length()) return sb;

        sb.setSpan(new StyleSpan(Typeface.BOLD),
                start, stop,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new BackgroundColorSpan(Color.YELLOW),
                start, stop,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new UnderlineSpan(),
                start, stop,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    //endregion
}
