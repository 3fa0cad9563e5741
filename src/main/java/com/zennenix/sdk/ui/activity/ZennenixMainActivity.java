package com.zennenix.sdk.ui.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zennenix.sdk.R;
import com.zennenix.sdk.data.Callback;
import com.zennenix.sdk.data.service.ZennenixService;
import com.zennenix.sdk.di.component.ZennenixSdkComponent;
import com.zennenix.sdk.model.ZennenixTemplateModel;
import com.zennenix.sdk.model.response.NotifyClientResponse;
import com.zennenix.sdk.ui.fragment.DummySectionFragment;
import com.zennenix.sdk.util.ZennenixConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Full-screen portrait pager with one DummySectionFragment per template, opened from the SDK's
 * local notifications: action "com.zennenix.template.push" carries one template, action
 * "com.zennenix.template.normal" a list.
 */
public class ZennenixMainActivity extends FragmentActivity
        implements DummySectionFragment.ScreenShotActionListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "ZennenixMainActivity";
    // The request codes DummySectionFragment asks for the permissions with.
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_REQUEST_CALL = 2;

    /**
     * The number of the last CALL action, set by DummySectionFragment before it checks the call
     * permission.
     */
    public static String numberToCall;

    @Inject
    ZennenixService mZennenixService;
    @Inject
    SharedPreferences mSharedPreferences;
    @Inject
    Gson mGson;

    private final ArrayList<ZennenixTemplateModel> templates = new ArrayList<>();
    private final ArrayList<DummySectionFragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ZennenixSdkComponent.getBaseComponent() == null) {
            ZennenixSdkComponent.init(getApplication());
        }
        ZennenixSdkComponent.getBaseComponent().inject(this);
        // The template pages load their images with Universal Image Loader.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        if ("com.zennenix.template.push".equals(intent.getAction())) {
            ZennenixTemplateModel template = intent.getParcelableExtra("com.zennenix.template.content.single");
            if (template != null) {
                templates.add(template);
            }
        } else if ("com.zennenix.template.normal".equals(intent.getAction())) {
            ArrayList<ZennenixTemplateModel> batch =
                    intent.getParcelableArrayListExtra("com.zennenix.template.content.batch");
            if (batch != null) {
                templates.addAll(batch);
            }
        }
        if (templates.isEmpty()) {
            finish();
            return;
        }

        // The token saved by the last successful init.
        String accessToken = mSharedPreferences.getString("ZENNENIX_ACCESS_TOKEN", null);
        for (ZennenixTemplateModel template : templates) {
            fragments.add(DummySectionFragment.newInstance(template, accessToken));
        }

        ViewPager pager = new ViewPager(this);
        pager.setId(R.id.zennenix_main_pager);
        setContentView(pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            /**
             * After a recreation the pager gets back the restored fragments instead of calling
             * getItem, so the list is kept pointing at the pages actually shown.
             */
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object fragment = super.instantiateItem(container, position);
                fragments.set(position, (DummySectionFragment) fragment);
                return fragment;
            }
        });
        pager.addOnPageChangeListener(this);
    }

    /**
     * Reports a tap on a template action (the tapped value) or a feedback answer (infoLike,
     * infoClose, infoHide...) with notifyClient.
     */
    @SuppressLint("SimpleDateFormat")
    public void notifyServer(String actionValue, String guid, ZennenixConstant.ZennenixNotifyServerType notifyServerType) {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", mSharedPreferences.getString("ZENNENIX_ACCESS_TOKEN", null));
        params.put("guid", guid);
        params.put("actionValue", actionValue);
        params.put("type", notifyServerType == ZennenixConstant.ZennenixNotifyServerType.ZENNENIX_NOTIFY_TEMPLATE_INFO
                ? "info" : "click");
        for (ZennenixTemplateModel template : templates) {
            if (guid != null && guid.equals(template.getImageGuid()) && template.getTransactionId() != null) {
                params.put("transactionId", template.getTransactionId());
            }
        }
        params.put("ctid", UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
        params.put("ostype", "2");

        mZennenixService.notifyClient(mGson.toJson(params), new Callback<NotifyClientResponse>() {
            @Override
            public void onSuccess(NotifyClientResponse result) {
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * The transition for closing the template screen.
     */
    public void setAnimation() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Saves what the screen shows into the device's image gallery.
     */
    @Override
    public void triggerScreenShot() {
        try {
            View view = getWindow().getDecorView().getRootView();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            MediaStore.Images.Media.insertImage(getContentResolver(), bitmap,
                    "Zennenix_" + System.currentTimeMillis(), null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save the screenshot.", e);
        }
    }

    /**
     * Dials numberToCall.
     */
    @Override
    public void triggerCall() {
        if (numberToCall == null || numberToCall.isEmpty()) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + numberToCall.trim())));
        } catch (SecurityException | ActivityNotFoundException e) {
            Log.e(TAG, "Failed to start the call.", e);
        }
    }

    /**
     * DummySectionFragment only asks for a missing permission; once granted, the screenshot or
     * call it was asked for runs here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
            triggerScreenShot();
        } else if (requestCode == PERMISSION_REQUEST_CALL) {
            triggerCall();
        }
    }

    /**
     * Arrows show only with two or more pages: the first page shows the right one, the last page
     * the left one, the pages between both.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int count = fragments.size();
        if (count > 1) {
            int arrows = position == 0 ? 0 : (position == count - 1 ? 2 : 1);
            DummySectionFragment fragment = fragments.get(position);
            // The arrows exist once the page's view has been created.
            if (fragment.getView() != null) {
                fragment.visible(arrows);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
