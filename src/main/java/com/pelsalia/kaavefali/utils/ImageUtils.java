/*
 * Crops and scales in-memory bitmaps, downloads an image over HTTP, and decodes images from a
 * content URI, a private file, a resource or a byte array with subsampling to limit memory. The
 * readBitmap overloads share one two-pass pattern. First they decode only the bounds, then pick a
 * power-of-two inSampleSize through calculateInSampleSize, then decode for real in RGB_565. Decode
 * errors are logged, and the readers return whatever was decoded, or null if nothing was.
 * downloadBitmap instead throws on network errors and non-200 responses.
 */
package com.pelsalia.kaavefali.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.pelsalia.kaavefali.KaaveCrash;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageUtils {

    private final static String TAG = LogUtils.makeLogTag("ImageUtils");

    /**
     * Scales width and height independently to target pixels each, so aspect ratio is not kept. A
     * 400×200 source with target 100 uses factors 0.25 and 0.5 and returns 100×100.
     */
    public static Bitmap scaleBothDimensions(Bitmap source, int target){
        int width = source.getWidth();
        int height = source.getHeight();
        float ratio = (float)target;

        Matrix m = new Matrix();
        m.preScale(ratio / width, ratio / height);
        return Bitmap.createBitmap(source, 0, 0, width, height, m, true);
    }

    /**
     * Takes the centred square whose side is the shorter dimension, and shrinks it to target only
     * when it is larger, never enlarging. For 1200×800 with target 600: smallSide is 800, x offset
     * 200, y offset 0 and ratio 0.75, giving 600×600. With target 1000 the ratio stays 1 and the
     * result is 800×800.
     */
    public static Bitmap prepareSubmissionImage(Bitmap source, int target){
        int width = source.getWidth();
        int height = source.getHeight();

        int x, diff, smallSide;
        smallSide = (width > height) ? height : width;
        x = (width - smallSide) / 2;
        diff = (height - smallSide) / 2;


        float ratio = (smallSide > target) ? (float)target/smallSide : 1;
        Matrix m = new Matrix();
        m.preScale(ratio, ratio);
        return Bitmap.createBitmap(source, x, diff, smallSide, smallSide, m, true);
    }

    /**
     * Cuts the middle third of the height across the full width, then scales uniformly so that
     * strip is target pixels tall. For 600×900 with target 150, the strip is 300 tall starting at
     * y 300, and ratio 0.5 gives 300×150. Unlike prepareSubmissionImage, this can enlarge.
     */
    public static Bitmap prepareThumbImage(Bitmap source, int target){
        int width = source.getWidth();
        int height = source.getHeight();

        int heightSlice, y;
        float ratio;

        heightSlice = height / 3;
        y = (height - heightSlice) / 2;

        ratio = (float)target/(float)heightSlice;
        Matrix m = new Matrix();
        m.preScale(ratio, ratio);
        return Bitmap.createBitmap(source, 0, y, width, heightSlice, m, true);
    }

    /**
     * Blocks the calling thread for the whole request, so on Android it must run off the main
     * thread. A new client is built per call, and its connection manager is shut down in finally
     * on success and failure alike.
     */
    public static Bitmap downloadBitmap(String url) throws Exception {

        HttpGet httpRequest = null;

        httpRequest = new HttpGet(url.toString());

        HttpClient httpclient = new DefaultHttpClient();
        try {
        HttpResponse response = (HttpResponse) httpclient.execute(httpRequest);

        StatusLine sl = response.getStatusLine();
        int statusCode = sl.getStatusCode();
        if (statusCode == 200) {
            HttpEntity entity = response.getEntity();
            byte[] imageBytes = EntityUtils.toByteArray(entity);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither=false;
            options.inTempStorage=new byte[32 * 1024];
            // The sample size grows with the encoded size in whole mebibytes, rounded up.
            // 2,500,000 bytes gives 2.38, so 3; anything up to 1,048,576 bytes gives 1.
            options.inSampleSize = (int) Math.ceil((double)imageBytes.length*1.0 / (1024*1024));
            Bitmap image = BitmapFactory.decodeByteArray(imageBytes,0, imageBytes.length,options);

            return image;
        } else {
            // Any non-200 status becomes an IOException carrying the URL, status code and reason
            // phrase.
            throw new IOException("Download failed (" + url + "). HTTP response code "
                    + statusCode + " - " + sl.getReasonPhrase());
        }
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Get bitmap from a content URI and optimize it for reqWidth.
     */
    public static Bitmap readBitmap(Uri dataURI, Context context, int reqWidth) {

        AssetFileDescriptor assetFileDescriptor = null;
        try {
            assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(dataURI,"r");
        } catch (FileNotFoundException e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }
        // A URI that cannot be opened was logged above and yields null here.
        if (assetFileDescriptor == null) {
            return null;
        }

        Bitmap result = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, the decoder fills only outWidth and outHeight and
            // allocates no pixels, so the descriptor can be decoded again below.
            BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, halving the memory of
            // the decoded bitmap.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            result = BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, options);
            // close runs after the decode, so an IOException from close is logged but the decoded
            // bitmap is still returned.
            assetFileDescriptor.close();
        } catch (IOException e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }
        return result;
    }

    /**
     * Get bitmap from a File in private storage and optimize it for reqWidth.
     */
    public static Bitmap readBitmap(File privStorgeFileName, Context context, int reqWidth) {

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = context.openFileInput(privStorgeFileName.getPath());
        } catch (FileNotFoundException e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }
        // The name is resolved in the app's private files area; if it cannot be opened, the error
        // is logged and null is returned.
        if (fileInputStream == null) {
            return null;
        }

        Bitmap result = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fileInputStream, null, options);
            // The bounds pass consumes the stream, so it is closed here and reopened before the
            // real decode.
            fileInputStream.close();

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;

            fileInputStream  = context.openFileInput(privStorgeFileName.getPath());
            result = BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();

        } catch (IOException e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }
        return result;
    }



    /**
     * Get bitmap from bundled resources and optimize it for reqWidth.
     */
    public static Bitmap readBitmap(Resources res, int id, int reqWidth) {


            Bitmap result = null;
            // Any exception, not only IOException, is logged, and null is returned if decoding had
            // not finished.
            try {
                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(res, id, options);

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, reqWidth);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                result = BitmapFactory.decodeResource(res, id, options);
            } catch (Exception e) {
                e.getMessage();
                KaaveCrash.getInstance().log(e);
            }
            return result;
        }


    /**
     * Get bitmap from byte array and optimize it for reqWidth.
     */
    public static Bitmap readBitmapInByteArray(byte[] array, int reqWidth) {


        BitmapFactory.Options options;
        double sampleSize;
        Bitmap result = null;
        try {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(array, 0, array.length,options);

            // Each side is compared with reqWidth, and the smaller ratio decides. Once the image
            // is large enough, this keeps the shorter side at least reqWidth after subsampling.
            double newXRatio = (double) options.outWidth /reqWidth;
            double newYRatio = (double) options.outHeight /reqWidth;
            sampleSize = Math.max(1, (double) Math.min(newXRatio,newYRatio));
            // Rounds the ratio down to a power of two. For 4000×3000 with reqWidth 1000, the
            // ratios are 4 and 3, so min 3; log2 is about 1.58, truncated to 1, giving sample size
            // 2 and output 2000×1500. Ratios below 1 are clamped to 1, giving sample size 1.
            int changeSampleSizeBy = (int) (Math.log((int) sampleSize)/Math.log(2d));
            sampleSize = Math.pow(2, Math.floor(changeSampleSizeBy));
            options.inSampleSize = (int) sampleSize;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            options.inPurgeable = true;
            result = BitmapFactory.decodeByteArray(array, 0, array.length,options);
        } catch (Exception e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }

        return result;
    }


    /**
     * Calculates the power-of-two inSampleSize for BitmapFactory.Options so that the
     * larger side of the bitmap gets close to reqWidth.
     * @param reqWidth, required width and height of the decoded bitmap
     * @return the inSampleSize to use in BitmapFactory options.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        double newXRatio;
        double newYRatio;
        // Images that fit within reqWidth on both sides keep sample size 1.
        if (height > reqWidth || width > reqWidth) {
            newXRatio = (double) reqWidth / (double) Math.max(height,width);
            newYRatio = (double) reqWidth / (double) Math.max(height,width);
            // Both ratios are reqWidth over the longer side. Log base 0.5 of that ratio equals
            // log2 of longer side over reqWidth, and it is rounded to the nearest integer, not
            // down. For 3000×2000 with reqWidth 1000, log2(3) ≈ 1.58 rounds to 2, giving sample
            // size 4 and a 750 px longer side. For a 1400 px side, log2(1.4) ≈ 0.49 rounds to 0,
            // giving sample size 1. So the result can fall below reqWidth, unlike
            // readBitmapInByteArray.
            inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(Math.min(newXRatio,newYRatio)) / Math.log(0.5))) ;
        }
        return inSampleSize;
    }
}
