package br.com.quarezo.constants;

public class FoursquareConstants {
	//API Keys
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	public static final String CALLBACK_URL = "app://kaavefali";
	/** Foursquare's OAuth pages: authenticate (the user's consent) and access_token (code for token). */
	public static final String OAUTH_BASE_URL = "https://foursquare.com/oauth2/";
	
	//Constants
	public static final String SHARED_PREF_FILE = "shared_pref";
	/**
	 * Preference key names; renaming one leaves values saved under the old name unread.
	 */
	public static final String USER_INFO = "user_info";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String API_DATE_VERSION = "20140714";
}
