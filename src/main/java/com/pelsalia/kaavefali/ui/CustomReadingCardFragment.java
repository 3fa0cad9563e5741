/*
 * Shows the user's loyalty card: up to nine stamp images, plus a title and a description chosen by
 * the filled-slot count from the user profile, and an optional close button that calls the host.
 * When the fill-recent flag is set, the newest stamp is held back while the card is built.
 * startAnimation, called afterwards, fades that stamp in. filledSlots is the state that ties
 * onCreateView to startAnimation.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.squareup.phrase.Phrase;

public class CustomReadingCardFragment extends Fragment {

	public ImageButton closeButton;
	public TextView loyaltyCardTitle;
	public TextView loyaltyCardDesc;
	public TextView loyaltyCardExtra;

	public ImageView loyaltyStamp01;
	public ImageView loyaltyStamp02;
	public ImageView loyaltyStamp03;
	public ImageView loyaltyStamp04;
	public ImageView loyaltyStamp05;
	public ImageView loyaltyStamp06;
	public ImageView loyaltyStamp07;
	public ImageView loyaltyStamp08;
	public ImageView loyaltyStamp09;

	/**
	 * Set in onAttach and called by the close button.
	 */
	private CustomReadingCardFragmentDelegate delegate;
	/**
	 * True when the card is shown right after a stamp was earned, so the last stamp is animated in
	 * rather than drawn at once.
	 */
	private boolean fillRecent = false;
	/**
	 * Ends onCreateView holding the profile's count, with the temporary decrement undone;
	 * startAnimation reads it.
	 */
	private int filledSlots = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.fragment_custom_reading_card, container, false);

		if (getArguments() != null)	{
			fillRecent = getArguments().getBoolean("EXTRA_FILL_RECENT", false);
		}

		closeButton = v.findViewById(R.id.closeButton);

		loyaltyCardTitle = v.findViewById(R.id.loyalty_card_name);
		loyaltyCardDesc = v.findViewById(R.id.loyalty_card_desc);
		loyaltyCardExtra = v.findViewById(R.id.loyalty_card_hint);

		loyaltyStamp01 = v.findViewById(R.id.loyaltyStamp01);
		loyaltyStamp02 = v.findViewById(R.id.loyaltyStamp02);
		loyaltyStamp03 = v.findViewById(R.id.loyaltyStamp03);
		loyaltyStamp04 = v.findViewById(R.id.loyaltyStamp04);
		loyaltyStamp05 = v.findViewById(R.id.loyaltyStamp05);
		loyaltyStamp06 = v.findViewById(R.id.loyaltyStamp06);
		loyaltyStamp07 = v.findViewById(R.id.loyaltyStamp07);
		loyaltyStamp08 = v.findViewById(R.id.loyaltyStamp08);
		loyaltyStamp09 = v.findViewById(R.id.loyaltyStamp09);

		if (getArguments() != null)	{
			// The close button defaults to visible. With no arguments at all, its visibility stays
			// as the layout defines it.
			if (getArguments().getBoolean("EXTRA_DISPLAY_CLOSE", true)) {
				closeButton.setVisibility(View.VISIBLE);
			} else {
				closeButton.setVisibility(View.GONE);
			}
		}
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delegate.closeCustomReadingCard();
			}
		});

		KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
		Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();

		filledSlots = appContext.getUserProfile().getLoyaltyCardFilledSlots();
		if (fillRecent) {
			// Example: a profile count of 4 with fill-recent draws stamps 1 to 3 here, leaving
			// stamp 4 for startAnimation.
			filledSlots -= 1;  //because this is an update
		}

		// Each check shows stamp n when more than n-1 slots are filled. A count of 0 or less shows
		// none, and anything above 9 shows all nine.
		if (filledSlots > 0) {
			loyaltyStamp01.setVisibility(View.VISIBLE);
		}
		if (filledSlots > 1) {
			loyaltyStamp02.setVisibility(View.VISIBLE);
		}
		if (filledSlots > 2) {
			loyaltyStamp03.setVisibility(View.VISIBLE);
		}
		if (filledSlots > 3) {
			loyaltyStamp04.setVisibility(View.VISIBLE);
		}
		if (filledSlots > 4) {
			loyaltyStamp05.setVisibility(View.VISIBLE);
		}
		if (filledSlots > 5) {
			loyaltyStamp06.setVisibility(View.VISIBLE);
		}
		if (filledSlots > 6) {
			loyaltyStamp07.setVisibility(View.VISIBLE);
		}
		if (filledSlots > 7) {
			loyaltyStamp08.setVisibility(View.VISIBLE);
		}
		if (filledSlots > 8) {
			loyaltyStamp09.setVisibility(View.VISIBLE);
		}

		// The titles and descriptions below use the full count, including the stamp still to be
		// animated.
		if (fillRecent) {
			//forward it, because this is actually an update, we did not want to display it at main fragment
			filledSlots += 1;
		}

		// Title tiers: above 8 uses name_8, exactly 8 uses name_7, exactly 7 uses name_6, and
		// anything lower uses name_0.
		if (filledSlots > 8) {
			loyaltyCardTitle.setText(appContextWrapper.getString(R.string.loyalty_card_name_8));
		} else if (filledSlots > 7) {
			loyaltyCardTitle.setText(appContextWrapper.getString(R.string.loyalty_card_name_7));
		} else if (filledSlots > 6) {
			loyaltyCardTitle.setText(appContextWrapper.getString(R.string.loyalty_card_name_6));
		} else {
			loyaltyCardTitle.setText(appContextWrapper.getString(R.string.loyalty_card_name_0));
		}

		// Description tiers: below 3 gives desc_0, 3 to 6 gives desc_1 and above 8 gives desc_2. 7
		// or 8 gives a countdown; e.g. 7 filled gives count 9 - 7 = 2.
		if (filledSlots < 3) {
			loyaltyCardDesc.setText(appContextWrapper.getString(R.string.loyalty_card_desc_0));
		} else if (filledSlots < 7) {
			loyaltyCardDesc.setText(appContextWrapper.getString(R.string.loyalty_card_desc_1));
		} else if (filledSlots > 8) {
			loyaltyCardDesc.setText(appContextWrapper.getString(R.string.loyalty_card_desc_2));
		} else {
			loyaltyCardDesc.setText(Phrase.from(appContextWrapper, R.string.loyalty_card_desc_0_0).put("count", 9 - filledSlots).format());
		}

		// The hint text is hidden in every case.
		loyaltyCardExtra.setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			delegate = (CustomReadingCardFragmentDelegate) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement CustomReadingCardFragmentDelegate");
		}
	}

	/**
	 * Call only after onCreateView, since it reads filledSlots and the stamp views set there.
	 * Without the fill-recent flag it does nothing. Otherwise it reveals the stamp at position
	 * filledSlots with a one-second fade that starts after a one-second delay; counts outside 1 to
	 * 9 reveal nothing.
	 */
	public void startAnimation() {
		if (fillRecent) {
			// Alpha runs from 0 to 1 with deceleration; this one Animation instance is used for
			// whichever stamp is chosen.
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.setStartOffset(1000);
			fadeIn.setDuration(1000);

			switch (filledSlots) {
				case 1:
					loyaltyStamp01.setVisibility(View.VISIBLE);
					loyaltyStamp01.requestLayout();
					loyaltyStamp01.setAnimation(fadeIn);
					break;
				case 2:
					loyaltyStamp02.setVisibility(View.VISIBLE);
					loyaltyStamp02.requestLayout();
					loyaltyStamp02.setAnimation(fadeIn);
					break;
				case 3:
					loyaltyStamp03.setVisibility(View.VISIBLE);
					loyaltyStamp03.requestLayout();
					loyaltyStamp03.setAnimation(fadeIn);
					break;
				case 4:
					loyaltyStamp04.setVisibility(View.VISIBLE);
					loyaltyStamp04.requestLayout();
					loyaltyStamp04.setAnimation(fadeIn);
					break;
				case 5:
					loyaltyStamp05.setVisibility(View.VISIBLE);
					loyaltyStamp05.requestLayout();
					loyaltyStamp05.setAnimation(fadeIn);
					break;
				case 6:
					loyaltyStamp06.setVisibility(View.VISIBLE);
					loyaltyStamp06.requestLayout();
					loyaltyStamp06.setAnimation(fadeIn);
					break;
				case 7:
					loyaltyStamp07.setVisibility(View.VISIBLE);
					loyaltyStamp07.requestLayout();
					loyaltyStamp07.setAnimation(fadeIn);
					break;
				case 8:
					loyaltyStamp08.setVisibility(View.VISIBLE);
					loyaltyStamp08.requestLayout();
					loyaltyStamp08.setAnimation(fadeIn);
					break;
				case 9:
					loyaltyStamp09.setVisibility(View.VISIBLE);
					loyaltyStamp09.requestLayout();
					// This case starts the animation right away; the other cases attach it with
					// setAnimation.
					loyaltyStamp09.startAnimation(fadeIn);
					break;
			}
		}
	}

	/**
	 * Implemented by the host activity; onAttach rejects a host that lacks it.
	 */
	public interface CustomReadingCardFragmentDelegate {
		void closeCustomReadingCard();
	}
}
