/*
 * Builds a shareable card for one submission's automatic reading. Shortly after the screen
 * appears, it saves a screenshot of the card to the media gallery and offers it through a share
 * chooser. onCreate reads the submission id from the intent, binds the views and fills them via
 * createCard from the database record. onResume schedules the save one second later unless it
 * already succeeded or storage permission was refused, and onPause cancels a pending save. Saving
 * asks for write permission first; the permission result either retries the save or records the
 * refusal.
 */
package com.pelsalia.kaavefali.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.models.Question;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.AppTellerLocalConfig;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.phrase.Phrase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReadingCard extends KaaveFaliActivity {

    private static final String TAG = LogUtils
            .makeLogTag("ReadingCard");
    /**
     * Both createCard and saveFortuneCard use this id to load the submission from the database.
     */
    private Long submissionId;
    private View readingCardView;
    private ImageView logoImage;
    private SimpleDraweeView submissionImage;
    private ImageView tellerImage;
    private TextView readingDate;
    private ImageView readingSymbol;
    private TextView readingTitle;
    private TextView readingText;
    /**
     * Non-null only after a successful save; onResume checks it so the card is saved and shared
     * once per activity instance.
     */
    private Uri savedImageUri;
    /**
     * Set when the user refuses storage permission, so onResume stops scheduling saves that would
     * ask again.
     */
    private boolean storagePermissionDenied;
    private final Handler saveHandler = new Handler();
    /**
     * Kept as a field so onPause can remove the same runnable that onResume posted.
     */
    private final Runnable saveRunnable = () -> saveFortuneCard();

    /**
     * Screen height in pixels below which the cup and teller images are hidden.
     */
    private static final Integer MIN_SCREEN_HEIGHT_FOR_IMAGES = 1000;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Context context = KaaveFaliApplication.getAppContextWrapper();
        String readingCardTitle = context.getString(R.string.reading_card_title);
        this.setTitle(readingCardTitle);
        this.setContentView(R.layout.reading_card);
        Bundle extras = getIntent().getExtras();
        // getLong returns 0 when the extra is absent.
        submissionId = extras.getLong("EXTRA_SUBMISSION_ID");
        readingCardView = findViewById(R.id.readingCardView);
        logoImage = (ImageView) findViewById(R.id.logo_image);
        submissionImage = (SimpleDraweeView) findViewById(R.id.reading_card_submission_image);
        tellerImage = (ImageView) findViewById(R.id.teller_image);
        readingText = (TextView) findViewById(R.id.reading_text);
        readingTitle = (TextView) findViewById(R.id.reading_title);
        readingDate = (TextView) findViewById(R.id.reading_date);
        readingSymbol = (ImageView) findViewById(R.id.reading_symbol);

        registerForContextMenu(readingCardView);

        // The card is filled synchronously here, before onResume schedules the screenshot.
        createCard();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (savedImageUri == null && !storagePermissionDenied) {
            // The one-second delay lets the card lay out before its drawing cache is captured.
            saveHandler.postDelayed(saveRunnable, 1000);
        }
    }

    private void saveFortuneCard() {
        // Without permission this only requests it; code 100 routes the answer to
        // onRequestPermissionsResult, which calls back here on grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ReadingCard.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 100 );
        } else {
            Context context = KaaveFaliApplication.getAppContextWrapper();
            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            // The submission is reloaded from the database because only its id is kept.
            Submission submission = (Submission) app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
            // This local shadows the field, and the field is set only when saving succeeds, so a
            // failed save is attempted again on the next resume.
            Uri savedImageUri = saveScreenshot(submission);
            if (savedImageUri != null) {
                this.savedImageUri = savedImageUri;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, savedImageUri);
                startActivity(Intent.createChooser(shareIntent, context.getString(R.string.reading_card_save_share_title)));
            } else {
                Toast.makeText(context, context.getString(R.string.reading_card_save_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        Context context = KaaveFaliApplication.getAppContextWrapper();
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, save the card.
                    saveFortuneCard();
                } else {
                    // Permission denied, the card cannot be saved.
                    storagePermissionDenied = true;
                    // After a refusal the storagePermissionDenied flag stops further automatic
                    // attempts for this activity instance.
                    Toast.makeText(context, context.getString(R.string.web_view_activity_storage_permission_denied), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending save if the user leaves within the delay.
        saveHandler.removeCallbacks(saveRunnable);
    }

    public void createCard() {
        Context context = KaaveFaliApplication.getAppContextWrapper();
        KaaveFaliApplication app = (KaaveFaliApplication) getApplication();
        Submission submission = (Submission) app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
        // The teller type supplies both the name in the title and the teller image.
        AppTeller tellerType = AppTeller.determineType(submission.getRequestedTeller());
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;
        String screenSize = String.valueOf(screenHeight);
        // For example, an 800 px tall screen hides both images, while a 1280 px screen shows them.
        if (screenHeight < MIN_SCREEN_HEIGHT_FOR_IMAGES) {
            submissionImage.setVisibility(View.GONE);
            tellerImage.setVisibility(View.GONE);
            // Despite its name, this variable holds the title's layout params; the rule moves the
            // title under the logo into the space the hidden images leave.
            RelativeLayout.LayoutParams logoImageParams = (RelativeLayout.LayoutParams) readingTitle.getLayoutParams();
            logoImageParams.addRule(RelativeLayout.BELOW,
                    logoImage.getId());
        } else {
            try {
                // A bad image URL is logged and the rest of the card is still built.
                submissionImage.setImageURI(Uri.parse(submission.getImageURL(Submission.ImageType.CUP)));
            } catch(Exception e) {
                KaaveCrash.getInstance().log(e);
            }
            // The gulumser persona gets its own teller image here and, further down, the reading
            // symbol.
            if ("gulumser".equals(submission.getTellerPersona())) {
                tellerImage.setImageResource(R.drawable.gulumser_fali_teller_kaf_fortune);
            } else {
                tellerImage.setImageResource(tellerType.getImageId(submission.getEntertainmentType(), AppTellerLocalConfig.TellerState.TELLING));
            }
        }

        readingTitle.setText(Phrase.from(context, R.string.reading_title).put("teller", tellerType.getTellerName()).format().toString().replace("\n", " "));
        readingSymbol.setVisibility(View.GONE);
        if ("gulumser".equals(submission.getTellerPersona())) {
            readingSymbol.setVisibility(View.VISIBLE);
        }
        Question userQuestion = null;
        // Only the first answered question is used; its question and answer are appended after
        // blank lines.
        for (Question question: submission.getQuestions()) {
            if (question.hasAnswer()) {
                userQuestion = question;
                break;
            }
        }
        if (userQuestion != null) {
            readingText.setText(submission.getAutoReading().getTelling() +
                    "\n\n" +
                    userQuestion.getQuestion() +
                    "\n\n" +
                    userQuestion.getAnswerText());
        } else {
            readingText.setText(submission.getAutoReading().getTelling());
        }
        // Locale.US keeps the date digits in Western form whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        readingDate.setText(sdf.format(submission.getAutoReading().getDateCreated()));
        // The length check includes any appended question and answer. For example, 500 characters
        // at 40 px shrink the text to 30 px, and the date is scaled by the same factor.
        if (readingText.getText().length() > 400) {
            readingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, readingText.getTextSize() * 0.75f);
            readingDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, readingDate.getTextSize() * 0.75f);
        }
    }

    /**
     * Returns a bitmap representing the screenshot of the reading card view.
     * The generated bitmap follows the size and density of the view.
     *
     * @return A bitmap containing a screenshot of the reading card, or null
     *         if the drawing cache is not available.
     */
    public Bitmap takeScreenshot() {
        View rootView = readingCardView;
        // Enabling the drawing cache makes getDrawingCache build a bitmap of the card's current
        // drawing.
        rootView.setDrawingCacheEnabled(true);
        final Bitmap srcBitmap = rootView.getDrawingCache();
        if (srcBitmap == null) {
            rootView.setDrawingCacheEnabled(false);
            return null;
        }
        // The bitmap is copied because disabling the cache on the next line releases the cached
        // bitmap.
        final Bitmap bitmap = Bitmap.createBitmap(srcBitmap);
        rootView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Saves a screenshot of the reading card to the media gallery.
     *
     * @param submission The submission whose reading date is used in the
     *        image description.
     * @return The URI of the saved image, or null if it could not be saved.
     */
    public Uri saveScreenshot(Submission submission) {
        Context context = KaaveFaliApplication.getAppContextWrapper();
        // Nothing is saved unless external storage is mounted; the null return makes
        // saveFortuneCard show the failure toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Bitmap bitmap = takeScreenshot();
            if (bitmap == null) {
                return null;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            Date dateCreated;
            // The date in the description falls back to the current date when the submission has
            // no automatic reading.
            if (submission.getAutoReading() != null) {
                dateCreated = submission.getAutoReading().getDateCreated();
            } else {
                dateCreated = new Date();
            }
            String date = sdf.format(dateCreated);
            String description = Phrase.from(context, R.string.reading_card_desc).put("date", date).format().toString();
            String savedImagePath = MediaStore.Images.Media.insertImage(getContentResolver(),
                    bitmap, "Kaave " + System.currentTimeMillis(), description);
            // insertImage returns null when the insert fails, which leads to the null return
            // below.
            if (savedImagePath != null) {
                MediaScannerConnection.scanFile(
                        this,
                        new String[] {savedImagePath},
                        null,
                        null);
                // The returned string is parsed into the URI that saveFortuneCard shares through
                // ACTION_SEND.
                return Uri.parse(savedImagePath);
            }
        }
        return null;
    }
}
