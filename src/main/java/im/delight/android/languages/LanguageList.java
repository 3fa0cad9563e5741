package im.delight.android.languages;

/**
 * The languages the app is translated into, as parallel arrays: index i of the machine-readable
 * codes and of the human-readable names name the same language.
 */
public class LanguageList {

	private static final String[] MACHINE_READABLE = { "ar", "el", "en", "es", "it", "tr" };
	private static final String[] HUMAN_READABLE = { "العربية", "Ελληνικά", "English", "Español", "Italiano", "Türkçe" };

	public static String[] getMachineReadable() {
		return MACHINE_READABLE.clone();
	}

	public static String[] getHumanReadable() {
		return HUMAN_READABLE.clone();
	}

}
