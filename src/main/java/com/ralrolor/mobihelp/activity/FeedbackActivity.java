package com.ralrolor.mobihelp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.ralrolor.mobihelp.FeedbackType;
import com.ralrolor.mobihelp.e.AccountState;
import com.ralrolor.mobihelp.e.MobihelpSettings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The feedback screen: the user writes a ticket (subject and description, started from the extras
 * ticket_subject and ticket_desc; name and e-mail too unless feedback is anonymous) and sends it to
 * the helpdesk domain with the breadcrumbs, custom data and support tags. The helpdesk answers 403
 * for a suspended account and 410 for a deleted app; the state is stored (and cleared by a ticket
 * it accepts), and support refuses while it holds.
 */
public class FeedbackActivity extends Activity {
    private EditText nameField;
    private EditText emailField;
    private EditText subjectField;
    private EditText descriptionField;
    private Button sendButton;
    private MobihelpSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new MobihelpSettings(this);
        boolean anonymous = FeedbackType.ANONYMOUS.name().equals(settings.getString("feedback_type"));

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        nameField = field(form, "Name", settings.getString("user_name"), InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        emailField = field(form, "E-mail", settings.getString("user_email"), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (anonymous) {
            nameField.setVisibility(View.GONE);
            emailField.setVisibility(View.GONE);
        }
        subjectField = field(form, "Subject", getIntent().getStringExtra("ticket_subject"), 0);
        descriptionField = field(form, "Description", getIntent().getStringExtra("ticket_desc"), InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        sendButton = new Button(this);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        form.addView(sendButton);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(form);
        setContentView(scrollView);
    }

    private EditText field(LinearLayout form, String hint, String text, int variation) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        field.setText(text);
        form.addView(field);
        return field;
    }

    private void send() {
        final String name = nameField.getText().toString().trim();
        final String email = emailField.getText().toString().trim();
        final String subject = subjectField.getText().toString().trim();
        final String description = descriptionField.getText().toString().trim();

        if (TextUtils.isEmpty(description)) {
            toast("Please describe your issue");
            return;
        }
        if (nameField.getVisibility() == View.VISIBLE
                && (TextUtils.isEmpty(name) || !Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
            toast("Please enter your name and a valid e-mail address");
            return;
        }

        sendButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int status = postTicket(name, email, subject, description);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishSending(status);
                    }
                });
            }
        }).start();
    }

    /**
     * POST {domain}/mobihelp/tickets.json, authenticated with the app id and secret. Returns the HTTP
     * status, or -1 when the helpdesk could not be reached.
     */
    private int postTicket(String name, String email, String subject, String description) {
        HttpURLConnection connection = null;
        try {
            JSONObject ticket = new JSONObject();
            ticket.put("subject", subject);
            ticket.put("description", description);
            if (nameField.getVisibility() == View.VISIBLE) {
                ticket.put("name", name);
                ticket.put("email", email);
            }
            ArrayList<String> tags = getIntent().getStringArrayListExtra("tags");
            if (tags != null) {
                ticket.put("tags", new JSONArray(tags));
            }
            JSONObject body = new JSONObject();
            body.put("helpdesk_ticket", ticket);
            body.put("custom_data", settings.getCustomData());
            body.put("breadcrumbs", settings.getBreadCrumbs());

            String domain = settings.getString("domain");
            if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
                domain = "https://" + domain;
            }
            String credentials = settings.getString("app_id") + ":" + settings.getString("app_secret");

            connection = (HttpURLConnection) new URL(domain + "/mobihelp/tickets.json").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            return connection.getResponseCode();
        } catch (Exception e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void finishSending(int status) {
        sendButton.setEnabled(true);
        if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
            settings.setAccountState(false, false);
            toast("Thank you, your ticket has been sent");
            finish();
        } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
            settings.setAccountState(true, false);
            toast(AccountState.ACCOUNT_SUSPENDED.getMessage());
        } else if (status == HttpURLConnection.HTTP_GONE) {
            settings.setAccountState(false, true);
            toast(AccountState.APP_DELETED.getMessage());
        } else {
            toast("Your ticket could not be sent, please try again later");
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
