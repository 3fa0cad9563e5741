/*
 * Binds one tellerConfig element of the tellers XML: the username attribute keys the teller in
 * AppTeller, nameId names its R.string entry, and modeList holds its per-mode settings.
 * TellerState lists the states that key mode images and animations.
 */
package com.pelsalia.kaavefali.tellers;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "tellerConfig")
public class AppTellerLocalConfig {

    public enum TellerState {
        WAITING,
        READING,
        TELLING,
        FAILED,
        QUESTION;
    }


    @Attribute
    private String username;
    @ElementList
    private List<AppTellerLocalConfigMode> modeList;
    @Attribute
    private Boolean guest;
    @Element
    private String nameId;

    public String getUsername() {
        return username;
    }

    public String getNameId() {
        return nameId;
    }

    public List<AppTellerLocalConfigMode> getModeList() {
        return modeList;
    }
}
