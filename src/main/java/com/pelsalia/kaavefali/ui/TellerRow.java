/*
 * Renders one selectable teller entry in a list: name, description, portrait or frame animation, a
 * price line with a currency icon, a status check icon, an optional hashtag and a ribbon for
 * chat-mode tellers. The constructors inflate the row layout and cache its child views, and the
 * setters then write straight into those views. setPrice resets the row to an available, priced
 * state, so setTellerAvailability must be called after it for a busy or offline label to stick.
 * The AppTeller and remote config are held for callers to read back, and getDisplayedPrice returns
 * the last price string setPrice put on screen.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.AppTellerRemoteConfig;

import cz.msebera.android.httpclient.util.TextUtils;

public class TellerRow extends RelativeLayout {

    private AppTeller teller;
    private AppTellerRemoteConfig tellerConfig;
    private TextView tellerName;
    private TextView tellerDesc;
    private TextView tellerPrice;
    private TextView tellerRowHashTag;
    /**
     * Last availability set, either directly by setTellerAvailability or reset to AVAILABLE by
     * each setPrice call; it is null until one of those runs.
     */
    private KaaveFaliApplication.TellerStatus tellerAvailability;
    private TextView tellerStatus;
    private ImageView tellerImage;
    private ImageView tellerCurrency;
    private ImageView tellerCheck;
    private ImageView tellerLine;
    private RelativeLayout tellerRowContainer;
    private ImageView tellerRowRibbon;
    /**
     * Raw price string behind the visible price text; branches of setPrice that set no text leave
     * the previous value in place, so it can be stale or null.
     */
    private String displayedPrice;


    public TellerRow(Context context) {
        super(context);
        inflateLayout(context);
    }

    public TellerRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }


    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // With attachToRoot true the layout's children are added to this row and the returned
            // view is the row itself, so the lookups below search this row.
            View convertView = inflater.inflate(R.layout.teller_row, this, true);
            tellerRowContainer = convertView.findViewById(R.id.teller_row_container);
            tellerName = convertView.findViewById(R.id.tellerName);
            tellerDesc = convertView.findViewById(R.id.tellerDesc);
            tellerPrice = convertView.findViewById(R.id.tellerPrice);
            tellerImage = convertView.findViewById(R.id.tellerImage);
            tellerCurrency = convertView.findViewById(R.id.tellerCurrency);
            tellerCheck = convertView.findViewById(R.id.tellerCheck);
            tellerLine = convertView.findViewById(R.id.teller_line);
            tellerRowHashTag = convertView.findViewById(R.id.tellerRowHashTag);
            tellerName = convertView.findViewById(R.id.tellerName);
            tellerStatus = convertView.findViewById(R.id.teller_status);
            tellerRowRibbon = convertView.findViewById(R.id.teller_row_ribbon);

            // The divider line and hashtag start hidden; only setTellerTint with fortune set to
            // true shows them.
            tellerLine.setVisibility(GONE);
            tellerRowHashTag.setVisibility(GONE);
        }
    }

    public void setName(String name) {
        tellerName.setText(name);
    }

    public void setDesc(String desc) {
        tellerDesc.setText(desc);
    }

    public void setImage(int resource) {
        tellerImage.setImageResource(resource);
    }

    public void setBackground(int resource) {
        tellerRowContainer.setBackgroundResource(resource);
    }

    public void setTellerTint(int color, boolean fortune) {
        tellerName.setTextColor(color);
        tellerDesc.setTextColor(color);
        tellerPrice.setTextColor(color);
        tellerRowHashTag.setTextColor(color);
        // LightingColorFilter multiplies each channel by the colour and then adds the colour,
        // clamping at 255, so the check icon takes on the row tint whatever its own colours are.
        tellerCheck.setColorFilter(new LightingColorFilter(color, color));
        // Passing false does not hide the line and hashtag again once an earlier call has shown
        // them.
        if (fortune) {
            tellerLine.setVisibility(VISIBLE);
            tellerRowHashTag.setVisibility(VISIBLE);
            tellerRowHashTag.setText("#1GülüşüneBakar");
        }
    }

    public void setAnimation(Context context, int animationRes) {
        // The foreground image is cleared so the animation, set as the background, is not covered;
        // with a resource of zero or less the image is simply left empty.
        tellerImage.setImageDrawable(null);
        if (animationRes > 0) {
            tellerImage.setBackground(ContextCompat.getDrawable(context, animationRes));
            // The cast requires the resource to be an animation-list drawable; any other drawable
            // type throws ClassCastException here.
            AnimationDrawable anim = (AnimationDrawable) tellerImage.getBackground();
            anim.start();

            // This animation gets a narrower frame, kept centred on the old one
            if (animationRes == R.drawable.tutuele_animation) {
                LayoutParams params = ((LayoutParams) tellerImage.getLayoutParams());
                // Example: with height 100 and width 80 the new width is 90 and the left margin
                // drops by (90 - 80) / 2 = 5, so the frame changes size evenly on both sides. The
                // params object is edited in place.
                int newWidth = (int) (params.height*0.90);
                int newMarginLeft = params.leftMargin - (newWidth-params.width)/2 ;
                params.width = newWidth;
                params.leftMargin = newMarginLeft;
            }
        }
    }


    public void setPrice(KaaveFaliApplication.PaymentType paymentType, String priceTeller, String discountedPrice) {

        Context ctx = KaaveFaliApplication.getAppContextWrapper();

        // Each call starts from the available state, undoing any busy or offline label from
        // setTellerAvailability.
        tellerPrice.setVisibility(View.VISIBLE);
        tellerCurrency.setVisibility(View.VISIBLE);
        tellerCheck.setVisibility(View.VISIBLE);
        tellerStatus.setVisibility(View.GONE);
        tellerAvailability = KaaveFaliApplication.TellerStatus.AVAILABLE;

        switch (paymentType) {
            case FREEBIES: {
                // The free-reading count must be a plain integer string, otherwise
                // Integer.parseInt throws NumberFormatException; the count also picks the plural
                // form.
                int fortuneCount = Integer.parseInt(priceTeller);
                String strPriceTellerPlural = ctx.getResources().getQuantityString(R.plurals.fal_sayisi, fortuneCount, fortuneCount);
                tellerPrice.setText(strPriceTellerPlural);
                tellerCurrency.setImageResource(R.drawable.ic_menu_sky_token);
                displayedPrice = priceTeller;
                break;
            }
            case CREDITS:
            case COIN:
            case CARD: {
                // A null or blank discounted price sets no text at all, so whatever price the view
                // showed before stays on screen.
                if (!TextUtils.isBlank(discountedPrice)) {
                    if ("0".equalsIgnoreCase(discountedPrice)) {
                        String strFree = ctx.getResources().getString(R.string.ucretsiz);
                        tellerPrice.setText(strFree);
                        tellerCurrency.setImageResource(R.drawable.ic_launcher_coin);
                        displayedPrice = discountedPrice;
                    } else {
                        // The string comparison decides whether an original price exists to
                        // compare against; when both strings are equal, or priceTeller is blank,
                        // the else branch shows the discounted price alone.
                        if (!TextUtils.isBlank(priceTeller) && !discountedPrice.equalsIgnoreCase(priceTeller)) {
                            Integer intTellerPrice = Integer.parseInt(priceTeller);
                            Integer intDiscountedPrice = Integer.parseInt(discountedPrice);

                            String strPricePlural = ctx.getResources().getQuantityString(R.plurals.bozuk_sayisi, intDiscountedPrice, intDiscountedPrice);
                            SpannableStringBuilder strPriceSpannable = new SpannableStringBuilder(strPricePlural);
                            // Only a real reduction gets the struck-through original; a discounted
                            // price above the original is shown alone. strikePrice edits the
                            // builder in place, so its return value is not needed.
                            if (intDiscountedPrice < intTellerPrice)
                                strikePrice(ctx, strPriceSpannable, intTellerPrice, intDiscountedPrice);

                            tellerPrice.setText(strPriceSpannable);
                            tellerCurrency.setImageResource(R.drawable.ic_launcher_coin);
                            displayedPrice = discountedPrice;
                        } else {
                            int intPrice = Integer.parseInt(discountedPrice);
                            String strPricePlural = ctx.getResources().getQuantityString(R.plurals.bozuk_sayisi, intPrice, intPrice);
                            tellerPrice.setText(strPricePlural);
                            tellerCurrency.setImageResource(R.drawable.ic_launcher_coin);
                            displayedPrice = discountedPrice;
                        }
                    }
                }
                break;
            }
            case IAP: {
                // The store price string is shown verbatim, without parsing and without a currency
                // icon; a blank price hides the price view.
                tellerPrice.setVisibility(View.VISIBLE);
                tellerCurrency.setVisibility(View.GONE);
                if (!TextUtils.isBlank(priceTeller)) {
                    tellerPrice.setText(priceTeller);
                    displayedPrice = priceTeller;
                } else {
                    tellerPrice.setVisibility(GONE);
                }

                break;
            }
            // Unlisted payment types hide price and currency but leave the check icon visible.
            default: {
                tellerPrice.setVisibility(View.GONE);
                tellerCurrency.setVisibility(View.GONE);
            }
        }
    }

    public void setTeller(AppTeller teller) {
        this.teller = teller;
    }

    public AppTeller getTeller() {
        return this.teller;
    }

    public String getDisplayedPrice() {
        return displayedPrice;
    }

    public void setTellerConfig(AppTellerRemoteConfig tellerConfig) {
        this.tellerConfig = tellerConfig;

        // getMode is called on the argument, so tellerConfig must not be null; only CHAT mode
        // shows the online ribbon.
        if (KaaveFaliApplication.ReadingMode.CHAT == tellerConfig.getMode()) {
            tellerRowRibbon.setVisibility(VISIBLE);
            tellerRowRibbon.setImageResource(R.drawable.updated_online);
        } else {
            tellerRowRibbon.setVisibility(GONE);
        }
    }

    public AppTellerRemoteConfig getTellerConfig() {
        return this.tellerConfig;
    }


    public void setStatus(boolean status) {
        if (status) {
            tellerCheck.setImageResource(R.drawable.ic_action_done_all);
        } else {
            tellerCheck.setImageResource(R.drawable.ic_action_warning);
        }
    }

    public void setTellerAvailability(KaaveFaliApplication.TellerStatus availability) {
        Context ctx = KaaveFaliApplication.getAppContextWrapper();
        tellerAvailability = availability;
        switch (availability) {
            // AVAILABLE only hides the status label; it does not show price, currency or check
            // again, so after BUSY or offline a fresh setPrice call is needed to restore them.
            case AVAILABLE: {
                tellerStatus.setVisibility(View.GONE);
                break;
            }
            case BUSY: {
                tellerPrice.setVisibility(View.GONE);
                tellerCurrency.setVisibility(View.GONE);
                tellerCheck.setVisibility(View.GONE);
                tellerStatus.setVisibility(View.VISIBLE);
                tellerStatus.setText(ctx.getResources().getString(R.string.tellers_busy));
                break;
            }
            // Every status other than AVAILABLE and BUSY is shown as offline.
            default:
                tellerPrice.setVisibility(View.GONE);
                tellerCurrency.setVisibility(View.GONE);
                tellerCheck.setVisibility(View.GONE);
                tellerStatus.setVisibility(View.VISIBLE);
                tellerStatus.setText(ctx.getResources().getString(R.string.tellers_offline));
        }
    }

    public KaaveFaliApplication.TellerStatus getTellerAvailability() {
        return tellerAvailability;
    }

    /**
     * Puts the original price, struck through and grey, just before the discounted amount in the
     * displayed text and highlights from there to the end in yellow. Both amounts are formatted
     * with the same discount plural so the discounted part can be located by text search.
     */
    private SpannableStringBuilder strikePrice(Context ctx, SpannableStringBuilder priceSpanned, Integer price, Integer discountedAmount) {

        String discountPartExact = ctx.getResources().getQuantityString(R.plurals.discount_bozuk_sayisi, price, price);
        String discountPartNext = ctx.getResources().getQuantityString(R.plurals.discount_bozuk_sayisi, discountedAmount, discountedAmount);
        // If the discounted part does not occur in the displayed text, the failure is logged and
        // the text is returned unchanged.
        int startIndex = priceSpanned.toString().indexOf(discountPartNext);
        if (startIndex < 0) {
            KaaveCrash.getInstance().log(new Exception("Could not find discounted price " + discountedAmount + " in " + priceSpanned.toString()));
            return priceSpanned;
        }

        discountPartExact = discountPartExact.trim();
        // The space goes in first and the price is then inserted at the same index, so the result
        // reads price, space, discounted part. Example: if the text were "50 coins" with the
        // discounted part "50" at index 0 and the original "80", it becomes "80 50 coins", strike
        // and grey cover indices 0 to 2 and yellow covers 2 to the end.
        priceSpanned.insert(startIndex, " ");
        priceSpanned.insert(startIndex, discountPartExact);
        int endIndex = startIndex + discountPartExact.length();
        priceSpanned.setSpan(new StrikethroughSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceSpanned.setSpan(new ForegroundColorSpan(Color.GRAY), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceSpanned.setSpan(new BackgroundColorSpan(Color.YELLOW), endIndex, priceSpanned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return priceSpanned;
    }
}
