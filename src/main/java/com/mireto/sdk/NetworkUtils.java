/*
 * Reads the device's current connectivity state through Android system services and turns it into
 * values for reporting: a comma-joined DNS server list, connected or not, connection and cellular
 * type enums, and the carrier's country and network codes. Each query reads the active network
 * again on every call, so results reflect the moment of the call rather than any cached state. The
 * two nested enums map raw platform integer codes to named constants through lookup maps built
 * once when each class loads, and fall back to UNKNOWN for codes they don't list.
 */
package com.mireto.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkUtils {

  /**
   * Returns null below API 23 (M), when no ConnectivityManager is found, or when any step throws,
   * since every exception is caught, reported through reportError and turned into null.
   */
  public static String getDnsServers2(Context context) {
    try {
      // The early return keeps this method to the API level where getActiveNetwork is available.
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
        return null;
      }

      ConnectivityManager connectivityManager =
          context.getSystemService(ConnectivityManager.class);
      if (connectivityManager == null) {
        CFMobileSdk.getInstance()
            .reportEvent("Could not find class connectivity manager", InitMetricsStore.InitErrorType.SETUP_FAILURE);
        return null;
      }
      Network network = connectivityManager.getActiveNetwork();
      LinkProperties link = connectivityManager.getLinkProperties(network);
      List<InetAddress> dnsList = link.getDnsServers();
      StringBuilder commaSeparatedDnsServers = new StringBuilder();
      for (int i = 0; i < dnsList.size(); i++) {
        commaSeparatedDnsServers.append(dnsList.get(i).getHostAddress());
        if (i < dnsList.size() - 1) {
          commaSeparatedDnsServers.append(",");
        }
      }
      return commaSeparatedDnsServers.toString();
    } catch (Exception e) {
      CFMobileSdk.getInstance().reportError(NetworkUtils.class, e);
    }
    return null;
  }

  public static NetworkInfo getActiveNetworkInfo2(Context context) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Returns null when there is no active network, which every caller below checks before use.
    return cm.getActiveNetworkInfo();
  }

  public static boolean isConnected(Context context) {
    NetworkInfo info = NetworkUtils.getActiveNetworkInfo2(context);
    return (info != null && info.isConnected());
  }

  /**
   * Copies the stream one byte at a time until read returns -1, then decodes the collected bytes
   * with the platform default charset; the stream is left open for the caller to close.
   */
  public static String readStreamToString(InputStream in) {
    try {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      int i = in.read();
      while (i != -1) {
        bo.write(i);
        i = in.read();
      }
      return bo.toString();
    } catch (IOException e) {
      // A read failure discards any bytes already read and yields null instead of a partial
      // string.
      return null;
    }
  }

  public static NetworkType getNetworkType(Context context) {
    NetworkInfo info = NetworkUtils.getActiveNetworkInfo2(context);
    // NONE marks the no-active-network case, while UNKNOWN comes from fromCode for a type code not
    // in the enum.
    return info == null ? NetworkType.NONE : NetworkType.fromCode(info.getType());
  }

  public static CellularType getCellularType(Context context) {
    NetworkInfo info = NetworkUtils.getActiveNetworkInfo2(context);
    // A subtype with no matching constant maps to UNKNOWN, the same value used when there is no
    // active network.
    return info == null ? CellularType.UNKNOWN : CellularType.fromCode(info.getSubtype());
  }

  /**
   * getNetworkOperator gives MCC followed by MNC, so "310260" yields 310 here; an empty or null
   * operator yields 0.
   */
  public static int getMobileCountryCode(Context context) {
    TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String networkOperator = tel.getNetworkOperator();

    if (networkOperator != null && !networkOperator.isEmpty()) {
      return Integer.parseInt(networkOperator.substring(0, 3));
    }
    return 0;
  }

  public static int getMobileNetworkCode(Context context) {
    TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String networkOperator = tel.getNetworkOperator();

    if (networkOperator != null && !networkOperator.isEmpty()) {
      // Everything after the first three characters is the network code, so "310260" yields 260
      // and a three-digit code such as "405854" yields 854.
      return Integer.parseInt(networkOperator.substring(3));
    }
    return 0;
  }

  /**
   * The codes -2 and -1 are this enum's own markers for an unknown type and for no network.
   */
  public enum NetworkType {
    UNKNOWN(-2, "UNKNOWN"),
    NONE(-1, "NONE"),
    MOBILE(ConnectivityManager.TYPE_MOBILE, "MOBILE"),
    WIFI(ConnectivityManager.TYPE_WIFI, "WIFI"),
    MOBILE_MMS(ConnectivityManager.TYPE_MOBILE_MMS, "MOBILE_MMS"),
    MOBILE_SUPL(ConnectivityManager.TYPE_MOBILE_SUPL, "MOBILE_SUPL"),
    MOBILE_DUN(ConnectivityManager.TYPE_MOBILE_DUN, "MOBILE_DUN"),
    MOBILE_HIPRI(ConnectivityManager.TYPE_MOBILE_HIPRI, "MOBILE_HIPRI"),
    MOBILE_WIMAX(ConnectivityManager.TYPE_WIMAX, "WIMAX"),
    BLUETOOTH(ConnectivityManager.TYPE_BLUETOOTH, "BLUETOOTH"),
    DUMMY(ConnectivityManager.TYPE_DUMMY, "DUMMY"),
    ETHERNET(ConnectivityManager.TYPE_ETHERNET, "ETHERNET"),
    MOBILE_FOTA(10, "MOBILE_FOTA"),
    MOBILE_IMS(11, "MOBILE_IMS"),
    MOBILE_CBS(12, "MOBILE_CBS"),
    WIFI_P2P(13, "WIFI_P2P"),
    MOBILE_IA(14, "MOBILE_IA"),
    MOBILE_EMERGENCY(15, "MOBILE_EMERGENCY"),
    PROXY(16, "PROXY");

    public final int code;
    public final String label;
    public static final Map<Integer, NetworkType> byCode;

    static {
      byCode = new HashMap<Integer, NetworkType>();
      // EnumSet iterates in declaration order, so if two constants shared a code the later one
      // would win in the map.
      for (NetworkType i : EnumSet.allOf(NetworkType.class)) {
        byCode.put(i.code, i);
      }
    }

    private NetworkType(int code, String label) {
      this.code = code;
      this.label = label;
    }

    /**
     * Lookup costs one map read; a miss returns UNKNOWN, never null.
     */
    public static NetworkType fromCode(int code) {
      NetworkType i = byCode.get(code);
      return i == null ? UNKNOWN : i;
    }
  }

  public enum CellularType {
    UNKNOWN(TelephonyManager.NETWORK_TYPE_UNKNOWN, "UNKNOWN"),
    GPRS(TelephonyManager.NETWORK_TYPE_GPRS, "GPRS"),
    EDGE(TelephonyManager.NETWORK_TYPE_EDGE, "EDGE"),
    UMTS(TelephonyManager.NETWORK_TYPE_UMTS, "UMTS"),
    CDMA(TelephonyManager.NETWORK_TYPE_CDMA, "CDMA"),
    EVDO_0(TelephonyManager.NETWORK_TYPE_EVDO_0, "EVDO_0"),
    EVDO_A(TelephonyManager.NETWORK_TYPE_EVDO_A, "EVDO_A"),
    RTT(TelephonyManager.NETWORK_TYPE_1xRTT, "1xRTT"),
    HSDPA(TelephonyManager.NETWORK_TYPE_HSDPA, "HSDPA"),
    HSUPA(TelephonyManager.NETWORK_TYPE_HSUPA, "HSUPA"),
    HSPA(TelephonyManager.NETWORK_TYPE_HSPA, "HSPA"),
    IDEN(TelephonyManager.NETWORK_TYPE_IDEN, "IDEN"),
    EVDO_B(TelephonyManager.NETWORK_TYPE_EVDO_B, "EVDO_B"),
    LTE(TelephonyManager.NETWORK_TYPE_LTE, "LTE"),
    EHRPD(TelephonyManager.NETWORK_TYPE_EHRPD, "EHRPD"),
    HSPAP(TelephonyManager.NETWORK_TYPE_HSPAP, "HSPAP"),
    GSM(TelephonyManager.NETWORK_TYPE_GSM, "GSM");

    public final int code;
    public final String label;
    public static final Map<Integer, CellularType> byCode;

    static {
      byCode = new HashMap<Integer, CellularType>();
      for (CellularType i : EnumSet.allOf(CellularType.class)) {
        byCode.put(i.code, i);
      }
    }

    private CellularType(int code, String label) {
      this.code = code;
      this.label = label;
    }

    /**
     * Same lookup as NetworkType.fromCode: a missing code returns UNKNOWN, never null.
     */
    public static CellularType fromCode(int code) {
      CellularType i = byCode.get(code);
      return i == null ? UNKNOWN : i;
    }
  }
}
