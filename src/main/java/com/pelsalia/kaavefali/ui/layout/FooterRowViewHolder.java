/*
 * Holds the list footer's login button, its label and an expert arrow, and sets their visibility
 * from the user's login state and a flag passed in by the adapter.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;

class FooterRowViewHolder extends KaaveRowViewHolder {

    View itemView;

    Button loginButton;
    TextView loginButtonText;
    RelativeLayout submissionListExpArrow;

    public FooterRowViewHolder(View v) {
        super(v);
        itemView = v;

        loginButton = itemView.findViewById(R.id.login_button);
        loginButtonText = itemView.findViewById(R.id.login_button_text);
        submissionListExpArrow = itemView.findViewById(R.id.submission_list_exp_arrow);
    }


    /**
     * The null checks below let this run against footer layouts that lack these views.
     */
    void displayFooter(SubmissionCursorRecyclerAdapter.FooterListener listener, boolean hasExpert) {

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        if (loginButton != null) {

            // Logged-in users see neither the button nor its label; logged-out users see both.
            if (app.getUserProfile().isLoggedIn()) {
                loginButton.setVisibility(View.GONE);
                loginButtonText.setVisibility(View.GONE);
            } else {
                loginButton.setVisibility(View.VISIBLE);
                loginButtonText.setVisibility(View.VISIBLE);
            }

            // The listener is checked at click time, so a null listener leaves the button doing
            // nothing.
            loginButton.setOnClickListener((View v) -> {
                if (listener != null) {
                    listener.onLoginTouch();
                }
            });
        }

        if (submissionListExpArrow != null) {
            // The arrow is hidden when hasExpert is true and shown otherwise.
            if (hasExpert) {
                submissionListExpArrow.setVisibility(View.GONE);
            } else {
                submissionListExpArrow.setVisibility(View.VISIBLE);
            }

        }
    }
}
