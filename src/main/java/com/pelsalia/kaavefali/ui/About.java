package com.pelsalia.kaavefali.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;

/**
 * Shows AboutFragment on its own, for the older settings screen (PreferencesPreHC's about action).
 */
public class About extends KaaveFaliActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(KaaveFaliApplication.getAppContextWrapper().getString(R.string.title_activity_about));

        // Added only when the container is empty, so recreation does not stack a second copy.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, new AboutFragment());
            transaction.commit();
        }
    }
}
