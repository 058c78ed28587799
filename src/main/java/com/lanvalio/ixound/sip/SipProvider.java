package com.lanvalio.ixound.sip;

/**
 * Plain holder of SIP account settings, all kept as strings.
 */
public class SipProvider {

    public String displayname;
    public String auth_username;
    public String password;
    public String domain;
    public String registrar;
    public String proxy;
    public String proxy2;
    public String mwi_enabled;
    public String voicemail;
    public String prefix;
    public String dialplan;
    public String auto_update_nat;
    public String tcp_enabled;
    public String username;

    /**
     * Maps a parameter index to its field, so matchKey(5) returns domain. It returns null for
     * indices not listed (such as 8) and for fields that were never set.
     */
    public String matchKey(int index) {
        String ret = null;
        switch (index) {
            case 4:
                ret = auth_username;
                break;
            case 5:
                ret = domain;
                break;
            case 6:
                ret = registrar;
                break;
            case 7:
                ret = proxy;
                break;
            case 9:
                ret = voicemail;
                break;
            case 10:
                ret = prefix;
                break;
            case 11:
                ret = dialplan;
                break;
            case 12:
                ret = auto_update_nat;
                break;
        }

        return ret;
    }

}
