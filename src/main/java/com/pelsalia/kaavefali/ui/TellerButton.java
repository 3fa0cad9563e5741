/*
 * Compound view that inflates the teller button layout into itself and exposes prepareButton to
 * set its picture and message. Both constructors inflate the layout, so it works when built in
 * code and from XML. The fields are bound only when the inflater service is available.
 * prepareButton takes resource ids and formats the message through Phrase with the application
 * context wrapper.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.squareup.phrase.Phrase;

public class TellerButton extends RelativeLayout {

    private ImageView tellerImage;
    private TextView tellerMessage;

    public TellerButton(Context context) {
        super(context);
        inflateLayout(context);
    }

    public TellerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {

            // Attaching to this view makes the layout's root a child of the button itself.
            View view = inflater.inflate(R.layout.view_button_teller, this, true);

            tellerImage = (ImageView) view.findViewById(R.id.image_teller);
            tellerMessage = (TextView) view.findViewById(R.id.text_message);
        }
    }

    /**
     * Both arguments are resource ids: image is a drawable and message a string.
     */
    public void prepareButton(int image, int message) {

        Context ctx = KaaveFaliApplication.getAppContextWrapper();

        tellerImage.setImageResource(image);
        // Phrase formats the string with no keys supplied, so the message must contain no
        // placeholders.
        tellerMessage.setText(Phrase.from(ctx, message).format());
    }
}
