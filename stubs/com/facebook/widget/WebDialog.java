/* Stand-in for the Facebook SDK 3.x widget WebDialog (not in the served Facebook SDK 8.x): only its
 * completion listener type, through which the app receives a dialog's result or error. */
package com.facebook.widget;

import android.os.Bundle;

import com.facebook.FacebookException;

public final class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private WebDialog() {
    }
}
