package com.pelsalia.kaavefali.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;

import java.util.Map;

/**
 * Face filter screen opened from the FACE_FILTER notification. The AR camera is not available, so
 * this screen only names the filter (the "falcibaci" entry of the face filters, else the first one)
 * and reports the event to the server.
 */
public class FaceFilter extends KaaveFaliActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_filter);

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Map<String, String> filters = app.getFaceFilters();
        String filterName = null;
        if (filters.containsKey("falcibaci")) {
            filterName = "falcibaci";
        } else if (!filters.isEmpty()) {
            filterName = filters.keySet().iterator().next();
        }

        TextView nameText = (TextView) findViewById(R.id.face_filter_name);
        nameText.setText(filterName);

        if (filterName != null && savedInstanceState == null) {
            app.getAPIClientServiceHelper().sendFaceFilterEvent(filterName, app);
        }
    }
}
