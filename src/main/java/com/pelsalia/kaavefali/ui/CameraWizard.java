package com.pelsalia.kaavefali.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pelsalia.kaavefali.KaaveAnalytics;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.SubmissionWizardStorage;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.utils.ImageUtils;

import java.io.File;
import java.util.Locale;

/**
 * Camera step of the submission wizard (started by AddSubmissionFragment.takePictures once the
 * camera permission is granted). It takes the three pictures of the cup one after another, stores
 * each one the way AddSubmissionFragment.setPicture does (image file, thumbnail, upload) and then
 * closes; AddSubmissionFragment shows the thumbnails when it resumes. Each picture is asked of the
 * system's camera with the image-capture intent and an output file (capture), and read from that
 * file when the camera answers.
 */
public class CameraWizard extends KaaveFaliActivity {

    private static final Submission.ImageType[] STEPS = {Submission.ImageType.CUP, Submission.ImageType.CUPB, Submission.ImageType.PLT};
    private static final int[] STEP_TEXTS = {R.string.camera_wizard_step_cup, R.string.camera_wizard_step_cup_back, R.string.camera_wizard_step_plate};
    static final int REQUEST_PICTURE = 200;

    private int step = 0;
    private TextView stepText;
    private ImageView preview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_wizard);
        setTitle(KaaveFaliApplication.getAppContextWrapper().getString(R.string.title_activity_camera_wizard));

        stepText = findViewById(R.id.camera_wizard_step);
        preview = findViewById(R.id.camera_wizard_preview);
        Button captureButton = findViewById(R.id.camera_wizard_capture);
        captureButton.setOnClickListener(v -> capture(this, STEPS[step].name()));

        if (savedInstanceState != null) {
            step = savedInstanceState.getInt("step");
        }
        stepText.setText(STEP_TEXTS[step]);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("step", step);
    }

    /** The file the camera writes a picture to, in the app's cache; the camera gets it through the app's FileProvider. */
    static File pictureFile(Context context, String name) {
        return new File(new File(context.getCacheDir(), "camera"), name + ".jpg");
    }

    /** Asks the system's camera for a picture written to pictureFile(name); the answer comes to onActivityResult. */
    static void capture(Activity activity, String name) {
        File file = pictureFile(activity, name);
        file.getParentFile().mkdirs();
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".camera", file);
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK) {
            takePicture(ImageUtils.readBitmap(Uri.fromFile(pictureFile(this, STEPS[step].name())), this, 1024));
        }
    }

    private void takePicture(Bitmap picture) {
        Submission.ImageType type = STEPS[step];
        try {
            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
            // Camera pictures replace a virtual cup, as album pictures do.
            if (step == 0) {
                storage.removeVirtualCupDetails();
            }

            Bitmap image = ImageUtils.prepareSubmissionImage(picture, 1024);
            Bitmap thumb = ImageUtils.scaleBothDimensions(image, 400);
            File imageFile = storage.setImageFile(app, type, image);
            switch (type) {
                case CUP:
                    storage.setImgCupThumb(thumb, AddSubmissionFragment.PhotoSource.CAMERA);
                    break;
                case CUPB:
                    storage.setImgCupBackThumb(thumb);
                    break;
                case PLT:
                    storage.setImgPlateThumb(thumb);
                    break;
            }
            app.getAPIClientServiceHelperRemote().addSubmissionImage(storage.getSubmissionId(), storage.getTempId(), imageFile, type.name());
            preview.setImageBitmap(thumb);
        } catch (Exception e) {
            KaaveCrash.getInstance().log(e);
            Toast.makeText(this, getString(R.string.cannotload), Toast.LENGTH_SHORT).show();
            return;
        }

        step++;
        if (step < STEPS.length) {
            stepText.setText(STEP_TEXTS[step]);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("type", AddSubmissionFragment.PhotoSource.CAMERA.name().toLowerCase(Locale.US));
            KaaveAnalytics.getInstance((KaaveFaliApplication) getApplicationContext()).logEvent("submission_assets", bundle);
            finish();
        }
    }
}
