package com.zennenix.sdk.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennenix.sdk.model.ZennenixInitModel;
import com.zennenix.sdk.util.ZennenixInstance;
import com.zennenix.sdk.util.ZennenixLinkMovementMethod;

/**
 * Shows each HTML string as a row of text whose links open through ZennenixLinkMovementMethod,
 * which reports every opened link for the template set with setGuidParameter. The rows are made
 * here, so the resource given to the constructor is never inflated.
 */
public class ZennenixHtmlAdapter extends ArrayAdapter<String> {
    private String guid;

    public ZennenixHtmlAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }

    public void setGuidParameter(String guid) {
        this.guid = guid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getContext().getResources().getDisplayMetrics()));
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(Color.WHITE);
        textView.setText(Html.fromHtml(getItem(position)));

        ZennenixInitModel initParams = ZennenixInstance.sharedInstance().getInitParams();
        String accessToken = initParams != null ? initParams.getAccessToken() : null;
        textView.setMovementMethod(ZennenixLinkMovementMethod.getInstance(getContext(), guid, accessToken));
        return textView;
    }
}
