package com.pelsalia.kaavefali.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsalia.kaavefali.APIClientServiceHelperRemote;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.utils.DateUtils;
import com.pelsalia.kaavefali.utils.GulumserUtils;
import com.pelsalia.kaavefali.utils.ImageUtils;
import com.squareup.phrase.Phrase;

import java.io.File;
import java.util.Date;

/**
 * Gülümser's smile camera, opened from the sponsor picture of a submission that Gülümser read
 * (SubmissionDetailsFragment, EXTRA_SUBMISSION_ID). The picture goes with the submission's profile
 * to the smile service (GulumserUtils.submitImage); a picture it accepts is rewarded through the API
 * (rewardGulumserUser), whose result arrives as GULUMSER_USER_REWARDED and closes the screen. The
 * picture is taken by the system's camera as CameraWizard takes its pictures.
 */
public class GulumserCameraWizard extends KaaveFaliActivity {

    private Submission submission;

    private ImageView preview;
    private ProgressBar progress;
    private Button captureButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_wizard);
        setTitle(KaaveFaliApplication.getAppContextWrapper().getString(R.string.title_activity_gulumser_camera_wizard));

        KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
        submission = app.getDatabaseHelper().getSubmissionDataDao().queryForId(getIntent().getLongExtra("EXTRA_SUBMISSION_ID", 0));

        TextView stepText = findViewById(R.id.camera_wizard_step);
        stepText.setText(R.string.gulumser_camera_wizard_hint);
        preview = findViewById(R.id.camera_wizard_preview);
        progress = findViewById(R.id.camera_wizard_progress);
        captureButton = findViewById(R.id.camera_wizard_capture);
        captureButton.setOnClickListener(v -> CameraWizard.capture(this, "gulumser"));
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(onUserRewarded, new IntentFilter("com.kaavefali.localcast.APIClientService.GULUMSER_USER_REWARDED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onUserRewarded);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CameraWizard.REQUEST_PICTURE && resultCode == RESULT_OK) {
            takePicture(CameraWizard.pictureFile(this, "gulumser"));
        }
    }

    private void takePicture(File file) {
        preview.setImageBitmap(ImageUtils.readBitmap(Uri.fromFile(file), this, 640));
        displayProgress(true);

        ParcelFileDescriptor pfd = null;
        try {
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            String name = null, relationship = null, gender = null, job = null;
            Integer age = null;
            if (submission != null) {
                name = submission.getName();
                if (submission.getBirthdate() != null && submission.getSubmissionDate() != null)
                    age = DateUtils.getAge(submission.getBirthdate(), new Date(submission.getSubmissionDate()));
                if (submission.getRelationship() != null) relationship = submission.getRelationship().name();
                if (submission.getGender() != null) gender = submission.getGender().name();
                if (submission.getJob() != null) job = submission.getJob().name();
            }

            // The picture is read before submitImage returns; the answer comes back later.
            GulumserUtils.getInstance().submitImage(name, age, relationship, gender, job, app.getUserProfile().getId(), pfd, message -> {
                if (message.arg1 == 1) {
                    APIClientServiceHelperRemote.getInstance().rewardGulumserUser(message.getData().getInt("imageId"));
                } else {
                    displayFailure();
                }
                return true;
            });
        } catch (Exception e) {
            KaaveCrash.getInstance().log(e);
            displayFailure();
        } finally {
            try {
                if (pfd != null) pfd.close();
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }
    }

    private void displayProgress(boolean inProgress) {
        progress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        captureButton.setVisibility(inProgress ? View.GONE : View.VISIBLE);
    }

    private void displayFailure() {
        displayProgress(false);
        Toast.makeText(this, getString(R.string.gulumser_camera_wizard_failed), Toast.LENGTH_LONG).show();
    }

    private BroadcastReceiver onUserRewarded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("success", false)) {
                Context ctx = KaaveFaliApplication.getAppContextWrapper();
                Toast.makeText(GulumserCameraWizard.this, Phrase.from(ctx, R.string.gulumser_camera_wizard_rewarded)
                        .put("reward", intent.getIntExtra("reward", 0)).format(), Toast.LENGTH_LONG).show();
                finish();
            } else {
                displayFailure();
            }
        }
    };
}
