package com.pelsalia.kaavefali.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;

/**
 * Shows the loyalty card (CustomReadingCardFragment) on its own after a reading request filled a
 * slot. The intent extras (EXTRA_FILL_RECENT, EXTRA_DISPLAY_CLOSE) become the fragment's arguments,
 * and the close button finishes this screen.
 */
public class CustomReadingCard extends KaaveFaliActivity implements CustomReadingCardFragment.CustomReadingCardFragmentDelegate {

    private CustomReadingCardFragment customReadingCardFragment = new CustomReadingCardFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(KaaveFaliApplication.getAppContextWrapper().getString(R.string.loyalty_card_name_0));

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            customReadingCardFragment.setArguments(extras);

        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, customReadingCardFragment);
            transaction.commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The stamp of the request just made fades in once, when the card is first shown.
        if (savedInstanceState == null) {
            customReadingCardFragment.startAnimation();
        }
    }

    @Override
    public void closeCustomReadingCard() {
        finish();
    }
}
