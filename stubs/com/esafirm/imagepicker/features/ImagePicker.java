/* Stand-in for the esafirm image picker (not served here): start() asks the device's gallery for images
   (ACTION_GET_CONTENT on image/*, several when multi()) through the fragment's startActivityForResult;
   getImages(Intent) turns the returned content into local files (copied into the cache dir) and returns
   them as Images with their paths. Camera, titles, theme, folder mode, logging and return mode have no
   counterpart in the system picker and are accepted as they are. */
package com.esafirm.imagepicker.features;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ClipData;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    private static final int DEFAULT_REQUEST_CODE = 553;
    private static Context appContext;

    private final Fragment fragment;
    private boolean multi = true;
    private int limit = Integer.MAX_VALUE;
    /* The limit of the last started pick; getImages keeps at most this many. */
    private static int startedLimit = Integer.MAX_VALUE;

    private ImagePicker(Fragment fragment) {
        this.fragment = fragment;
    }

    public static ImagePicker create(Fragment fragment) {
        if (fragment.getContext() != null) appContext = fragment.getContext().getApplicationContext();
        return new ImagePicker(fragment);
    }

    public ImagePicker single() {
        multi = false;
        return this;
    }

    public ImagePicker multi() {
        multi = true;
        return this;
    }

    public ImagePicker limit(int limit) {
        this.limit = limit;
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker toolbarFolderTitle(String title) {
        return this;
    }

    public ImagePicker toolbarImageTitle(String title) {
        return this;
    }

    public ImagePicker theme(int theme) {
        return this;
    }

    public ImagePicker enableLog(boolean log) {
        return this;
    }

    public ImagePicker returnMode(ReturnMode returnMode) {
        return this;
    }

    public void start() {
        start(DEFAULT_REQUEST_CODE);
    }

    public void start(int requestCode) {
        startedLimit = multi ? limit : 1;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi && limit > 1);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        fragment.startActivityForResult(intent, requestCode);
    }

    /* The picked images, or null when the result carries none. */
    public static List<Image> getImages(Intent data) {
        if (data == null) return null;
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) return null;
        ArrayList<Image> images = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            String path = toLocalPath(uris.get(i), i);
            if (path != null && images.size() < startedLimit) images.add(new Image(path));
        }
        return images;
    }

    private static String toLocalPath(Uri uri, int index) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        if (appContext == null) return null;
        File dir = new File(appContext.getCacheDir(), "imagepicker");
        File file = new File(dir, "picked_" + System.currentTimeMillis() + "_" + index + ".jpg");
        dir.mkdirs();
        try (InputStream in = appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
