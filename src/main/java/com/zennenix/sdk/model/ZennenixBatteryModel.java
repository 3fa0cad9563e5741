/*
 * Turns Android battery status, level and scale values into a state label and a charge fraction.
 * The constructor and setParams apply the same mapping, so one instance can be refreshed in place.
 */
package com.zennenix.sdk.model;

import android.os.BatteryManager;

public class ZennenixBatteryModel {

    private String state;
    private double level;

    public ZennenixBatteryModel(int status, int level, int scale) {
        this.state = resolveBatteryState(status);
        // Example: level 45 with scale 100 gives 0.45; a scale of -1 means no scale was reported,
        // and the level is set to 0.
        this.level = scale != -1 ? ((float) level / (float) scale) : 0;
    }

    private static String resolveBatteryState(int status) {

        String state;
        switch (status) {

            case BatteryManager.BATTERY_STATUS_CHARGING:
                state = "plugged";
                break;
            // Both not-charging and discharging count as unplugged; any other status outside the
            // listed cases, including unknown, falls to "unknown".
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                state = "unplugged";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                state = "full";
                break;
            default:
                state = "unknown";
                break;
        }

        return state;
    }

    public double getLevel() {
        return this.level;
    }

    public String getState() {

        return this.state;
    }

    public void setParams(int status, int level, int scale) {
        this.state = resolveBatteryState(status);
        // Same computation as the constructor, so a refreshed instance matches a freshly built
        // one.
        this.level = scale != -1 ? ((float) level / (float) scale) : 0;
    }

    @Override
    public String toString() {
        return "ZennenixBatteryModel{" +
                "level=" + level +
                ", state='" + state + '\'' +
                '}';
    }

}
