/*
 * Holds one submission wizard's state in a single shared object: profile answers, image URLs and
 * thumbnails, the teller choice, payment data, offers and cached teller data. A random
 * eight-character temp id is made at construction and again on reset. It names the JPEG files that
 * setImageFile writes to the app's private files directory, so getImageFile and delImageFile find
 * those files only while the id is unchanged. reset deletes the current files before making a new
 * id, then clears the fields. completeSubmission reads the collected choices to log analytics
 * events, and the teller map counts as fresh for five minutes after it is set.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.pelsalia.kaavefali.ads.TapJoyHelper;
import com.pelsalia.kaavefali.api.APICreditPackDetails;
import com.pelsalia.kaavefali.api.APISponsorshipDetails;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.tellers.AppTellerRemoteConfig;
import com.pelsalia.kaavefali.tellers.AppTellerRemoteDetails;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.ui.AddSubmissionFragment;
import com.pelsalia.kaavefali.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SubmissionWizardStorage {

    private static final String TAG = LogUtils.makeLogTag("SubmissionWizardStr");

    /**
     * Created eagerly and never reassigned in this class, so getInstance hands every caller the
     * same object and all wizard screens share one state until reset clears it.
     */
    private static SubmissionWizardStorage instance = new SubmissionWizardStorage();

    // Profile Data
    private String name = null;
    private Calendar birthdate = null;
    private User.Gender gender = null;
    private User.Relationship relationship = null;
    private User.Job job = null;

    // Submission Data
    private boolean readyToSubmit = false;
    private Long submissionId;
    private Long autoRequestId;
    /**
     * Part of every image file name, as "sub-" + tempId + "-" + imageType + ".jpg", so changing it
     * points the file methods at a new set of files.
     */
    private String tempId;

    private Submission parent;

    // Images Data
    private String imageUrl;
    private String imageUrlBack;
    private String imageUrlPlate;
    private Bitmap imgCupThumb;
    private Bitmap imgCupBackThumb;
    private Bitmap imgPlateThumb;
    /**
     * Only written together with the cup thumbnail through setImgCupThumb; completeSubmission
     * reports it under the "asset" key.
     */
    private AddSubmissionFragment.PhotoSource photoSource;
    private String url;

    // Teller Data
    private com.pelsalia.kaavefali.tellers.AppTeller teller = null;
    private KaaveFaliApplication.ReadingMode readingMode = null;
    private EntertainmentType entertainmentType = null;
    private KaaveFaliApplication.PaymentType paymentType = null;

    // Offer Data
    private String offerTeller = null;
    private String autoReadingTip = null;
    private String customReadingTip = null;
    private String customReadingTeller = null;
    private String creditPackOffer = null;
    /**
     * Never null: reset empties this list in place instead of replacing it, so a list obtained
     * from getDiscountedCreditPacks also sees the clearing.
     */
    private List<APICreditPackDetails> discountedCreditPacks = new ArrayList<>();

    // Sponsorship Data
    private APISponsorshipDetails sponsorshipDetails = null;

    // Virtual Cup Data
    private String virtualCupId;
    private String virtualImageUrl;
    private String virtualImageUrlBack;
    private String virtualImageUrlPlate;

    private boolean profileSet = false;

    private boolean iapPayment = false;

    private Map<com.pelsalia.kaavefali.tellers.AppTeller, AppTellerRemoteDetails> tellers;
    /**
     * Milliseconds of the last setTellers call; zero after reset.
     */
    private long tellersRefreshTime = 0;
    /**
     * Three-state flag; getHasDelay reads null as false.
     */
    private Boolean hasDelay;

    private AppTellerRemoteConfig tellerConfig;

    private SubmissionWizardStorage() {
        tempId        = generateTempId();
        KaaveCrash.getInstance().log("New Submission Wizard Storage object is created");
    }

    public static SubmissionWizardStorage getInstance() {
        return instance;
    }

    /**
     * Deletes the image files of every ImageType under the current temp id, then clears the wizard
     * fields and draws a new temp id.
     */
    public void reset(Context context) {
        // Files are deleted before the temp id is replaced further down; in the reverse order the
        // names would point at the new id and the old files would stay on disk.
        if (getTempId() != null) {
            for (Submission.ImageType it: Submission.ImageType.values()) {
                delImageFile(context, it);
            }
        }

        setName(null);
        setBirthdate(null);
        setGender(null);
        setRelationship(null);
        setJob(null);

        setHasDelay(null);

        setVirtualCupId(null);
        setVirtualImageUrl(null);
        setVirtualImageUrlBack(null);
        setVirtualImageUrlPlate(null);
        setImageUrl(null);
        setImageUrlBack(null);
        setImageUrlPlate(null);
        setImgCupThumb(null, null);
        setImgCupBackThumb(null);
        setImgPlateThumb(null);
        setSubmissionId(null);
        setAutoRequestId(null);
        setParent(null);
        setUrl(null);

        setTeller(null);
        setReadingMode(null);
        setEntertainmentType(null);

        // Also clears paymentType, which has no other setter.
        setReadyToSubmit(false, null);
        tempId        = generateTempId();

        offerTeller         = null;
        creditPackOffer     = null;
        discountedCreditPacks.clear();
        sponsorshipDetails  = null;
        profileSet          = false;
        iapPayment          = false;
        // setTellers stamps the current time, so the refresh time is zeroed only after this call;
        // swapping the two lines would leave a non-zero time behind.
        setTellers(null);
        tellersRefreshTime = 0;
        setTellerConfig(null);
        KaaveCrash.getInstance().log("Submission Wizard Storage object is reset");
    }

    public void resetProfile(){
        setName(null);
        setBirthdate(null);
        setGender(null);
        setRelationship(null);
        setJob(null);
    }

    /**
     * Builds a "submission_end" bundle from the chosen type, mode, teller, photo source and
     * payment type, with defaults for missing values: "unknown", "text" for the mode and
     * "falcibaci" for the teller. Enum names are lowercased with Locale.US so the logged values do
     * not depend on the device language.
     */
    public void completeSubmission() {
        KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
        Bundle bundle = new Bundle();

        bundle.putString("type", getEntertainmentType() == null ? "unknown" :
                getEntertainmentType().name().toLowerCase(Locale.US));

        bundle.putString("mode", getReadingMode() == null ? "text" :
                getReadingMode().name().toLowerCase(Locale.US));

        bundle.putString("teller", getTeller() == null ? "falcibaci" :
                getTeller().getCode());

        bundle.putString("asset", getPhotoSource() == null ? "unknown" :
                getPhotoSource().name().toLowerCase(Locale.US));

        bundle.putString("paymentType", getPaymentType() == null ? "unknown" :
                getPaymentType().name().toLowerCase(Locale.US));

        KaaveAnalytics.getInstance(app).logEvent("submission_end", bundle);

        Bundle bundleEvent = new Bundle();
        bundleEvent.putString("teller", getTeller() == null ? "falcibaci" :
                getTeller().getCode());

        // Only FREEBIES counts as free; any other payment type, including null, is logged as
        // "submission_paid".
        if (getPaymentType() == KaaveFaliApplication.PaymentType.FREEBIES) {
            KaaveAnalytics.getInstance(app).logEvent("submission_free", bundleEvent);
        } else {
            KaaveAnalytics.getInstance(app).logEvent("submission_paid", bundleEvent);
        }

        TapJoyHelper.getInstance().notifyEngagement();
    }

    public User.Gender getGender() {
        return gender;
    }

    public void setGender(User.Gender gender) {
        this.gender = gender;
    }

    public User.Relationship getRelationship() {
        return relationship;
    }

    public void setRelationship(User.Relationship relationship) {
        this.relationship = relationship;
    }

    public User.Job getJob() {
        return job;
    }

    public void setJob(User.Job job) {
        this.job = job;
    }

    public void setParent(Submission parent) {
        this.parent = parent;
    }

    public Submission getParent() {
        return this.parent;
    }

    public AddSubmissionFragment.PhotoSource getPhotoSource() {
        return photoSource;
    }

    public Bitmap getImgCupThumb() {
        return imgCupThumb;
    }

    /**
     * The thumbnail and its photo source are set as a pair, so passing nulls clears both.
     */
    public void setImgCupThumb(Bitmap imgCupThumb, AddSubmissionFragment.PhotoSource photoSource) {
        this.imgCupThumb = imgCupThumb;
        this.photoSource = photoSource;
    }

    public Bitmap getImgCupBackThumb() {
        return imgCupBackThumb;
    }

    public void setImgCupBackThumb(Bitmap imgCupBackThumb) {
        this.imgCupBackThumb = imgCupBackThumb;
    }

    public Bitmap getImgPlateThumb() {
        return imgPlateThumb;
    }

    public void setImgPlateThumb(Bitmap imgPlateThumb) {
        this.imgPlateThumb = imgPlateThumb;
    }

    /**
     * Compresses the bitmap as JPEG at quality 60 into a private file named from the temp id and
     * image type, replacing any earlier file of that name. Returns the file only if it exists
     * after writing; any exception, including one from a null bitmap, is logged and yields null.
     */
    public File setImageFile(Context context, Submission.ImageType imageType, Bitmap bitmap) {
        // For temp id "ab3k9xq2" the name is "sub-ab3k9xq2-" followed by the image type's text and
        // ".jpg".
        String fileName = "sub-" + getTempId() + "-" + imageType.toString() + ".jpg";
        try {
            // The try-with-resources closes the stream before the existence check below runs.
            try (FileOutputStream fos = context.openFileOutput(
                    fileName,
                    Context.MODE_PRIVATE)) {

                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            }
            // openFileOutput writes into the directory returned by getFilesDir, so this path names
            // the file just written.
            File file = new File(context.getFilesDir().getPath(), fileName);
            if (file.exists()) {
                return file;
            }
        } catch (Exception ex) {
            ex.getMessage();
            KaaveCrash.getInstance().log(ex);
        }

        return null;
    }

    /**
     * Uses the same name rule as setImageFile and checks only that the file exists, not its
     * content. After reset the temp id is new, so files written before it are not found here.
     */
    public File getImageFile(Context context, Submission.ImageType imageType) {
        String fileName = "sub-" + getTempId() + "-" + imageType.toString() + ".jpg";
        try {
            File file = new File(context.getFilesDir().getPath(), fileName);
            if (file.exists()) {
                return file;
            }
        } catch (Exception ex) {
            ex.getMessage();
            KaaveCrash.getInstance().log(ex);
        }

        return null;
    }

    /**
     * Returns the File built from the current temp id whether or not it existed or was removed;
     * the result of delete is not checked. The result is null only if an exception is thrown
     * before the File is built.
     */
    public File delImageFile(Context context, Submission.ImageType imageType) {
        String fileName = "sub-" + getTempId() + "-" + imageType.toString() + ".jpg";
        File file = null;
        try {
            file = new File(context.getFilesDir().getPath(), fileName);
            if (file.exists()) {
                file.delete();
            }

        } catch (Exception ex) {
            ex.getMessage();
            KaaveCrash.getInstance().log(ex);
        }

        return file;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Calendar getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Calendar birthdate) {
        this.birthdate = birthdate;
    }

    public Long getSubmissionId() {
        return submissionId;
    }

    public void setSubmissionId(Long submissionId) {
        this.submissionId = submissionId;
    }

    public Long getAutoRequestId() {
        return autoRequestId;
    }

    public void setAutoRequestId(Long autoRequestId) {
        this.autoRequestId = autoRequestId;
    }

    /**
     * A null flag reads as false, so callers never get null from this getter.
     */
    public Boolean getHasDelay() {
        return hasDelay != null && hasDelay;
    }

    public void setHasDelay(Boolean hasDelay) {
        this.hasDelay = hasDelay;
    }

    public APISponsorshipDetails getSponsorshipDetails() {
        return sponsorshipDetails;
    }

    public void setSponsorshipDetails(APISponsorshipDetails sponsorshipDetails) {
        this.sponsorshipDetails = sponsorshipDetails;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrlBack() {
        return imageUrlBack;
    }

    public void setImageUrlBack(String imageUrlBack) {
        this.imageUrlBack = imageUrlBack;
    }

    public String getImageUrlPlate() {
        return imageUrlPlate;
    }

    public void setImageUrlPlate(String imageUrlPlate) {
        this.imageUrlPlate = imageUrlPlate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public com.pelsalia.kaavefali.tellers.AppTeller getTeller() {
        return teller;
    }

    public void setTeller(com.pelsalia.kaavefali.tellers.AppTeller teller) {
        this.teller = teller;
    }

    public KaaveFaliApplication.ReadingMode getReadingMode() {
        return readingMode;
    }

    public void setReadingMode(KaaveFaliApplication.ReadingMode readingMode) {
        this.readingMode = readingMode;
    }

    public EntertainmentType getEntertainmentType() {
        return entertainmentType;
    }

    public void setEntertainmentType(EntertainmentType entertainmentType) {
        this.entertainmentType = entertainmentType;
    }

    /**
     * readyToSubmit and paymentType are set together; this is the only way to change paymentType.
     */
    public void setReadyToSubmit(boolean enabled, KaaveFaliApplication.PaymentType paymentType) {
        this.readyToSubmit  = enabled;
        this.paymentType    = paymentType;
    }

    public boolean isReadyToSubmit() {
        return readyToSubmit;
    }

    public boolean isProfileSet() {
        return profileSet;
    }

    public void setProfileSet(boolean profileSet) {
        this.profileSet = profileSet;
    }

    public boolean isIapPayment() {
        return iapPayment;
    }

    public void setIapPayment(boolean iapPayment) {
        this.iapPayment = iapPayment;
    }

    /**
     * Fresh means a non-null, non-empty map set less than 300000 ms (five minutes) ago. If it was
     * set at time t, it is fresh at t + 299999 and stale at t + 300000.
     */
    public boolean hasFreshTellerData() {
        return tellers != null && !tellers.isEmpty() && System.currentTimeMillis() - tellersRefreshTime < 300000;
    }

    public Map<com.pelsalia.kaavefali.tellers.AppTeller, AppTellerRemoteDetails> getTellers() {
        // When no map is stored, a new empty map is returned, and entries put into it are not
        // kept.
        return tellers != null ? tellers : new HashMap<com.pelsalia.kaavefali.tellers.AppTeller, AppTellerRemoteDetails>();
    }

    public void setTellers(Map<com.pelsalia.kaavefali.tellers.AppTeller, AppTellerRemoteDetails> tellers) {
        this.tellers = tellers;
        // Every call, including one with null, restarts the five-minute freshness window.
        this.tellersRefreshTime = System.currentTimeMillis();
    }

    /**
     * Looks up the teller in the cached map and returns the first config whose mode and extra both
     * match by reference. Null arguments match configs with null values. Returns null when the
     * teller is absent or no config matches.
     */
    public AppTellerRemoteConfig getAvailableTellerConfig(com.pelsalia.kaavefali.tellers.AppTeller teller,
                                                          KaaveFaliApplication.ReadingMode mode,
                                                          KaaveFaliApplication.ReadingExtra readingExtra) {
        AppTellerRemoteDetails ttd = getTellers().get(teller);
        if (ttd != null) {
            for (AppTellerRemoteConfig config : ttd.getConfigs()) {
                if (mode == config.getMode() && readingExtra == config.getExtra()) {
                    return config;
                }
            }
        }

        return null;
    }

    public AppTellerRemoteConfig getTellerConfig() {
        return tellerConfig;
    }

    public void setTellerConfig(AppTellerRemoteConfig tellerConfig) {
        this.tellerConfig = tellerConfig;
    }

    public KaaveFaliApplication.PaymentType getPaymentType() {
        return paymentType;
    }

    public String getTempId() {
        return tempId;
    }

    public String getOfferTeller() {
        return offerTeller;
    }

    public void setOfferTeller(String offerTeller) {
        this.offerTeller = offerTeller;
    }

    /**
     * Draws 8 characters from a 34-character alphabet: 26 lowercase letters plus the digits 2 to
     * 9, without 0 and 1. That gives 34^8, about 1.79 trillion, possible ids, using SecureRandom.
     */
    private String generateTempId() {
        SecureRandom rnd   = new SecureRandom();
        String charList    = "abcdefghijklmnopqrstuvwxyz23456789";
        StringBuilder idBuilder = new StringBuilder();

        for (int i = 0; i < 8; i++) {
            idBuilder.append(charList.charAt(rnd.nextInt(charList.length())));
        }

        return idBuilder.toString();
    }

    public String getCustomReadingTip() {
        return customReadingTip;
    }

    public void setCustomReadingTip(String customReadingTip) {
        this.customReadingTip = customReadingTip;
    }

    public String getCustomReadingTeller() {
        return customReadingTeller;
    }

    public void setCustomReadingTeller(String customReadingTeller) {
        this.customReadingTeller = customReadingTeller;
    }

    public String getAutoReadingTip() {
        return autoReadingTip;
    }

    public void setAutoReadingTip(String autoReadingTip) {
        this.autoReadingTip = autoReadingTip;
    }

    public String getCreditPackOffer() {
        return creditPackOffer;
    }

    public void setCreditPackOffer(String creditPackOffer) {
        this.creditPackOffer = creditPackOffer;
    }

    public List<APICreditPackDetails> getDiscountedCreditPacks() {
        return discountedCreditPacks;
    }

    /**
     * Appends without checking for duplicates; only reset empties the list.
     */
    public void addDiscountedCreditPack(APICreditPackDetails creditPackDetails) {
        this.discountedCreditPacks.add(creditPackDetails);
    }

    public void setLoyaltyCardId(String loyaltyCardId) {
    }

    public void setLoyaltyCardFilledSlots(Integer loyaltyCardFilledSlots) {
    }

    public String getVirtualCupId() {
        return this.virtualCupId;
    }

    public void setVirtualCupId(String virtualCupId) {
        this.virtualCupId = virtualCupId;
    }

    public String getVirtualImageUrl() {
        return this.virtualImageUrl;
    }

    public void setVirtualImageUrl(String virtualImageUrl) {
        this.virtualImageUrl = virtualImageUrl;
    }

    public String getVirtualImageUrlBack() {
        return this.virtualImageUrlBack;
    }

    public void setVirtualImageUrlBack(String virtualImageUrlBack) {
        this.virtualImageUrlBack = virtualImageUrlBack;
    }

    public String getVirtualImageUrlPlate() {
        return this.virtualImageUrlPlate;
    }

    public void setVirtualImageUrlPlate(String virtualImageUrlPlate) {
        this.virtualImageUrlPlate = virtualImageUrlPlate;
    }

    /**
     * Clears the virtual cup id, all image URLs and thumbnails, and the photo source. The temp id
     * and any image files on disk are left unchanged.
     */
    public void removeVirtualCupDetails() {
        setVirtualCupId(null);
        setVirtualImageUrl(null);
        setVirtualImageUrlBack(null);
        setVirtualImageUrlPlate(null);
        setImageUrl(null);
        setImageUrlBack(null);
        setImageUrlPlate(null);
        setImgCupThumb(null, null);
        setImgCupBackThumb(null);
        setImgPlateThumb(null);
    }
}
