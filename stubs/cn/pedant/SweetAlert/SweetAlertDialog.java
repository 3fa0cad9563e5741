/*
 * Stand-in for the SweetAlert dialog fork the app was built with (the served SweetAlert 1.3 lacks the
 * fork's third "dismiss" button). Here it is a plain dialog built in code: a title coloured by the
 * alert type, the content text, and up to three buttons (confirm, cancel, dismiss), each calling the
 * listener the app set, or closing the dialog when none is set.
 */
package cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SweetAlertDialog extends Dialog {

    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int WARNING_TYPE = 3;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    private final TextView titleView;
    private final TextView contentView;
    private final Button confirmButton;
    private final Button cancelButton;
    private final Button dismissButton;
    private OnSweetClickListener confirmListener;
    private OnSweetClickListener cancelListener;
    private OnSweetClickListener dismissListener;

    public SweetAlertDialog(Context context) {
        this(context, NORMAL_TYPE);
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setTextColor(alertType == ERROR_TYPE ? Color.rgb(0xC6, 0x28, 0x28)
                : alertType == WARNING_TYPE ? Color.rgb(0xE6, 0x51, 0x00) : Color.rgb(0x21, 0x21, 0x21));
        contentView = new TextView(context);
        contentView.setTextColor(Color.rgb(0x42, 0x42, 0x42));
        contentView.setPadding(0, padding / 2, 0, padding / 2);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        confirmButton = addButton(context, buttons, () -> confirmListener);
        cancelButton = addButton(context, buttons, () -> cancelListener);
        dismissButton = addButton(context, buttons, () -> dismissListener);
        root.addView(titleView);
        root.addView(contentView);
        root.addView(buttons);
        setContentView(root);
        setConfirmText(context.getString(android.R.string.ok));
    }

    private interface ListenerSource {
        OnSweetClickListener get();
    }

    private Button addButton(Context context, LinearLayout parent, final ListenerSource source) {
        Button button = new Button(context);
        button.setVisibility(View.GONE);
        button.setOnClickListener(v -> {
            OnSweetClickListener listener = source.get();
            if (listener != null) {
                listener.onClick(SweetAlertDialog.this);
            } else {
                dismiss();
            }
        });
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private SweetAlertDialog setButtonText(Button button, String text) {
        button.setText(text);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setTitleText(String text) {
        titleView.setText(text);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        contentView.setText(text);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        return setButtonText(confirmButton, text);
    }

    public SweetAlertDialog setCancelText(String text) {
        return setButtonText(cancelButton, text);
    }

    public SweetAlertDialog setDismissText(String text) {
        return setButtonText(dismissButton, text);
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelListener = listener;
        return this;
    }

    public SweetAlertDialog setDismissClickListener(OnSweetClickListener listener) {
        dismissListener = listener;
        return this;
    }

    public void dismissWithAnimation() {
        dismiss();
    }
}
