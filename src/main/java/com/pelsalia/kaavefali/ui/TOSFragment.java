/*
 * Renders the terms of service in a WebView and, when its arguments ask for confirmation, shows a
 * header with approve and reject buttons. The text comes from the application. When it is missing,
 * displayTos(true) shows a loading message and asks the API helper to fetch it, and after the
 * fetch the host calls displayTos(false), which turns a second miss into an error dialog offering
 * retry or leave. Approving stores the application's current TOS revision on the user profile and
 * notifies the host through TOSFragmentDelegate, which the host activity must implement.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;

public class TOSFragment extends Fragment {

    private RelativeLayout headerView;
    private WebView tosView;
    private Button approveButton;
    private Button rejectButton;
    private TOSFragmentDelegate delegate;

    /**
     * Read from the arguments in onCreateView with false as default; it only decides the header's
     * visibility there.
     */
    public boolean getConfirmation;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getArguments() != null) {
            getConfirmation = getArguments().getBoolean("EXTRA_GET_CONFIRMATION", false);
        }

        View view = inflater.inflate(R.layout.fragment_tos, container, false);
        final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
        final Context ctx = KaaveFaliApplication.getAppContextWrapper();

        headerView = (RelativeLayout) view.findViewById(R.id.layout_tos_header);
        rejectButton = (Button) view.findViewById(R.id.button_reject_tos);
        approveButton = (Button) view.findViewById(R.id.button_approve_tos);
        tosView = (WebView) view.findViewById(R.id.text_view_tos);

        if (getConfirmation) {
            headerView.setVisibility(View.VISIBLE);
        }
        else {
            headerView.setVisibility(View.GONE);
        }

        // Rejecting shows a toast and sends the host back to adding a submission with false.
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(getActivity(), ctx.getString(R.string.tos_reject), Toast.LENGTH_SHORT).show();

                if (delegate != null) {
                    delegate.switchToAddSubmission(false);
                }
            }
        });

        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Records the revision the user agreed to before the host reacts, so the profile
                // is updated even if the host does nothing.
                app.getUserProfile().setTOSConfirmed(app.getTOSRevision());

                if (delegate != null) {
                    delegate.tosApproved();
                }
            }
        });

        // With cached text this shows it directly; otherwise it shows the loading message and
        // starts a fetch.
        this.displayTos(true);

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // A host that does not implement the delegate fails at attach time with
        // ClassCastException.
        if (activity instanceof TOSFragmentDelegate) {
            this.delegate = (TOSFragmentDelegate) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement TOSFragmentDelegate");
        }
    }

    /**
     * canTryAgain chooses what a missing text leads to: true starts a fetch, and false shows the
     * error dialog so repeated failures do not loop.
     */
    public void displayTos(boolean canTryAgain) {

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Context ctx = KaaveFaliApplication.getAppContextWrapper();

        if (app.getTOS() == null) {

            if (canTryAgain) {
                tosView.loadData(ctx.getString(R.string.loading_tos), "text/html", "UTF-8");
                // The result arrives through a broadcast that the host must pass back by calling
                // displayTos again.
                app.getAPIClientServiceHelper().getTos(getActivity());
            }
            else {
                // Again dismisses the dialog and calls displayTos(true), which fetches once more;
                // Cancel dismisses it and leaves through the delegate.
                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                        .setContentText(ctx.getString(R.string.tos_load_problem_full))
                        .setConfirmText(ctx.getString(R.string.again))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();

                                displayTos(true);
                            }
                        })
                        .setCancelText(ctx.getString(R.string.dev_menu_cancel))
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();

                                delegate.switchToAddSubmission(false);
                            }
                        })
                        .show();
            }
        }
        else {
            // The loaded text is rendered as HTML with no base URL.
            tosView.loadDataWithBaseURL(null, app.getTOS(), "text/html", "utf-8", null);
        }
    }

    /**
     * Implemented by the host activity to react to approval and to leave the screen.
     */
    public interface TOSFragmentDelegate {
        void tosApproved();
        void switchToAddSubmission(boolean isNewSubmission);
    }
}
