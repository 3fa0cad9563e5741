package com.pelsalia.kaavefali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureSharedPreferencesWrapperTest {

    @Test
    public void keepsValuesAcrossInstancesAndRemovesOnNull() {
        Context context = RuntimeEnvironment.getApplication();
        SecureSharedPreferencesWrapper prefs = new SecureSharedPreferencesWrapper(context, "pass", "KFSecPrefs");
        prefs.putString("installationId", "ABC-123");
        prefs.putLong("lastUpdate", 42L);
        prefs.putBoolean("tutorialDisplayed", true);

        SecureSharedPreferencesWrapper reopened = new SecureSharedPreferencesWrapper(context, "pass", "KFSecPrefs");
        assertEquals("ABC-123", reopened.getString("installationId", null));
        assertEquals(42L, reopened.getLong("lastUpdate", 0L));
        assertEquals(true, reopened.getBoolean("tutorialDisplayed", false));

        reopened.putString("installationId", null);
        reopened.putLong("lastUpdate", null);
        assertNull(prefs.getString("installationId", null));
        assertFalse(prefs.contains("lastUpdate"));
    }
}
