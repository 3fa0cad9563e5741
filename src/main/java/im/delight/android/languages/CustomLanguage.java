package im.delight.android.languages;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

/**
 * A class to manage the current language of the application using custom language setting
 * 
 */
@SuppressWarnings("deprecation")
public class CustomLanguage {

	public static final String TAG = LogUtils.makeLogTag("CustomLanguage");
    /**
     * Captured once at class load, before setLanguage calls Locale.setDefault. Unsetting the
     * language restores this value.
     */
    public static Locale mOriginalLocale = Locale.getDefault();

	/**
	 * Changes the language of the current activity context based on the user's preferences
	 * 
	 * @param base the current activity's context (always through <code>this</code>)
	 * @param key the key for storing the current language setting in the preferences
	 * @return an instance of <code>ContextWrapper</code> used for recreating the activity
	 */
	public static ContextWrapper init(ContextWrapper base, String key) {
        // If reading preferences or applying the language throws, the caller gets base back
        // unchanged.
        try {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(base);
            return init(base, key, settings);
        } catch (Exception e) {
            e.getMessage();
        }
        return base;
	}

	/**
	 * Changes the language of the current activity context based on the user's preferences
	 * 
	 * @param base the current activity's context (always through <code>this</code>)
	 * @param key the key for storing the current language setting in the preferences
	 * @return an instance of <code>ContextWrapper</code> used for recreating the activity
	 */
	public static ContextWrapper init(ContextWrapper base, String key, SharedPreferences settings) {
		// A missing key yields "", which setLanguage treats as "leave the language as it is".
		final String lang = settings.getString(key, "");
		return setLanguage(base, lang);
	}

	/**
	 * Changes the language of the current activity context
	 *
	 * @param base the current activity's context (always through <code>this</code>)
	 * @param language the desired language as a two-letter ISO 639 code (e.g. <code>ja</code> or <code>pt</code>)
	 * @return an instance of <code>ContextWrapper</code> used for recreating the activity
	 */
	public static ContextWrapper setLanguage(ContextWrapper base, String language) {
		return setLanguage(base, language, false);
	}

	/**
	 * Changes the language of the current activity context
	 *
	 * @param base the current activity's context (always through <code>this</code>)
	 * @param language the desired language as a two-letter ISO 639 code (e.g. <code>ja</code> or <code>pt</code>)
	 * @param unsetLanguage the flag to unset the current language setting
	 * @return an instance of <code>ContextWrapper</code> used for recreating the activity
	 */
	public static ContextWrapper setLanguage(ContextWrapper base, String language, boolean unsetLanguage) {

		// This check is outside the try, so a null language throws NullPointerException to the
		// caller. An empty language with unsetLanguage true goes on to restore mOriginalLocale.
		if ( language.equals("") && !unsetLanguage ) {
			return base; // cancel if no language specified
		}

		try {
			Locale locale = null;

            if ( language.equals("") ) {
                locale = mOriginalLocale;
            } else if ( language.contains("-r") || language.contains("-") ) {
                // specific variant provided
                final String[] split = language.split("\\-(r)?");
                locale = new Locale(split[0], split[1]); // e.g. "en-rGB" would result in locale "en-GB"
            } else {
                // no specific variant provided
                locale = new Locale(language);
            }

			if ( locale != null ) {
				final Resources res = (base.getBaseContext()).getResources();
				final Configuration conf = res.getConfiguration();

				// This changes the process-wide default locale, not just this context.
				Locale.setDefault(locale);

				if ( Build.VERSION.SDK_INT >= 24 ) {
					// use locale list object
					conf.setLocale(locale);
					conf.setLayoutDirection(locale);

					final LocaleList localeList = new LocaleList(locale);
					LocaleList.setDefault(localeList);
					conf.setLocales(localeList);

					// On API 17 and above, only the returned wrapper carries the new locale. The
					// caller must use it.
					base = new ContextWrapper(base.getBaseContext().createConfigurationContext(conf));
				}
				else if ( Build.VERSION.SDK_INT >= 17 ) {
					// use locale instance parameter
					conf.setLocale(locale);
					conf.setLayoutDirection(locale);

					base = new ContextWrapper(base.getBaseContext().createConfigurationContext(conf));
				} else {
					// use locale instance property (global)
					conf.locale = locale;
					// Below API 17, the shared Resources are updated in place, and the same base
					// is returned.
					res.updateConfiguration(conf, res.getDisplayMetrics());
				}
			}
		} catch (Exception e) {
			e.getMessage();
			// Failures are reported to Crashlytics, and base is returned as it is.
			// Locale.setDefault may already have run.
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		return base;
	}

    public static Locale getOriginalLocale() {
        return  mOriginalLocale;
    }
}
