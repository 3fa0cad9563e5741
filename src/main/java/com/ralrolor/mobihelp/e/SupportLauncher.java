package com.ralrolor.mobihelp.e;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Starts a Mobihelp screen with the support tags (extra "tags", may be absent).
 */
public class SupportLauncher {
    private final Context context;
    private ArrayList tags;
    private Class target;

    public SupportLauncher(Context context) {
        this.context = context;
    }

    public SupportLauncher withTags(ArrayList tags) {
        this.tags = tags;
        return this;
    }

    public SupportLauncher screen(Class target) {
        this.target = target;
        return this;
    }

    public void start() {
        Intent intent = new Intent(context, target);
        if (tags != null) {
            intent.putStringArrayListExtra("tags", new ArrayList<String>(tags));
        }
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
