package net.torrerio.common;

/**
 * An app on the device (uid and package name), and the SDK's log tags.
 */
public class AppIdentity {
    private final int uid;
    private final String packageName;

    public AppIdentity(int uid, String packageName) {
        this.uid = uid;
        this.packageName = packageName;
    }

    public int getUid() {
        return uid;
    }

    public String getPackageName() {
        return packageName;
    }

    public static String buildTag(String name) {
        return "Torrerio-" + name;
    }
}
