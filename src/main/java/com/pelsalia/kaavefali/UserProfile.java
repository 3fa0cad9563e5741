/*
 * Stores the user's profile field by field in the wrapped store held by storage under PROFILE_
 * keys, and mirrors part of it into plain SharedPreferences under short camelCase keys. Values
 * arrive from the API (full details or settings only), from one-time migrations of two older
 * stores, or back from the mirror through syncUserProfile, and logout clears them. The bulk update
 * methods and logout end by calling syncSharedPrefs, directly or through fixIssues, so the mirror
 * follows the store; syncUserProfile runs the other way and does not resync. The two static
 * SimpleDateFormat instances are shared by all instances and locked with synchronized on each use,
 * because SimpleDateFormat keeps mutable state while parsing and formatting. The date and enum
 * getters turn unreadable values into null, and the counter getters fall back to 0.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsalia.kaavefali.api.APIUserDetails;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserProfile {
    private final static String TAG = LogUtils.makeLogTag(UserProfile.class.getSimpleName());

    /**
     * Authoritative store for every PROFILE_ key; all getters and setters go through it, and
     * isLoggedIn reads it directly.
     */
    private SecureSharedPreferencesWrapper storage;
    /**
     * Plain mirror, written only by syncSharedPrefs and read only by syncUserProfile; it holds
     * display copies, not the source of truth.
     */
    private SharedPreferences prefs;

    /**
     * Date pattern for storage and for both older stores the migrations read, e.g. 15 March 1990
     * becomes "1990-03-15"; being static and shared, every use locks on it.
     */
    private static final SimpleDateFormat sdfDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Date pattern of the birth date in the prefs mirror, e.g. "1990.03.15"; it differs from
     * storage's pattern, so a date string must be reformatted when moved between the two stores.
     */
    private static final SimpleDateFormat prefsDateFormat = new SimpleDateFormat("yyyy.MM.dd");

    /**
     * Package-private; nothing here checks either store for null, and every later call
     * dereferences them.
     */
    UserProfile(SecureSharedPreferencesWrapper newStorage, SharedPreferences newPrefs) {
        storage = newStorage;
        prefs = newPrefs;
    }

    /**
     * Copies the full server view of the user (account, auth, subscription and balance fields as
     * well as settings), then resyncs the mirror and applies fixIssues. Any exception, including
     * one from a null argument, is logged and turns into false, and fields written before the
     * failure stay written.
     */
    public Boolean setDetailsByAPIUserData(APIUserDetails apiUserDetails, Context context) {
        try {
            // The stored id is filled only once: a positive server id is taken only when none is
            // stored yet, so an existing id is never overwritten here.
            if (apiUserDetails.getId() > 0 && this.getId() == null) this.setId(apiUserDetails.getId());

            this.setEmail(apiUserDetails.getEmail());
            this.setContactEmail(apiUserDetails.getContactEmail());

            this.setAuthUserId(apiUserDetails.getAuthUserId());
            this.setAuthProvider(apiUserDetails.getAuthProvider());

            this.setName(apiUserDetails.getName());
            this.setBirthDate(apiUserDetails.getBirthDate());
            this.setGender(apiUserDetails.getGender());
            this.setRelationship(apiUserDetails.getMaritalStatus());
            this.setJob(apiUserDetails.getJobStatus());

            this.setPublishSubmissions(apiUserDetails.getPublishSubmissions());

            this.setSoundsEnabled(apiUserDetails.getSoundsEnabled());
            this.setSendEmail(apiUserDetails.getSendEmail());

            this.setSubscriptionType(apiUserDetails.getSubscriptionType());
            this.setSubscriptionEndDate(apiUserDetails.getSubscriptionEndDate());

            this.setCredits(apiUserDetails.getCredits());
            this.setFreebies(apiUserDetails.getFreebies());

            this.setImage(apiUserDetails.getImageLarge(),apiUserDetails.getImageChecksum());

            this.syncSharedPrefs();
            // fixIssues syncs the mirror again, so a relationship it downgrades also reaches the
            // mirror and not just storage.
            this.fixIssues();
            return true;
        } catch(Exception e){
            e.getMessage(); KaaveCrash.getInstance().log(e);
            return false;
        }
    }

    /**
     * Narrower variant for settings responses: it touches only user-editable fields and leaves
     * email, auth, subscription, credits and freebies alone. Returns false for a null argument or
     * when any step throws; unlike setDetailsByAPIUserData it does not run fixIssues, so an
     * extended relationship value is stored as given.
     */
    public Boolean setSettingsByAPIUserData(APIUserDetails apiUserDetails, Context context) {
        if(apiUserDetails==null) {
            return false;
        } else {
            try {
                // Same once-only id rule as the details path, with a null check first so a missing
                // id cannot fail when unboxed for the comparison.
                if (apiUserDetails.getId() != null && apiUserDetails.getId() > 0 && this.getId() == null)
                    this.setId(apiUserDetails.getId());

                this.setContactEmail(apiUserDetails.getContactEmail());

                this.setName(apiUserDetails.getName());
                this.setBirthDate(apiUserDetails.getBirthDate());
                this.setGender(apiUserDetails.getGender());
                this.setRelationship(apiUserDetails.getMaritalStatus());
                this.setJob(apiUserDetails.getJobStatus());

                this.setPublishSubmissions(apiUserDetails.getPublishSubmissions());
                this.setSoundsEnabled(apiUserDetails.getSoundsEnabled());
                this.setSendEmail(apiUserDetails.getSendEmail());

                this.setImage(apiUserDetails.getImageLarge(), apiUserDetails.getImageChecksum());

                this.syncSharedPrefs();
                return true;
            } catch (Exception e) {
                e.getMessage();
                KaaveCrash.getInstance().log(e);
                return false;
            }
        }
    }

    /**
     * Downgrades ONESIDED and SEPARATED relationships to SINGLE when the application reports
     * extended relationship types as disabled, then resyncs the mirror. Example: stored SEPARATED
     * with the flag false becomes SINGLE in both stores; with the flag true, or for any other
     * value, nothing changes except the resync.
     */
    public void fixIssues() {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        // Needed because a switch on a null enum throws NullPointerException.
        if(this.getRelationship()!=null) {
            switch (this.getRelationship()) {
                case ONESIDED:
                case SEPARATED:
                    if (application.getExtendedRelationshipTypeEnabled() == false) {
                        this.setRelationship(User.Relationship.SINGLE);
                    }
                    break;
            }
        }

        this.syncSharedPrefs();
    }

    /**
     * One-time copy from the oldest store, whose getString takes no default. Each key has its own
     * try, so a malformed value (an unparsable number, a date not in yyyy-MM-dd, an unknown enum
     * name) is logged and skipped while the rest still migrate. A null value leaves the current
     * field untouched. Ends with fixIssues, which also writes the mirror.
     */
    public void migrateFromOldPrefs() {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        String oldPrefValue;

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_ID");
            if(oldPrefValue!=null) this.setId(Long.parseLong(oldPrefValue));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_EMAIL");
            if(oldPrefValue!=null) this.setEmail(oldPrefValue);
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            // The legacy Facebook id becomes the generic auth user id, and the provider is set to
            // "FACEBOOK" only when that id exists; isLoggedIn and getFacebookId later test exactly
            // these two keys.
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_FACEBOOK_ID");
            if(oldPrefValue!=null) {
                this.setAuthUserId(oldPrefValue);
                this.setAuthProvider("FACEBOOK");
            }
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_NAME");
            if(oldPrefValue!=null) this.setName(oldPrefValue);
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue =  application.getOldSecurePreferences().getString("PROFILE_BIRTHDATE");
            // The old store uses the same yyyy-MM-dd pattern as storage, and parsing happens under
            // the shared format's lock.
            if(oldPrefValue!=null) synchronized (UserProfile.sdfDateFormat) {this.setBirthDate(UserProfile.sdfDateFormat.parse(oldPrefValue));}
        }catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_GENDER");
            if(oldPrefValue!=null) this.setGender(User.Gender.valueOf(oldPrefValue));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_RELATIONSHIP");
            if(oldPrefValue!=null) this.setRelationship(User.Relationship.valueOf(oldPrefValue));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_JOB");
            if(oldPrefValue!=null) this.setJob(User.Job.valueOf(oldPrefValue));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_PUBLISH_SUBMISSIONS");
            // Boolean.valueOf(String) is true only for "true" in any letter case; any other text,
            // such as "1", migrates as false.
            if(oldPrefValue!=null) this.setPublishSubmissions(Boolean.valueOf(oldPrefValue));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_SOUNDS_ENABLED");
            if(oldPrefValue!=null) this.setSoundsEnabled(Boolean.valueOf(oldPrefValue));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_SEND_EMAIL");
            if(oldPrefValue!=null) this.setSendEmail(Boolean.valueOf(oldPrefValue));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_CONTACT_EMAIL");
            if(oldPrefValue!=null) this.setContactEmail(oldPrefValue);
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_LANGUAGE");
            if(oldPrefValue!=null) this.setActiveLanguage(oldPrefValue);
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_CREDITS");
            if(oldPrefValue!=null) this.setCredits(Integer.parseInt(oldPrefValue));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_FREEBIES");
            if(oldPrefValue!=null) this.setFreebies(Integer.parseInt(oldPrefValue));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_SUBSCRIPTION_TYPE");
            if(oldPrefValue!=null) this.setSubscriptionType(KaaveFaliAPIClient.SubscriptionType.valueOf(oldPrefValue));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_SUBSCRIPTION_END_DATE");
            if(oldPrefValue!=null)
                synchronized (UserProfile.sdfDateFormat) {this.setSubscriptionEndDate(UserProfile.sdfDateFormat.parse(oldPrefValue));}
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_IMAGE_CHECKSUM");
            if(oldPrefValue!=null) this.setImageChecksum(oldPrefValue);
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_TOS_CONFIRMED");
            if(oldPrefValue!=null) this.setTOSConfirmed(Integer.parseInt(oldPrefValue));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_LOYALTY_CARD_ID");
            if(oldPrefValue!=null) this.setLoyaltyCardId(oldPrefValue);
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            oldPrefValue = application.getOldSecurePreferences().getString("PROFILE_LOYALTY_CARD_FILLED_SLOTS");
            if(oldPrefValue!=null) this.setLoyaltyCardFilledSlots(Integer.parseInt(oldPrefValue));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        // Applies the relationship downgrade to migrated data and, through it, writes the mirror
        // once for the whole migration.
        this.fixIssues();
    }

    /**
     * Same field-by-field migration as migrateFromOldPrefs, but from the newer store through a
     * getString(key, null) call. It writes the same fields and treats failures the same way, so a
     * key added to one migration needs the matching change in the other.
     */
    public void migrateFromMoreSecurePrefs() {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        String storedPref;

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_ID", null);
            if(storedPref!=null) this.setId(Long.parseLong(storedPref));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_EMAIL", null);
            if(storedPref!=null) this.setEmail(storedPref);
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            // Same rule as the old-store path: a legacy Facebook id yields both the auth user id
            // and the "FACEBOOK" provider.
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_FACEBOOK_ID", null);
            if(storedPref!=null) {
                this.setAuthUserId(storedPref);
                this.setAuthProvider("FACEBOOK");
            }
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_NAME", null);
            if(storedPref!=null) this.setName(storedPref);
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref =  application.getMoreSecurePreferences().getString("PROFILE_BIRTHDATE", null);
            if(storedPref!=null) synchronized (UserProfile.sdfDateFormat) { this.setBirthDate(UserProfile.sdfDateFormat.parse(storedPref));}
        }catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_GENDER", null);
            if(storedPref!=null) this.setGender(User.Gender.valueOf(storedPref));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_RELATIONSHIP", null);
            if(storedPref!=null) this.setRelationship(User.Relationship.valueOf(storedPref));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_JOB", null);
            if(storedPref!=null) this.setJob(User.Job.valueOf(storedPref));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_PUBLISH_SUBMISSIONS", null);
            if(storedPref!=null) this.setPublishSubmissions(Boolean.valueOf(storedPref));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_SOUNDS_ENABLED", null);
            if(storedPref!=null) this.setSoundsEnabled(Boolean.valueOf(storedPref));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_SEND_EMAIL", null);
            if(storedPref!=null) this.setSendEmail(Boolean.valueOf(storedPref));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_CONTACT_EMAIL", null);
            if(storedPref!=null) this.setContactEmail(storedPref);
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_LANGUAGE", null);
            if(storedPref!=null) this.setActiveLanguage(storedPref);
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_CREDITS", null);
            if(storedPref!=null) this.setCredits(Integer.parseInt(storedPref));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_FREEBIES", null);
            if(storedPref!=null) this.setFreebies(Integer.parseInt(storedPref));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_SUBSCRIPTION_TYPE", null);
            // valueOf needs the exact constant name; any other text is logged and the stored
            // subscription type is left as it was.
            if(storedPref!=null) this.setSubscriptionType(KaaveFaliAPIClient.SubscriptionType.valueOf(storedPref));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_SUBSCRIPTION_END_DATE", null);
            if(storedPref!=null)
                synchronized (UserProfile.sdfDateFormat) {this.setSubscriptionEndDate(UserProfile.sdfDateFormat.parse(storedPref));}
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_IMAGE_CHECKSUM", null);
            if(storedPref!=null) this.setImageChecksum(storedPref);
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_TOS_CONFIRMED", null);
            // The TOS value arrives as text and is parsed to an int; non-numeric text is logged
            // and skipped.
            if(storedPref!=null) this.setTOSConfirmed(Integer.parseInt(storedPref));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_LOYALTY_CARD_ID", null);
            if(storedPref!=null) this.setLoyaltyCardId(storedPref);
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            storedPref = application.getMoreSecurePreferences().getString("PROFILE_LOYALTY_CARD_FILLED_SLOTS", null);
            if(storedPref!=null) this.setLoyaltyCardFilledSlots(Integer.parseInt(storedPref));
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        // Runs the relationship downgrade and writes the mirror once, after all keys are copied.
        this.fixIssues();
    }

    /**
     * Clears identity, personal, auth and balance fields, blanks the legacy Facebook keys, deletes
     * the cached profile image file and resyncs the mirror. The inviter token, TOS value,
     * language, loyalty card and image checksum are not touched here. Clearing the auth provider
     * is what isLoggedIn reads afterwards.
     */
    public void logout() {
        this.removeId();
        this.setEmail(null);
        this.setContactEmail(null);
        this.setName(null);
        this.setBirthDate(null);
        this.setGender(null);
        this.setRelationship(null);
        this.setJob(null);

        this.setPublishSubmissions(null);
        this.setDataSharingOptOut(null);
        this.setSoundsEnabled(null);

        // setSubscriptionType turns null into SILVER, so after logout the stored type is SILVER
        // rather than absent; credits and freebies likewise become 0 through their setters.
        this.setSubscriptionType(null);
        this.setSubscriptionEndDate(null);

        this.setCredits(null);
        this.setFreebies(null);

        this.setAuthUserId(null);
        this.setAuthProvider(null);
        this.setAuthToken(null);

        // Clean other params that should be removed
        this.removeLegacyParams();

        // Clean profile image
        try {
            // deleteFile works in the app's private files directory and returns false instead of
            // throwing when the file is absent; any exception is only logged so the remaining
            // clean-up and the resync still run.
            KaaveFaliApplication.getAppContext().deleteFile("userImage.jpg");
        } catch(Exception e){ e.getMessage(); KaaveCrash.getInstance().log(e);}

        // Rewriting the mirror from the cleared fields removes its string keys and resets its
        // booleans to their defaults.
        this.syncSharedPrefs();
    }

    /**
     * Rewrites the mirror from storage in one editor batch. Null text and enum fields remove their
     * mirror keys; null booleans get fixed defaults (publishSubmissions false, dataSharingOptOut
     * false, soundsEnabled true, sendEmail false). accountEmail holds no address, only a flag that
     * an account email is stored. apply() updates memory at once and writes to disk in the
     * background.
     */
    public void syncSharedPrefs() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (this.getName() != null) prefsEditor.putString("profileName", this.getName());
        else prefsEditor.remove("profileName");

        // Reformats from storage's pattern to the mirror's, e.g. a birth date stored as
        // "1990-03-15" is written as "1990.03.15", under the mirror format's lock.
        if (this.getBirthDate() !=null) synchronized (prefsDateFormat) {prefsEditor.putString("profileBirthdate", prefsDateFormat.format(this.getBirthDate()));}
        else prefsEditor.remove("profileBirthdate");

        if (this.getGender() != null) prefsEditor.putString("profileGender", this.getGender().name());
        else prefsEditor.remove("profileGender");

        if (this.getRelationship() != null) prefsEditor.putString("profileRelationship", this.getRelationship().name());
        else prefsEditor.remove("profileRelationship");

        if (this.getJob() != null) prefsEditor.putString("profileJob", this.getJob().name());
        else prefsEditor.remove("profileJob");

        if (this.getPublishSubmissions() == null) prefsEditor.putBoolean("publishSubmissions", false);
        else prefsEditor.putBoolean("publishSubmissions", this.getPublishSubmissions());

        if (this.getDataSharingOptOut() == null) prefsEditor.putBoolean("dataSharingOptOut", false);
        else prefsEditor.putBoolean("dataSharingOptOut", this.getDataSharingOptOut());

        if (this.getSoundsEnabled() == null) prefsEditor.putBoolean("soundsEnabled", true);
        else prefsEditor.putBoolean("soundsEnabled", this.getSoundsEnabled());

        if (this.getEmail() == null) prefsEditor.putBoolean("accountEmail", false);
        else prefsEditor.putBoolean("accountEmail", true);

        if (this.getSendEmail() == null) prefsEditor.putBoolean("sendEmail", false);
        else prefsEditor.putBoolean("sendEmail", this.getSendEmail());

        if (this.getContactEmail() == null) prefsEditor.remove("contactEmail");
        else prefsEditor.putString("contactEmail", this.getContactEmail());

        prefsEditor.apply();
    }

    /**
     * Login is judged only by a stored auth provider; id, email and token are not checked, so a
     * provider alone counts as logged in.
     */
    public boolean isLoggedIn() {
        return (storage.getString("PROFILE_AUTH_PROVIDER", null)!=null);
    }

    /**
     * The user's Facebook id: the auth user id of a Facebook login (the legacy Facebook id became
     * it), or null when the user is not logged in with Facebook or the id is not a number.
     */
    public Long getFacebookId() {
        if (!"FACEBOOK".equals(this.getProfileAuthProvider())) return null;
        try {
            // A missing id reaches Long.valueOf as null and throws NumberFormatException, which
            // also lands in the catch and gives null.
            return Long.valueOf(storage.getString("PROFILE_AUTH_USER_ID", null));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The reverse of syncSharedPrefs: takes the settings the preference screens changed in the
     * plain prefs mirror back into the profile. Absent keys read as the mirror's defaults.
     */
    public void syncUserProfile() {
        this.setName(prefs.getString("profileName", null));

        String birthDate = prefs.getString("profileBirthdate", null);
        try {
            // A mirror date that does not match yyyy.MM.dd clears the stored birth date instead of
            // keeping the previous one.
            synchronized (prefsDateFormat) {this.setBirthDate(birthDate != null ? prefsDateFormat.parse(birthDate) : null);}
        } catch (Exception e) {
            this.setBirthDate(null);
        }

        try {
            String gender = prefs.getString("profileGender", null);
            // For an unknown name, valueOf throws before setGender runs, so the stored gender
            // keeps its previous value; relationship and job below behave the same way.
            this.setGender(gender != null ? User.Gender.valueOf(gender) : null);
        } catch (Exception e) { e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            String relationship = prefs.getString("profileRelationship", null);
            this.setRelationship(relationship != null ? User.Relationship.valueOf(relationship) : null);
        } catch (Exception e) { e.getMessage(); KaaveCrash.getInstance().log(e);}

        try {
            String job = prefs.getString("profileJob", null);
            this.setJob(job != null ? User.Job.valueOf(job) : null);
        } catch (Exception e) { e.getMessage(); KaaveCrash.getInstance().log(e);}

        // These defaults match the ones syncSharedPrefs writes for null values, so a mirror
        // without these keys reads back the same values. The mirror's dataSharingOptOut and
        // accountEmail keys are not read back here.
        this.setPublishSubmissions(prefs.getBoolean("publishSubmissions", false));
        this.setSoundsEnabled(prefs.getBoolean("soundsEnabled", true));
        this.setSendEmail(prefs.getBoolean("sendEmail", false));
        this.setContactEmail(prefs.getString("contactEmail", null));
    }

    /**
     * -1 marks absence: a missing key reads as -1 and becomes null. A real id of -1 would also
     * read as null, which the API paths avoid by accepting only positive ids.
     */
    public Long getId() {
        Long theValue = storage.getLong("PROFILE_ID", -1L);
        return theValue==-1 ? null : theValue;
    }

    /**
     * A null id is ignored, so clearing must go through removeId.
     */
    private void setId(Long id) {
        if(id!=null) storage.putLong("PROFILE_ID", id);
    }
    /**
     * The only path that clears the id; logout calls it.
     */
    private void removeId() {
        storage.putLong("PROFILE_ID", null);
    }

    public String getEmail() {
        return storage.getString("PROFILE_EMAIL", null);
    }
    private void setEmail(String email) {
        storage.putString("PROFILE_EMAIL", email);
    }

    public String getInviterToken() {
        return storage.getString("PROFILE_INVITER_TOKEN", null);
    }
    /**
     * Keeps the first token: it writes only when none is stored or the stored one is empty.
     * Example: with "abc" stored, a call with "xyz" does nothing; with "" stored, "xyz" is saved.
     */
    public void setInviterToken(String inviterToken) {
        if (this.getInviterToken() == null || this.getInviterToken().isEmpty() == true)
            storage.putString("PROFILE_INVITER_TOKEN", inviterToken);
    }

    public void setTOSConfirmed(Integer tosConfirmed) {
        storage.putInt("PROFILE_TOS_CONFIRMED", tosConfirmed);
    }

    /**
     * Reads as 0 when never set.
     */
    public int getTOSConfirmed() {
        return storage.getInt("PROFILE_TOS_CONFIRMED", 0);
    }

    private void setAuthUserId(String authUserId) {
        storage.putString("PROFILE_AUTH_USER_ID", authUserId);
    }

    private void setAuthProvider(String authProvider) {
        storage.putString("PROFILE_AUTH_PROVIDER", authProvider);
    }
    /**
     * A null provider is what isLoggedIn treats as logged out.
     */
    public String getProfileAuthProvider() { return storage.getString("PROFILE_AUTH_PROVIDER", null); }

    public void setAuthToken(String authToken) {
        storage.putString("PROFILE_AUTH_TOKEN", authToken);
    }
    public String getProfileAuthToken() { return storage.getString("PROFILE_AUTH_TOKEN", null); }

    /**
     * Blanks the Facebook keys of the old login scheme in storage; logout calls it so they do not
     * outlive the session.
     */
    private void removeLegacyParams() {
        storage.putString("PROFILE_FACEBOOK_ID", null);
        storage.putString("PROFILE_FACEBOOK_ACCESS_TOKEN", null);
        storage.putString("PROFILE_FACEBOOK_EXPIRES", null);
    }

    public String getName() {
        return storage.getString("PROFILE_NAME", null);
    }
    public void setName(String name) {
        storage.putString("PROFILE_NAME", name);
    }

    /**
     * instanceof String doubles as a null check, and a stored value that does not parse as
     * yyyy-MM-dd also yields null.
     */
    public Date getBirthDate() {
        String theDate = storage.getString("PROFILE_BIRTHDATE", null);
        try {
            synchronized (UserProfile.sdfDateFormat) {return theDate instanceof  String ? UserProfile.sdfDateFormat.parse(theDate) : null;}
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Passing null makes format throw, and the catch then writes null, so a null argument clears
     * the field; setSubscriptionEndDate uses the same pattern.
     */
    public void setBirthDate(Date birthDate) {
        try {
            synchronized (UserProfile.sdfDateFormat) {storage.putString("PROFILE_BIRTHDATE", UserProfile.sdfDateFormat.format(birthDate));}
        } catch (Exception e) {
            storage.putString("PROFILE_BIRTHDATE", null);
        }
    }

    public User.Gender getGender() {
        String enumVal = storage.getString("PROFILE_GENDER", null);
        try {
            // An unknown constant name makes valueOf throw, which yields null instead of failing
            // the caller; the relationship and job getters do the same.
            return(enumVal instanceof String ? User.Gender.valueOf(enumVal) : null);
        } catch (Exception e) {
            return null;
        }
    }
    public void setGender(User.Gender gender) {
        storage.putString("PROFILE_GENDER", gender == null ? null : gender.name());
    }

    public User.Relationship getRelationship() {
        String enumVal = storage.getString("PROFILE_RELATIONSHIP", null);
        try {
            return(enumVal instanceof String ? User.Relationship.valueOf(enumVal) : null);
        } catch (Exception e) {
            return null;
        }
    }
    public void setRelationship(User.Relationship relationship) {
        storage.putString("PROFILE_RELATIONSHIP", relationship == null ? null : relationship.name());
    }

    public User.Job getJob() {
        String enumVal = storage.getString("PROFILE_JOB", null);
        try {
            return(enumVal instanceof String ? User.Job.valueOf(enumVal) : null);
        } catch (Exception e) {
            return null;
        }
    }
    public void setJob(User.Job job) {
        storage.putString("PROFILE_JOB", job == null ? null : job.name());
    }

    /**
     * A missing value reads as false.
     */
    public Boolean getPublishSubmissions() { return storage.getBoolean("PROFILE_PUBLISH_SUBMISSIONS", false); }
    public void setPublishSubmissions(Boolean theValue) {
        storage.putBoolean("PROFILE_PUBLISH_SUBMISSIONS", theValue);
    }

    /**
     * A missing value reads as true here, while syncSharedPrefs mirrors a null value as false.
     */
    public Boolean getDataSharingOptOut() { return storage.getBoolean("PROFILE_DATA_SHARE_OPTOUT", true); }
    public void setDataSharingOptOut(Boolean theValue) {
        storage.putBoolean("PROFILE_DATA_SHARE_OPTOUT", theValue);
    }

    /**
     * A missing value reads as false here, though syncSharedPrefs and syncUserProfile treat a null
     * soundsEnabled as true.
     */
    public Boolean getSoundsEnabled() {
        return storage.getBoolean("PROFILE_SOUNDS_ENABLED", false);
    }
    public void setSoundsEnabled(Boolean soundsEnabled) {
        storage.putBoolean("PROFILE_SOUNDS_ENABLED", soundsEnabled);
    }

    public Boolean getSendEmail() {
        return storage.getBoolean("PROFILE_SEND_EMAIL", false);
    }
    public void setSendEmail(Boolean sendEmail) {
        storage.putBoolean("PROFILE_SEND_EMAIL", sendEmail);
    }

    public String getContactEmail() {
        return storage.getString("PROFILE_CONTACT_EMAIL", null);
    }
    public void setContactEmail(String contactEmail) {
        storage.putString("PROFILE_CONTACT_EMAIL", contactEmail);
    }

    public String getActiveLanguage() {
        return storage.getString("PROFILE_LANGUAGE", null);
    }
    public void setActiveLanguage(String language) {
        storage.putString("PROFILE_LANGUAGE", language);
    }

    /**
     * Falls back to SILVER both when nothing is stored and when the stored name is unknown; only
     * the second case is logged.
     */
    public KaaveFaliAPIClient.SubscriptionType getSubscriptionType() {
        try {
            String result = storage.getString("PROFILE_SUBSCRIPTION_TYPE", null);
            return (result!=null ? KaaveFaliAPIClient.SubscriptionType.valueOf(result) : KaaveFaliAPIClient.SubscriptionType.SILVER);
        } catch (Exception e) {
            e.getMessage(); KaaveCrash.getInstance().log(e);
            return KaaveFaliAPIClient.SubscriptionType.SILVER;
        }
    }
    public void setSubscriptionType(KaaveFaliAPIClient.SubscriptionType subscriptionType) {
        // A null argument is stored as SILVER, so this setter never clears the key.
        storage.putString("PROFILE_SUBSCRIPTION_TYPE", (subscriptionType==null ? KaaveFaliAPIClient.SubscriptionType.SILVER : subscriptionType).toString());
    }

    public void setSubscriptionEndDate(Date subscriptionEndDate) {
        try {
            synchronized(UserProfile.sdfDateFormat) {storage.putString("PROFILE_SUBSCRIPTION_END_DATE", UserProfile.sdfDateFormat.format(subscriptionEndDate));}
        } catch (Exception e) {
            storage.putString("PROFILE_SUBSCRIPTION_END_DATE", null);
        }
    }

    public void setLoyaltyCardId(String loyaltyCardId) {
        storage.putString("PROFILE_LOYALTY_CARD_ID", loyaltyCardId);
    }

    /**
     * Falls back to 0 on any read failure, which is logged; credits and freebies below behave the
     * same.
     */
    public Integer getLoyaltyCardFilledSlots() {
        try {
            return storage.getInt("PROFILE_LOYALTY_CARD_FILLED_SLOTS", 0);
        } catch (Exception e) {
            e.getMessage(); KaaveCrash.getInstance().log(e);
            return 0;
        }
    }
    /**
     * A null count is stored as 0, so the key always holds a number after this call.
     */
    public void setLoyaltyCardFilledSlots(Integer loyaltyCardFilledSlots) {
        if(loyaltyCardFilledSlots==null) loyaltyCardFilledSlots = 0;
        storage.putInt("PROFILE_LOYALTY_CARD_FILLED_SLOTS", loyaltyCardFilledSlots);

    }

    public Integer getCredits() {
        try {
            return storage.getInt("PROFILE_CREDITS", 0);
        } catch (Exception e) {
            e.getMessage(); KaaveCrash.getInstance().log(e);
            return 0;
        }
    }
    /**
     * A null balance is stored as 0; logout relies on this to reset credits.
     */
    public void setCredits(Integer credits) {
        if(credits == null) credits = 0;
        storage.putInt("PROFILE_CREDITS", credits);
    }

    public Integer getFreebies() {
        try {
            return storage.getInt("PROFILE_FREEBIES", 0);
        } catch (Exception e) {
            e.getMessage(); KaaveCrash.getInstance().log(e);
            return 0;
        }
    }
    public void setFreebies(Integer freebies) {
        if(freebies == null) freebies = 0;
        storage.putInt("PROFILE_FREEBIES", freebies);
    }

    /**
     * Private; only the two migrations call it.
     */
    private void setImageChecksum(String imageChecksum) {
        storage.putString("PROFILE_IMAGE_CHECKSUM", imageChecksum);
    }

    public boolean setImage(String url, String checkSum) {
        return true;
    }
}
