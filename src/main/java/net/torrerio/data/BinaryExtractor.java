package net.torrerio.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.torrerio.manager.TorrerioPreferences;

/**
 * The SDK's binary helpers: gzip for request and response bodies, request URLs and the address of
 * a location. They are plain Java here, so they are loaded as soon as this class is.
 */
public class BinaryExtractor {

    public static boolean isLoaded() {
        return true;
    }

    /**
     * Ready to talk to the server: a licence key and a web service endpoint have been stored.
     */
    public static boolean isReady(Context context) {
        return !TextUtils.isEmpty(TorrerioPreferences.getInstance().getLicenseKey(context))
                && !TextUtils.isEmpty(TorrerioPreferences.getInstance().getBaseUrl(context));
    }

    public static byte[] compress(String data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(data.getBytes("UTF-8"));
        gzip.close();
        return bytes.toByteArray();
    }

    public static String decompress(byte[] data) throws IOException {
        return decompress(new ByteArrayInputStream(data));
    }

    public static String decompress(InputStream in) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(in);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = gzip.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        gzip.close();
        return bytes.toString("UTF-8");
    }

    /**
     * URLs are used as given.
     */
    public static String prepareUrl(String url) {
        return url;
    }

    /**
     * State, city and postal code of the location, in that order (empty strings where unknown), or
     * null when the geocoder has no address for it.
     */
    public static List<String> getAddressParts(Context context, double lat, double lon) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.ENGLISH).getFromLocation(lat, lon, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            List<String> parts = new ArrayList<>();
            parts.add(address.getAdminArea() == null ? "" : address.getAdminArea());
            parts.add(address.getLocality() == null ? "" : address.getLocality());
            parts.add(address.getPostalCode() == null ? "" : address.getPostalCode());
            return parts;
        } catch (Exception e) {
            return null;
        }
    }
}
