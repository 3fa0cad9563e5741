package com.pelsalia.kaavefali.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes nullable values to a Parcel and reads them back in the same order. Each value is
 * preceded by a presence flag, so a null written comes back as null.
 */
public class ParcelableUtils {

    private static boolean writeFlag(Parcel dest, Object value) {
        dest.writeByte((byte) (value == null ? 0 : 1));
        return value != null;
    }

    private static boolean readFlag(Parcel in) {
        return in.readByte() != 0;
    }

    public static void write(Parcel dest, String value) {
        if (writeFlag(dest, value)) dest.writeString(value);
    }

    public static void write(Parcel dest, Long value) {
        if (writeFlag(dest, value)) dest.writeLong(value);
    }

    public static void write(Parcel dest, Integer value) {
        if (writeFlag(dest, value)) dest.writeInt(value);
    }

    public static void write(Parcel dest, Boolean value) {
        if (writeFlag(dest, value)) dest.writeByte((byte) (value ? 1 : 0));
    }

    public static void write(Parcel dest, Enum<?> value) {
        if (writeFlag(dest, value)) dest.writeString(value.name());
    }

    public static void write(Parcel dest, Parcelable value, int flags) {
        if (writeFlag(dest, value)) dest.writeParcelable(value, flags);
    }

    public static void write(Parcel dest, List<? extends Parcelable> values, int flags) {
        if (writeFlag(dest, values)) {
            dest.writeInt(values.size());
            for (Parcelable value : values) {
                write(dest, value, flags);
            }
        }
    }

    public static void writeStringList(Parcel dest, List<String> values) {
        if (writeFlag(dest, values)) dest.writeStringList(values);
    }

    public static void writeStringMap(Parcel dest, Map<String, String> values) {
        if (writeFlag(dest, values)) {
            dest.writeInt(values.size());
            for (Map.Entry<String, String> entry : values.entrySet()) {
                write(dest, entry.getKey());
                write(dest, entry.getValue());
            }
        }
    }

    public static String readString(Parcel in) {
        return readFlag(in) ? in.readString() : null;
    }

    public static Long readLong(Parcel in) {
        return readFlag(in) ? in.readLong() : null;
    }

    public static Integer readInteger(Parcel in) {
        return readFlag(in) ? in.readInt() : null;
    }

    public static Boolean readBoolean(Parcel in) {
        return readFlag(in) ? in.readByte() != 0 : null;
    }

    public static <E extends Enum<E>> E readEnum(Parcel in, Class<E> type) {
        return readFlag(in) ? Enum.valueOf(type, in.readString()) : null;
    }

    public static <T extends Parcelable> T readParcelable(Parcel in, Class<T> type) {
        return readFlag(in) ? type.cast(in.readParcelable(type.getClassLoader())) : null;
    }

    public static <T extends Parcelable> ArrayList<T> readParcelableList(Parcel in, Class<T> type) {
        if (!readFlag(in)) return null;
        int size = in.readInt();
        ArrayList<T> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(readParcelable(in, type));
        }
        return values;
    }

    public static List<String> readStringList(Parcel in) {
        if (!readFlag(in)) return null;
        List<String> values = new ArrayList<>();
        in.readStringList(values);
        return values;
    }

    public static Map<String, String> readStringMap(Parcel in) {
        if (!readFlag(in)) return null;
        int size = in.readInt();
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < size; i++) {
            values.put(readString(in), readString(in));
        }
        return values;
    }
}
