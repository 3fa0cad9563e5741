/*
 * Non-cancelable dialog with one button per language. A click switches the language, tells an
 * optional listener whether it differed from the previous one, then dismisses. Switching logs
 * analytics, saves the choice in the application and user profile, and clears language-bound
 * stored data only on a real change. It then sends the settings to the server and applies the
 * locale through CustomLanguage.
 */
package com.pelsalia.kaavefali.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.KaaveAnalytics;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.models.HelpCategory;
import com.pelsalia.kaavefali.models.Notification;

import im.delight.android.languages.CustomLanguage;

public class LanguageSelectorDialog extends Dialog {

    public interface OnLanguageSelectionListener {
        void onClick(Boolean languageChanged);
    }

    /**
     * Optional; when null, a click only switches the language and dismisses.
     */
    private OnLanguageSelectionListener mLanguageSelectionListener;
    /**
     * Kept so a title set before onCreate is applied once the view exists; after that,
     * setTitleText updates the view directly.
     */
    private String mTitleText;

    private View mDialogView;

    private TextView mTitleTextView;

    private Button mEnglishButton;
    private Button mTurkishButton;
    private Button mSpanishButton;
    private Button mItalianButton;
    private Button mGreekButton;
    private Button mArabicButton;

    public LanguageSelectorDialog(Context context) {
        super(context, 2131886660);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither back nor touches outside close the dialog, so it ends only through a language
        // button.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        setContentView(2131493021);
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        mTitleTextView = (TextView)findViewById(R.id.title_text);
        if (mTitleTextView != null && mTitleText != null) {
            mTitleTextView.setText(mTitleText);
        }
        mEnglishButton = (Button)findViewById(R.id.english_button);
        mTurkishButton = (Button)findViewById(R.id.turkish_button);
        mSpanishButton = (Button)findViewById(R.id.spanish_button);
        mItalianButton = (Button)findViewById(R.id.italian_button);
        mGreekButton = (Button)findViewById(R.id.greek_button);
        mArabicButton = (Button)findViewById(R.id.arabic_button);

        mEnglishButton.setOnClickListener(mClickListener);
        mTurkishButton.setOnClickListener(mClickListener);
        mSpanishButton.setOnClickListener(mClickListener);
        mItalianButton.setOnClickListener(mClickListener);
        mGreekButton.setOnClickListener(mClickListener);
        mArabicButton.setOnClickListener(mClickListener);
        // The Arabic option is hidden below API 19.
        if (android.os.Build.VERSION.SDK_INT <android.os.Build.VERSION_CODES.KITKAT)
            mArabicButton.setVisibility(View.GONE);
    }

    public LanguageSelectorDialog setTitleText(String titleText) {
        this.mTitleText = titleText;
        if (mTitleTextView != null && mTitleText != null) {
            mTitleTextView.setText(mTitleText);
        }
        return this;
    }

    public LanguageSelectorDialog setLanguageSelectionListener(OnLanguageSelectionListener languageSelectionListener) {
        this.mLanguageSelectionListener = languageSelectionListener;
        return this;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean languageChanged = false;
            if (view.getId() == R.id.turkish_button) {
                languageChanged = switchLanguage("tr");
            }
            else if (view.getId() == R.id.english_button) {
                languageChanged = switchLanguage("en");
            }
            else if (view.getId() == R.id.spanish_button) {
                languageChanged = switchLanguage("es");
            }
            else if (view.getId() == R.id.italian_button) {
                languageChanged = switchLanguage("it");
            }
            else if (view.getId() == R.id.greek_button) {
                languageChanged = switchLanguage("el");
            }
            else if (view.getId() == R.id.arabic_button) {
                languageChanged = switchLanguage("ar");
            }
            // The listener is notified before dismiss, with false when the chosen language was
            // already active.
            if (mLanguageSelectionListener != null) {
                mLanguageSelectionListener.onClick(languageChanged);
            }
            dismiss();
        }
    };

    private boolean switchLanguage(String toLanguage) {
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        final String fromLanguage = app.getUserProfile().getActiveLanguage();
        // Example: active "tr", tap Turkish gives false. Analytics, stored choice, settings update
        // and locale still run; only the clearing block is skipped.
        boolean languageChanged = !toLanguage.equals(fromLanguage);
        Bundle analytics = new Bundle();
        analytics.putString("prev_lang", fromLanguage);
        analytics.putString("new_lang", toLanguage);
        KaaveAnalytics.getInstance(app).logEvent("language_select", analytics);
        KaaveAnalytics.getInstance(app).setUserProperty("user_language", toLanguage);
        app.setActiveLanguage(toLanguage);
        app.getUserProfile().setActiveLanguage(toLanguage);
        app.setUserPickedLanguage(true);
        // Only on an actual change are the stored terms revision and text, notifications, help
        // categories and help timestamp dropped.
        if (languageChanged) {
            app.setTOSRevision(null);
            app.setTOS(null);
            Notification.deleteAll(app);
            HelpCategory.deleteAll(app);
            app.setHelpTimestamp(null);
        }
        // Sent after the profile holds the new language, so the update carries it.
        app.getAPIClientServiceHelper().updateSettings(app.getUserProfile(), app);
        CustomLanguage.setLanguage(app, toLanguage, true);
        return languageChanged;
    }
}
