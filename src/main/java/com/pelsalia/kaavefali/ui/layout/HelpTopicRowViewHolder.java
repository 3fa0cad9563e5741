/*
 * Shows one help topic row, with its name as the title, a transparent background and the click
 * listener supplied by the adapter.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;

import java.util.Locale;

class HelpTopicRowViewHolder extends KaaveRowViewHolder {


    View itemView;
    TextView title;

    public HelpTopicRowViewHolder(View v) {
        super(v);
        itemView = v;

        title = itemView.findViewById(R.id.help_topic_title);
        ImageView imageView = itemView.findViewById(R.id.help_topic_icon);
    }

    void displayTopic(TopicRowData help, View.OnClickListener listener) {

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        // On each bind the system Resources locale is set to the stored activeLanguage preference,
        // which falls back to "en" when none is saved.
        Configuration config = new Configuration(Resources.getSystem().getConfiguration());
        config.locale = new Locale(app.getSharedPreferences().getString("activeLanguage", "en"));
        Resources.getSystem().updateConfiguration(config, null);

        itemView.setOnClickListener(listener);
        itemView.setBackgroundColor(Color.TRANSPARENT);

        title.setText(help.getName());
    }
}
