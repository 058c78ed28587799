/*
 * Holds one SIP provider's settings as public strings and lets callers read some of them through
 * the SipAccountDataSource key constants.
 */
package com.lanvalio.ixound.sip;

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
     * Returns the field for the given key constant, or null for any other index. The display name,
     * password, second proxy, MWI, TCP and username fields have no case here, so matchKey never
     * returns them.
     */
    public String matchKey(int index) {
        String ret = null;
        switch (index) {
            case SipAccountDataSource.AUTH_USERNAME_KEY:
                ret = auth_username;
                break;
            case SipAccountDataSource.DOMAIN_KEY:
                ret = domain;
                break;
            case SipAccountDataSource.REGISTRAR_KEY:
                ret = registrar;
                break;
            case SipAccountDataSource.PROXY_KEY:
                ret = proxy;
                break;
            case SipAccountDataSource.VOICEMAIL_KEY:
                ret = voicemail;
                break;
            case SipAccountDataSource.PREFIX_KEY:
                ret = prefix;
                break;
            case SipAccountDataSource.DIALPLAN_KEY:
                ret = dialplan;
                break;
            case SipAccountDataSource.AUTO_UPDATE_NAT_KEY:
                ret = auto_update_nat;
                break;
        }

        return ret;
    }

}
