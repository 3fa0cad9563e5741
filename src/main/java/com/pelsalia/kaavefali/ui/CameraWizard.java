package com.pelsalia.kaavefali.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
 * closes; AddSubmissionFragment shows the thumbnails when it resumes. The camera is a device: this
 * stand-in takes a plain picture, one colour per step, instead of a camera frame.
 */
public class CameraWizard extends KaaveFaliActivity {

    private static final Submission.ImageType[] STEPS = {Submission.ImageType.CUP, Submission.ImageType.CUPB, Submission.ImageType.PLT};
    private static final int[] STEP_TEXTS = {R.string.camera_wizard_step_cup, R.string.camera_wizard_step_cup_back, R.string.camera_wizard_step_plate};
    private static final int[] STEP_COLOURS = {Color.rgb(121, 85, 72), Color.rgb(161, 136, 127), Color.rgb(215, 204, 200)};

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
        captureButton.setOnClickListener(v -> takePicture());

        stepText.setText(STEP_TEXTS[step]);
    }

    private void takePicture() {
        Submission.ImageType type = STEPS[step];
        Bitmap picture = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
        picture.eraseColor(STEP_COLOURS[step]);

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
