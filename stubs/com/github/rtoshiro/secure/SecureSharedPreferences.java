/* Stand-in for SecureSharedPreferences (com.github.rtoshiro.secure, not served here): a SharedPreferences
   kept encrypted in a plain SharedPreferences file. An AES key is derived from the caller's password
   (PBKDF2, salted with the file name); each entry is stored under an HMAC of its key name, and its
   value (with the key name and type) as AES/CBC with a random IV, Base64 text; reads decrypt it. */
package com.github.rtoshiro.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureSharedPreferences implements SharedPreferences {

    private static final String DEFAULT_NAME = "secure_prefs";
    private static final int ITERATIONS = 1000;

    private final SharedPreferences backing;
    private final SecretKeySpec key;
    private final List<OnSharedPreferenceChangeListener> listeners = new ArrayList<>();

    /* Without a password the package name serves as one. */
    public SecureSharedPreferences(Context context) {
        this(context, context.getPackageName(), DEFAULT_NAME);
    }

    public SecureSharedPreferences(Context context, String password, String name) {
        this.backing = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), name.getBytes(StandardCharsets.UTF_8), ITERATIONS, 256);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            this.key = new SecretKeySpec(raw, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hashKey(String name) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(name.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /* Stored entry: JSON [name, type, value] encrypted. */
    private static String pack(String name, Object value) throws JSONException {
        JSONArray entry = new JSONArray();
        entry.put(name);
        if (value instanceof String) {
            entry.put("s").put(value);
        } else if (value instanceof Integer) {
            entry.put("i").put(value);
        } else if (value instanceof Long) {
            entry.put("l").put(String.valueOf(value));
        } else if (value instanceof Float) {
            entry.put("f").put(String.valueOf(value));
        } else if (value instanceof Boolean) {
            entry.put("b").put(value);
        } else {
            JSONArray set = new JSONArray();
            for (Object s : (Set<?>) value) set.put(s);
            entry.put("set").put(set);
        }
        return entry.toString();
    }

    private static Object unpackValue(JSONArray entry) throws JSONException {
        String type = entry.getString(1);
        switch (type) {
            case "s": return entry.getString(2);
            case "i": return entry.getInt(2);
            case "l": return Long.parseLong(entry.getString(2));
            case "f": return Float.parseFloat(entry.getString(2));
            case "b": return entry.getBoolean(2);
            default:
                JSONArray set = entry.getJSONArray(2);
                Set<String> values = new HashSet<>();
                for (int i = 0; i < set.length(); i++) values.add(set.getString(i));
                return values;
        }
    }

    private Object read(String name) {
        String stored = backing.getString(hashKey(name), null);
        if (stored == null) return null;
        String plain = decrypt(stored);
        if (plain == null) return null;
        try {
            return unpackValue(new JSONArray(plain));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>();
        for (Object stored : backing.getAll().values()) {
            String plain = stored instanceof String ? decrypt((String) stored) : null;
            if (plain == null) continue;
            try {
                JSONArray entry = new JSONArray(plain);
                all.put(entry.getString(0), unpackValue(entry));
            } catch (JSONException ignored) {
            }
        }
        return all;
    }

    @Override
    public String getString(String name, String defValue) {
        Object v = read(name);
        return v == null ? defValue : (String) v;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> getStringSet(String name, Set<String> defValues) {
        Object v = read(name);
        return v == null ? defValues : (Set<String>) v;
    }

    @Override
    public int getInt(String name, int defValue) {
        Object v = read(name);
        return v == null ? defValue : (Integer) v;
    }

    @Override
    public long getLong(String name, long defValue) {
        Object v = read(name);
        return v == null ? defValue : (Long) v;
    }

    @Override
    public float getFloat(String name, float defValue) {
        Object v = read(name);
        return v == null ? defValue : (Float) v;
    }

    @Override
    public boolean getBoolean(String name, boolean defValue) {
        Object v = read(name);
        return v == null ? defValue : (Boolean) v;
    }

    @Override
    public boolean contains(String name) {
        return backing.contains(hashKey(name));
    }

    @Override
    public Editor edit() {
        return new Editor();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /* Collects changes (null value = removal) and writes them encrypted on commit/apply. */
    public class Editor implements SharedPreferences.Editor {
        private final Map<String, Object> changes = new LinkedHashMap<>();
        private boolean clear;

        @Override
        public Editor putString(String name, String value) {
            changes.put(name, value);
            return this;
        }

        @Override
        public Editor putStringSet(String name, Set<String> values) {
            changes.put(name, values == null ? null : new HashSet<>(values));
            return this;
        }

        @Override
        public Editor putInt(String name, int value) {
            changes.put(name, value);
            return this;
        }

        @Override
        public Editor putLong(String name, long value) {
            changes.put(name, value);
            return this;
        }

        @Override
        public Editor putFloat(String name, float value) {
            changes.put(name, value);
            return this;
        }

        @Override
        public Editor putBoolean(String name, boolean value) {
            changes.put(name, value);
            return this;
        }

        @Override
        public Editor remove(String name) {
            changes.put(name, null);
            return this;
        }

        @Override
        public Editor clear() {
            clear = true;
            return this;
        }

        private SharedPreferences.Editor write() {
            SharedPreferences.Editor editor = backing.edit();
            if (clear) editor.clear();
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                String hashed = hashKey(change.getKey());
                if (change.getValue() == null) {
                    editor.remove(hashed);
                } else {
                    try {
                        editor.putString(hashed, encrypt(pack(change.getKey(), change.getValue())));
                    } catch (JSONException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
            return editor;
        }

        private void notifyListeners() {
            List<OnSharedPreferenceChangeListener> current;
            synchronized (listeners) {
                current = new ArrayList<>(listeners);
            }
            for (String name : changes.keySet()) {
                for (OnSharedPreferenceChangeListener listener : current) {
                    listener.onSharedPreferenceChanged(SecureSharedPreferences.this, name);
                }
            }
        }

        @Override
        public boolean commit() {
            boolean ok = write().commit();
            notifyListeners();
            return ok;
        }

        @Override
        public void apply() {
            write().apply();
            notifyListeners();
        }
    }
}
