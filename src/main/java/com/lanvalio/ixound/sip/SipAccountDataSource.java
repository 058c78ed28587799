/*
 * Builds the model behind a SIP account settings screen, where integer keys name each setting and
 * static tables map every key to a label resource, a placeholder resource, a cell type,
 * choice-list arrays and a preference path string. An instance keeps an ordered list of
 * SipAccountSection objects, which callers assemble with the addSection methods. The first section
 * added is treated as the global one that later extended sections must not repeat. buildItems then
 * flattens the sections into SipAccountItem rows, and the getters map each row back to its section
 * and specifier. Static helpers also store provisioned SIP values in shared preferences under a
 * per-provisioner path and read them back by key.
 */
package com.lanvalio.ixound.sip;

import android.content.SharedPreferences;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.lanvalio.ixound.Configurator;
import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sip Account data source.
 */
public class SipAccountDataSource {
    public static final String[] COUNTRIES = { "AR", "AT", "AU", "BE", "BR", "CA", "CH", "CN", "DE", "DK", "ES", "FI", "FR", "GL", "GR", "HK", "ID", "IE", "IL", "IN", "IS", "IT", "JP", "KR", "LU", "MX", "NL", "NO", "NZ", "PL", "PT", "RU", "SE", "SG", "SV", "TR", "TW", "GB", "US", "ZA" };

    /**
     * Cell type codes returned by cellTypeForKey. HEADER_TYPE is never returned there; buildItems
     * passes it as the key of header rows, and getCellType hands it back for any row below zero.
     */
    public static final int TOGGLE_CELL_TYPE = 0;
    public static final int CHILDLIST_CELL_TYPE = 1;
    public static final int TEXTFIELD_CELL_TYPE = 2;
    public static final int NUMBERFIELD_CELL_TYPE = 3;
    public static final int PHONEFIELD_CELL_TYPE = 4;
    public static final int CERTIFICATE_CELL_TYPE = 5;
    public static final int HEADER_TYPE = 6;
    public static final int SWITCH_CELL_TYPE = 7;

    /**
     * Header key for untitled sections. No label is mapped for it, so labelForKey resolves it to
     * the R.string.nil resource. getCellType also starts from this value.
     */
    public static final int NIL_KEY = -1;
    /**
     * Setting identifiers, not in numeric order. Each value must stay distinct, because they index
     * SparseArray tables and matchProvisioning's switch would not compile with duplicate case
     * labels.
     */
    public static final int DISPLAYNAME_KEY = 1;
    public static final int USERNAME_KEY = 2;
    public static final int PASSWORD_KEY = 3;
    public static final int DOMAIN_KEY = 5;
    public static final int PROXY_KEY = 7;
    public static final int REGISTRAR_KEY = 6;
    public static final int AUTH_USERNAME_KEY = 4;
    public static final int PREFIX_KEY = 10;
    public static final int VOICEMAIL_KEY = 9;
    public static final int AUTO_UPDATE_NAT_KEY = 12;
    public static final int AUTO_UNREGISTRATION_TIMER_KEY = 45;
    public static final int MWI_ENABLED_KEY = 14;
    public static final int DIALPLAN_KEY = 11;
    public static final int E164_SUPPORT_KEY = 47;
    public static final int SIP_REGISTRATION_TIMEOUT_KEY = 17;
    public static final int SIP_SESSION_TIMER_KEY = 16;
    public static final int SIP_SESSION_EXPIRATION_KEY = 18;
    public static final int ADVANCED_KEY = 15;
    public static final int STUN_KEY = 19;
    public static final int STUN_SERVER_KEY = 20;
    public static final int DNS_SRV_KEY = 21;
    public static final int REGISTRATION_KEY = 22;
    public static final int SRTP_SETTINGS_KEY = 23;
    public static final int SRTP_KEY = 46;
    public static final int ENCRYPT_AUDIO_KEY = 24;
    public static final int REQUIRE_SECURE_KEY = 25;
    public static final int RTP_PORT_KEY = 26;
    public static final int SIGNALING_KEY = 27;
    public static final int TRANSPORT_KEY = 28;
    public static final int UDP_PORT_KEY = 29;
    public static final int TCP_PORT_KEY = 30;
    public static final int TLS_PORT_KEY = 31;
    public static final int TLS_SETTINGS_KEY = 32;
    public static final int CA_CERTIFICATE_KEY = 33;
    public static final int CERTIFICATE_KEY = 34;
    public static final int PRIVATE_KEY = 35;
    public static final int VERIFY_CLIENT_KEY = 36;
    public static final int VERIFY_SERVER_KEY = 37;
    public static final int UNENCTRYPTED_SRTCP_KEY = 38;
    public static final int DSCP_AUD_KEY = 40;
    public static final int DSCP_SIG_KEY = 39;
    public static final int QOS_KEY = 41;

    /**
     * Codec keys appear only in matchProvisioning. They have no label, lemon key or cell type
     * entry, so labelForKey yields the R.string.nil resource and cellTypeForKey yields
     * TEXTFIELD_CELL_TYPE.
     */
    public static final int G722_KEY = 42;
    public static final int PCMA_KEY = 43;
    public static final int PCMU_KEY = 44;

    /**
     * Key to string resource id. Keys without an entry fall back to R.string.nil in labelForKey.
     */
    private static final SparseIntArray mapKeyToLabel;
    /**
     * Key to placeholder string resource id, used by placeholderForKey when the "aa" flavor check
     * is false. A mapped entry overrides the mandatory or optional default.
     */
    private static final SparseIntArray mapKeyToPlaceHolder;
    /**
     * Alternative placeholder table, chosen when Configurator.productFlavor("aa") is true. Its
     * only difference from mapKeyToPlaceHolder is TRANSPORT_KEY, which maps to placeholder_1
     * instead of placeholder_0.
     */
    private static final SparseIntArray mapKeyToPlaceHolderTcp;

    /**
     * Key to cell type. Unmapped keys become TEXTFIELD_CELL_TYPE in cellTypeForKey, after the
     * hideSectionsKeys check.
     */
    private static final SparseIntArray mapKeyToCellType;
    /**
     * Key to the array resource holding the choices shown for a child-list cell.
     * mapKeyToChildValueList below holds the matching stored values under the same keys.
     */
    public static final SparseIntArray mapKeyToChildList;
    public static final SparseIntArray mapKeyToChildValueList;

    /**
     * Key to the preference path string a setting is stored under. The section-like keys map to
     * the private section names declared below, not to ":system:" paths.
     */
    public static final SparseArray<String> mapKeyToLemonKey;
    /**
     * Lemon path to a format template whose %1$s slot takes one argument. Because it is keyed by
     * path rather than by int key, callers go through lemonKeyForKey first. The reg_timeout,
     * sess_expires and min_se paths have no entry, so get returns null for them.
     */
    public static final HashMap<String, String> cacheTemplateSipParams;
    /**
     * Lemon path to a single fixed cache path that has no format slot. It covers the same paths as
     * cacheTemplateSipParams except automatic_unregistration_timer.
     */
    public static final HashMap<String, String> cacheSipParams;
    /**
     * Certificate keys to paths without the "_file" suffix. These sit alongside the "_file" paths
     * that mapKeyToLemonKey gives the same three keys.
     */
    public static final SparseArray<String> mapKeyToCert;
    /**
     * The six private section names that mapKeyToLemonKey uses in place of ":system:" paths, so
     * callers can tell section entries from real settings.
     */
    public static final ArrayList<String> localKeys;
    /**
     * Subset of localKeys, holding only ADVANCED and TLS_SETTINGS.
     */
    public static final ArrayList<String> doNotSaveToUserDefaultsKeys;
    /**
     * Toggle keys whose stored value is the opposite of the switch state shown. For example,
     * MWI_ENABLED_KEY is stored under mwi_disabled and DNS_SRV_KEY under dns_srv_disabled.
     */
    public static final ArrayList<Integer> invertedLogicKeys;

    /**
     * Keys that cellTypeForKey always reports as SWITCH_CELL_TYPE, checked before mapKeyToCellType
     * is consulted.
     */
    public static final ArrayList<Integer> hideSectionsKeys;
    public static final int[] casualKeys;
    /**
     * Keys that isMandatory reports as optional even when they are present in mMandatories.
     */
    public static final ArrayList<Integer> frontButNotMandatoryKeys;
    /**
     * Sections in display order. The position of a section in this list is the section index
     * stored in each SipAccountItem.
     */
    public ArrayList<SipAccountSection> mSections;
    /**
     * Null until buildItems runs. It must be rebuilt after any change to mSections, because items
     * refer to sections and rows by index.
     */
    public ArrayList<SipAccountItem> mItems;
    public HashMap<String, String> mSipDict;

    /**
     * Private section names that mapKeyToLemonKey, localKeys and doNotSaveToUserDefaultsKeys use
     * as markers instead of preference paths.
     */
    private static final String SIGNALING = "SASignalingKey";
    private static final String TLS_SETTINGS = "SATLSSettings";
    private static final String ADVANCED = "SAAdvancedKey";
    private static final String SRTP_SETTINGS = "SASRTPSettingsKey";
    private static final String REGISTRATION = "SARegistrationKey";
    private static final String QOS = "SAQOSConfiguration";

    /**
     * Per-instance list of mandatory keys, seeded by the constructor. It can be changed
     * afterwards, and both isMandatory and the addSectionByMandatories methods read it.
     */
    public ArrayList<Integer> mMandatories = new ArrayList<Integer>();
    
    /**
     * Initialize data source and add the mandatory keys.
     */
    public SipAccountDataSource() {
        // The order of these adds fixes the row order of the section that addSectionByMandatories
        // builds: username, then password, then domain.
        mMandatories.add(USERNAME_KEY);
        mMandatories.add(PASSWORD_KEY);
        mMandatories.add(DOMAIN_KEY);
        mSections = new ArrayList<SipAccountSection>();
        mSipDict = new HashMap<String, String>();
    }

    /**
     * find label from ressource.
     * 
     * @param key
     *            key for key/value of cell
     * @return the label
     */
    public static String labelForKey(int key) {
        // Any key without a mapped label, including NIL_KEY and the codec keys, resolves to the
        // R.string.nil resource. The lookup reads resources through the application singleton, so
        // that instance must already exist.
        int resId = mapKeyToLabel.get(key,R.string.nil);
        return IxoundApplication.getInstance().getResources().getString(resId);
    }

    /**
     * find placeholder from ressource.
     * 
     * @param key
     *            key for key/value of cell
     * @return the placeholder
     */
    public String placeholderForKey(int key) {

        // The default depends on whether the key is mandatory, and a table entry then overrides
        // it. For example, DOMAIN_KEY has no entry and gets sip_account_mandatory. UDP_PORT_KEY
        // always gets pref_automatic, and TRANSPORT_KEY gets placeholder_0, or placeholder_1 under
        // the "aa" flavor.
        int resId = R.string.sip_account_optional;
        if (isMandatory(key)) {
            resId = R.string.sip_account_mandatory;
        }
        if (Configurator.productFlavor("aa")) {
            resId = mapKeyToPlaceHolderTcp.get(key,resId);
        } else
        resId = mapKeyToPlaceHolder.get(key,resId);
        return IxoundApplication.getInstance().getResources().getString(resId);

    }



    /**
     * find Lemon key from key.
     * 
     * @param key
     *            key for key/value of cell
     * @return a string containing the lemon key
     */
    public static String lemonKeyForKey(int key) {
        // Keys with no entry, such as the codec keys, return an empty string rather than null.
        return mapKeyToLemonKey.get(key,"");
    }

    /**
     * find cell type from key.
     * 
     * @param key
     *            key for key/value of cell
     * @return the cell type
     */
    public static int cellTypeForKey(int key) {
        // The hideSectionsKeys check runs first. STUN_KEY, for instance, becomes SWITCH_CELL_TYPE
        // even though mapKeyToCellType has no entry for it.
        if (hideSectionsKeys.contains(key)) {
            return SWITCH_CELL_TYPE;
        }
        // Unmapped keys such as USERNAME_KEY and DOMAIN_KEY default to a text field.
        return mapKeyToCellType.get(key,TEXTFIELD_CELL_TYPE);
    }

    /**
     * Builds the per-provisioner preference path for a key that onProvisioning writes, then reads
     * the stored string. For example, provisioner "p1" with DOMAIN_KEY reads
     * ":system:/ep/provisioning/p1/sip/domain". The result is "" when nothing is stored or when
     * the key is not one of the provisioned settings.
     */
    public static String matchProvisioning(String provisioner, int key) {
        String ret = "";
        switch (key) {
        case SipAccountDataSource.DOMAIN_KEY:
            ret = String.format(":system:/ep/provisioning/%1$s/sip/domain",
                    provisioner);
            break;
        case SipAccountDataSource.PROXY_KEY:
            ret = String
                    .format(":system:/ep/provisioning/%1$s/sip/proxy", provisioner);
            break;
        case SipAccountDataSource.ENCRYPT_AUDIO_KEY:
            ret = String
                    .format(":system:/ep/provisioning/%1$s/sip/use_srtp", provisioner);
            break;
        case SipAccountDataSource.TRANSPORT_KEY:
            ret = String.format(":system:/ep/provisioning/%1$s/sip/sip_transport",
                    provisioner);
            break;
        case SipAccountDataSource.UDP_PORT_KEY:
            ret = String.format(":system:/ep/provisioning/%1$s/sip/udp_port",
                    provisioner);
            break;
        case SipAccountDataSource.TCP_PORT_KEY:
            ret = String.format(":system:/ep/provisioning/%1$s/sip/tcp_port",
                    provisioner);
            break;
        case SipAccountDataSource.TLS_PORT_KEY:
            ret = String.format(":system:/ep/provisioning/%1$s/sip/tls_port",
                    provisioner);
            break;
        case SipAccountDataSource.UNENCTRYPTED_SRTCP_KEY:
            ret = String.format(":system:/ep/provisioning/%1$s/sip/unencrypted_srtcp",
                    provisioner);
            break;
        // voicemail and tls_verify_server are stored under each other's keys by onProvisioning
        case SipAccountDataSource.VERIFY_SERVER_KEY:
            ret = String.format(":system:/ep/provisioning/%1$s/sip/voicemail",
                    provisioner);
            break;
        case SipAccountDataSource.VOICEMAIL_KEY:
            ret = String.format(":system:/ep/provisioning/%1$s/sip/tls_verify_server",
                    provisioner);
            break;
        case SipAccountDataSource.DNS_SRV_KEY:
            ret = String.format(
                    ":system:/ep/provisioning/%1$s/sip/dns_srv_disabled", provisioner);
            break;
        case SipAccountDataSource.DSCP_SIG_KEY:
            ret = String.format(":system:/ep/provisioning/%1$s/sip/dscp_sig",
                    provisioner);
            break;
        case SipAccountDataSource.DSCP_AUD_KEY:
            ret = String.format(":system:/ep/provisioning/%1$s/sip/dscp_aud",
                    provisioner);
            break;
        case SipAccountDataSource.G722_KEY:
            ret = String.format(":system:/ep/provisioning/%1$s/sip/g722", provisioner);
            break;
        case SipAccountDataSource.PCMA_KEY:
            ret = String.format(":system:/ep/provisioning/%1$s/sip/pcma", provisioner);
            break;
        case SipAccountDataSource.PCMU_KEY:
            ret = String.format(":system:/ep/provisioning/%1$s/sip/pcmu", provisioner);
            break;
        case SipAccountDataSource.AUTO_UNREGISTRATION_TIMER_KEY:
            ret = String.format(
                    ":system:/ep/provisioning/%1$s/sip/automatic_unregistration_timer",
                    provisioner);
            break;
        default:
            // Unrelated keys return here, so shared preferences are never read for them.
            return "";
        }
        // The "" default also covers values that onProvisioning cleared by writing null, since a
        // null put removes the preference.
        return IxoundApplication.getPrefs().getString(ret,"");
    }

    /**
     * Adds a section with no title. NIL_KEY has no label, so the header text comes from
     * R.string.nil.
     */
    public void addSectionBySpecifierKeys(ArrayList<Integer> keys) {
        addSectionBySpecifierKeys(NIL_KEY, keys);
    }

    /**
     * add section preferences.
     * @param key header keys of account parameter
     * @param keys keys of account parameters
     */
    public void addSectionBySpecifierKeys(int key, ArrayList<Integer> keys) {
        // The header text is resolved once, when the section is created. Later resource or locale
        // changes do not update it.
        SipAccountSection s = new SipAccountSection();
        s.mHeader = labelForKey(key);
        s.setDataSource(this);
        s.addSpecifierByKeys(keys);
        mSections.add(s);
    }

    /**
     * Builds a section from mMandatories in its current order. Calling it again adds another
     * section with the same keys.
     */
    public void addSectionByMandatories() {
        addSectionBySpecifierKeys(mMandatories);
    }

    public void addSectionByMandatoriesExcluding(int key) {
        // A negative key means nothing is excluded, so NIL_KEY can be passed to get all mandatory
        // keys.
        if (key < 0) {
            addSectionByMandatories();
        } else {
            // The copy leaves mMandatories untouched, so the excluded key still counts in
            // isMandatory.
            ArrayList<Integer> excMandatories =  new ArrayList<Integer>(mMandatories);
            // Integer.valueOf forces remove(Object), which removes by value. With the list [2, 3,
            // 5] and DOMAIN_KEY (5), remove(int) would look for index 5 and throw, while this call
            // leaves [2, 3].
            excMandatories.remove(Integer.valueOf(key));
            addSectionBySpecifierKeys(excMandatories);
        }
    }

    /**
     * Same as the two-argument form, with a section header taken from NIL_KEY.
     */
    public void addExtendedSectionBySpecifierKeys(ArrayList<Integer> keys) {
        addExtendedSectionBySpecifierKeys(NIL_KEY, keys);
    }

    /**
     * add extended section in preferences.
     * @param key header keys of account parameter
     * @param keys keys of account parameters
     */
    public void addExtendedSectionBySpecifierKeys(int key, ArrayList<Integer> keys) {
        // At least one section must exist already, because get(0) throws IndexOutOfBoundsException
        // on an empty list. The first section's keys are collected so they are not shown a second
        // time.
        SipAccountSection globalSection = mSections.get(0);
        ArrayList<Integer> mandatories = new ArrayList<Integer>();
        for (SipAccountSpecifier i:globalSection.mContent) {
            mandatories.add(i.key);
        }
        ArrayList<Integer> finalKeys = new ArrayList<Integer>(keys);
        // removeAll drops every copy of each first-section key. For example, a first section of
        // [2, 3, 5] and keys of [1, 2, 7] leave [1, 7]. The caller's list is not changed, because
        // finalKeys is a copy.
        finalKeys.removeAll(mandatories);
        addSectionBySpecifierKeys(key, finalKeys);
    }

    /**
     * Removes all sections specified from the data source after the numberSections section.
     * @param numberSections number of sections to keep
     */
    public void removeSectionsTo(int numberSections) {
        // Trims from the end, so the first numberSections sections stay in order. A count at or
        // above the size does nothing, and 0 clears the list. numberSections must not be negative:
        // once the list is empty, the loop would call remove(-1), which throws.
        while (mSections.size() > numberSections) {
            mSections.remove(mSections.size() - 1);
        }
    }

    /*
     * Replaces the extended setion containing the specifierKey with a new one having the same header
     * but with the specifiersKeys as keys
     */
    public void replaceExtendedSectionContaining(int specifierKey, ArrayList<Integer> specifiersKey) {
        // The section is matched through its mKeys list. Only the first section holding
        // specifierKey is replaced, at the same index and with the same header text. If no section
        // holds the key, nothing changes.
        int nbSection = 0;
        for (SipAccountSection section : mSections) {
            int id = section.mKeys.indexOf(specifierKey);
            if (id>=0) {
                SipAccountSection s = new SipAccountSection();
                s.mHeader = section.mHeader;
                s.setDataSource(this);
                s.addSpecifierByKeys(specifiersKey);
                // set replaces the element without changing the list size, and the break right
                // after it ends the for-each loop before it advances again.
                mSections.set(nbSection,s);
                break;
            }
            nbSection += 1;
        }
    }

    /**
     * Passes the refresh on to each section in display order. The sections are not rebuilt, so
     * mItems stays valid.
     */
    public void refresh() {
        for (SipAccountSection section : mSections) {
            section.refresh();
        }
    }
    public boolean isMandatory(int key) {
        // The exclusion check runs before the mMandatories lookup. VOICEMAIL_KEY is therefore
        // optional, and gets the optional placeholder, even if a caller adds it to mMandatories.
        if (frontButNotMandatoryKeys.contains(key)) return false;
        int id = mMandatories.indexOf(key);
        return id >= 0;
    }

    /**
     * Flattens the sections into one list. Each section gives a header item (row -1, key
     * HEADER_TYPE) followed by one item per specifier, carrying its row index and key. For two
     * sections with 3 and 2 specifiers this gives 7 items, and index 4 is the header of section 1.
     */
    public void buildItems() {
        mItems = new ArrayList<SipAccountItem>();
        int s_idx = 0;
        for (SipAccountSection s:mSections) {
            SipAccountItem item = new SipAccountItem(s_idx, -1, HEADER_TYPE);
            item.header = s.mHeader;
            mItems.add(item);
            int r_idx = 0;
            for (SipAccountSpecifier i:s.mContent) {
                item = new SipAccountItem(s_idx, r_idx, i.key);
                mItems.add(item);
                r_idx += 1;
            }
            s_idx += 1;
        }
    }

    /**
     * Header items return their stored key, which buildItems set to HEADER_TYPE. Other rows return
     * the type held by their specifier rather than calling cellTypeForKey again. mSections must
     * not have changed since buildItems, or the indexes may point at the wrong specifier or throw.
     */
    public int getCellType(SipAccountItem item) {
        int type = NIL_KEY;
        if (item.row < 0) {
            type = item.key;
        } else {
            SipAccountSection s = mSections.get(item.section);
            SipAccountSpecifier i = s.mContent.get(item.row);
            type = i.type;
        }
        return type;
    }

    /**
     * Header rows get an empty label; their text is in item.header. Other rows read the label held
     * by their specifier.
     */
    public String getLabel(SipAccountItem item) {
        String label = "";
        if (item.row >= 0) {
            SipAccountSection s = mSections.get(item.section);
            SipAccountSpecifier i = s.mContent.get(item.row);
            label = i.label;
        }
        return label;
    }

    /**
     * Returns the specifier's lemonValue. Header rows return an empty string.
     */
    public String getValue(SipAccountItem item) {
        String value = "";
        if (item.row >= 0) {
            SipAccountSection s = mSections.get(item.section);
            SipAccountSpecifier i = s.mContent.get(item.row);
            value = i.lemonValue;
        }
        return value;
    }

    /**
     * The placeholder is worked out again on each call from the specifier's key, so it reflects
     * the current mMandatories and product flavor.
     */
    public String getPlaceHolder(SipAccountItem item) {
        String placeHolder = "";
        if (item.row >= 0) {
            SipAccountSection s = mSections.get(item.section);
            SipAccountSpecifier i = s.mContent.get(item.row);
            placeHolder = placeholderForKey(i.key);
        }
        return placeHolder;
    }

    /**
     * Returns null for header rows, so callers must check the row or the result before using it.
     */
    public SipAccountSpecifier getSpecifier(SipAccountItem item) {
        SipAccountSpecifier specifier = null;
        if (item.row >= 0) {
            SipAccountSection s = mSections.get(item.section);
            specifier = s.mContent.get(item.row);
        }
        return specifier;
    }

    static {
        // Java runs these static blocks in textual order while the class initializes. The methods
        // read the tables only when called, so the order between blocks does not matter.
        mapKeyToLemonKey = new SparseArray<String>();
        mapKeyToLemonKey.put(SipAccountDataSource.USERNAME_KEY,":system:/ep/sip/username");
        mapKeyToLemonKey.put(SipAccountDataSource.PASSWORD_KEY,":system:/ep/sip/password");
        mapKeyToLemonKey.put(SipAccountDataSource.DOMAIN_KEY,":system:/ep/sip/domain");
        mapKeyToLemonKey.put(SipAccountDataSource.PROXY_KEY,":system:/ep/sip/proxy");
        mapKeyToLemonKey.put(SipAccountDataSource.DISPLAYNAME_KEY,":system:/ep/sip/displayname");
        mapKeyToLemonKey.put(SipAccountDataSource.AUTH_USERNAME_KEY,":system:/ep/sip/auth_username");
        mapKeyToLemonKey.put(SipAccountDataSource.VOICEMAIL_KEY,":system:/ep/sip/voicemail");
        mapKeyToLemonKey.put(SipAccountDataSource.REGISTRAR_KEY,":system:/ep/sip/registrar");
        mapKeyToLemonKey.put(SipAccountDataSource.PREFIX_KEY,":system:/ep/sip/prefix");
        mapKeyToLemonKey.put(SipAccountDataSource.AUTO_UPDATE_NAT_KEY,":system:/ep/sip/auto_update_nat");
        mapKeyToLemonKey.put(SipAccountDataSource.MWI_ENABLED_KEY,":system:/ep/sip/mwi_disabled"); // Inverted logic
        mapKeyToLemonKey.put(SipAccountDataSource.DIALPLAN_KEY,":system:/ep/sip/dialplan");
        mapKeyToLemonKey.put(SipAccountDataSource.E164_SUPPORT_KEY,":system:/ep/sip/e164_support");
        // Section-like keys map to the private section names, which appear in localKeys, and not
        // to ":system:" paths.
        mapKeyToLemonKey.put(SipAccountDataSource.ADVANCED_KEY,ADVANCED);
        mapKeyToLemonKey.put(SipAccountDataSource.SIP_REGISTRATION_TIMEOUT_KEY,":system:/ep/sip/reg_timeout");
        mapKeyToLemonKey.put(SipAccountDataSource.SIP_SESSION_TIMER_KEY,":system:/ep/sip/sess_expires");
        mapKeyToLemonKey.put(SipAccountDataSource.SIP_SESSION_EXPIRATION_KEY,":system:/ep/sip/min_se");
        mapKeyToLemonKey.put(SipAccountDataSource.STUN_KEY,":system:/ep/sip/stun_enabled");
        mapKeyToLemonKey.put(SipAccountDataSource.STUN_SERVER_KEY,":system:/ep/sip/stun_server");
        mapKeyToLemonKey.put(SipAccountDataSource.DNS_SRV_KEY,":system:/ep/sip/dns_srv_disabled");
        mapKeyToLemonKey.put(SipAccountDataSource.REGISTRATION_KEY, REGISTRATION);
        mapKeyToLemonKey.put(SipAccountDataSource.SRTP_SETTINGS_KEY,"");
        // SRTP_KEY, not SRTP_SETTINGS_KEY, carries the SRTP_SETTINGS section name.
        mapKeyToLemonKey.put(SipAccountDataSource.SRTP_KEY,SRTP_SETTINGS);
        mapKeyToLemonKey.put(SipAccountDataSource.ENCRYPT_AUDIO_KEY,":system:/ep/sip/use_srtp");
        mapKeyToLemonKey.put(SipAccountDataSource.REQUIRE_SECURE_KEY,":system:/ep/sip/srtp_secure_signaling");
        mapKeyToLemonKey.put(SipAccountDataSource.RTP_PORT_KEY,":system:/ep/sip/rtp_start_port");
        mapKeyToLemonKey.put(SipAccountDataSource.SIGNALING_KEY,SIGNALING);
        mapKeyToLemonKey.put(SipAccountDataSource.TRANSPORT_KEY,":system:/ep/sip/sip_transport");
        mapKeyToLemonKey.put(SipAccountDataSource.UDP_PORT_KEY,":system:/ep/sip/udp_port");
        mapKeyToLemonKey.put(SipAccountDataSource.TCP_PORT_KEY,":system:/ep/sip/tcp_port");
        mapKeyToLemonKey.put(SipAccountDataSource.TLS_PORT_KEY,":system:/ep/sip/tls_port");
        mapKeyToLemonKey.put(SipAccountDataSource.TLS_SETTINGS_KEY, TLS_SETTINGS);
        mapKeyToLemonKey.put(SipAccountDataSource.CA_CERTIFICATE_KEY,":system:/ep/sip/tls_ca_list_file");
        mapKeyToLemonKey.put(SipAccountDataSource.CERTIFICATE_KEY,":system:/ep/sip/tls_cert_file");
        mapKeyToLemonKey.put(SipAccountDataSource.PRIVATE_KEY,":system:/ep/sip/tls_privkey_file");
        mapKeyToLemonKey.put(SipAccountDataSource.VERIFY_CLIENT_KEY,":system:/ep/sip/tls_verify_client");
        mapKeyToLemonKey.put(SipAccountDataSource.VERIFY_SERVER_KEY,":system:/ep/sip/tls_verify_server");
        mapKeyToLemonKey.put(SipAccountDataSource.UNENCTRYPTED_SRTCP_KEY,":system:/ep/sip/unencrypted_srtcp");
        mapKeyToLemonKey.put(SipAccountDataSource.DSCP_AUD_KEY, ":system:/ep/sip/dscp_aud");
        mapKeyToLemonKey.put(SipAccountDataSource.DSCP_SIG_KEY, ":system:/ep/sip/dscp_sig");
        mapKeyToLemonKey.put(SipAccountDataSource.QOS_KEY, QOS);
        mapKeyToLemonKey.put(SipAccountDataSource.AUTO_UNREGISTRATION_TIMER_KEY,":system:/ep/sip/automatic_unregistration_timer");
    }
    static {
        // Templates are filled with String.format and a single argument. For example, the username
        // entry formatted with "x" gives ":system:/ep/ixound/cache/x/sip/username".
        cacheTemplateSipParams = new HashMap<String, String>();
        cacheTemplateSipParams.put(":system:/ep/sip/username",":system:/ep/ixound/cache/%1$s/sip/username");
        cacheTemplateSipParams.put(":system:/ep/sip/password",":system:/ep/ixound/cache/%1$s/sip/password");
        cacheTemplateSipParams.put(":system:/ep/sip/domain",":system:/ep/ixound/cache/%1$s/sip/domain");
        cacheTemplateSipParams.put(":system:/ep/sip/proxy",":system:/ep/ixound/cache/%1$s/sip/proxy");
        cacheTemplateSipParams.put(":system:/ep/sip/displayname",":system:/ep/ixound/cache/%1$s/sip/displayname");
        cacheTemplateSipParams.put(":system:/ep/sip/auth_username",":system:/ep/ixound/cache/%1$s/sip/auth_username");
        cacheTemplateSipParams.put(":system:/ep/sip/voicemail",":system:/ep/ixound/cache/%1$s/sip/voicemail");
        cacheTemplateSipParams.put(":system:/ep/sip/registrar",":system:/ep/ixound/cache/%1$s/sip/registrar");
        cacheTemplateSipParams.put(":system:/ep/sip/prefix",":system:/ep/ixound/cache/%1$s/sip/prefix");
        cacheTemplateSipParams.put(":system:/ep/sip/auto_update_nat",":system:/ep/ixound/cache/%1$s/sip/auto_update_nat");
        cacheTemplateSipParams.put(":system:/ep/sip/dialplan",":system:/ep/ixound/cache/%1$s/sip/dialplan");
        cacheTemplateSipParams.put(":system:/ep/sip/e164_support",":system:/ep/ixound/cache/%1$s/sip/e164_support");
        cacheTemplateSipParams.put(":system:/ep/sip/mwi_disabled",":system:/ep/ixound/cache/%1$s/sip/mwi_disabled");
        cacheTemplateSipParams.put(":system:/ep/sip/stun_enabled",":system:/ep/ixound/cache/%1$s/sip/stun_enabled");
        cacheTemplateSipParams.put(":system:/ep/sip/stun_server",":system:/ep/ixound/cache/%1$s/sip/stun_server");
        cacheTemplateSipParams.put(":system:/ep/sip/dns_srv_disabled",":system:/ep/ixound/cache/%1$s/sip/dns_srv_disabled");
        cacheTemplateSipParams.put(":system:/ep/sip/use_srtp",":system:/ep/ixound/cache/%1$s/sip/use_srtp");
        cacheTemplateSipParams.put(":system:/ep/sip/srtp_secure_signaling",":system:/ep/ixound/cache/%1$s/sip/srtp_secure_signaling");
        cacheTemplateSipParams.put(":system:/ep/sip/rtp_start_port",":system:/ep/ixound/cache/%1$s/sip/rtp_start_port");
        cacheTemplateSipParams.put(":system:/ep/sip/sip_transport",":system:/ep/ixound/cache/%1$s/sip/sip_transport");
        cacheTemplateSipParams.put(":system:/ep/sip/udp_port",":system:/ep/ixound/cache/%1$s/sip/udp_port");
        cacheTemplateSipParams.put(":system:/ep/sip/tcp_port",":system:/ep/ixound/cache/%1$s/sip/tcp_port");
        cacheTemplateSipParams.put(":system:/ep/sip/tls_port",":system:/ep/ixound/cache/%1$s/sip/tls_port");
        cacheTemplateSipParams.put(":system:/ep/sip/tls_ca_list_file",":system:/ep/ixound/cache/%1$s/sip/tls_ca_list_file");
        cacheTemplateSipParams.put(":system:/ep/sip/tls_cert_file",":system:/ep/ixound/cache/%1$s/sip/tls_cert_file");
        cacheTemplateSipParams.put(":system:/ep/sip/tls_privkey_file",":system:/ep/ixound/cache/%1$s/sip/tls_privkey_file");
        cacheTemplateSipParams.put(":system:/ep/sip/tls_verify_client",":system:/ep/ixound/cache/%1$s/sip/tls_verify_client");
        cacheTemplateSipParams.put(":system:/ep/sip/tls_verify_server",":system:/ep/ixound/cache/%1$s/sip/tls_verify_server");
        cacheTemplateSipParams.put(":system:/ep/sip/unencrypted_srtcp",":system:/ep/ixound/cache/%1$s/sip/unencrypted_srtcp");
        cacheTemplateSipParams.put(":system:/ep/sip/dscp_aud",":system:/ep/ixound/cache/%1$s/sip/dscp_aud");
        cacheTemplateSipParams.put(":system:/ep/sip/dscp_sig",":system:/ep/ixound/cache/%1$s/sip/dscp_sig");
        cacheTemplateSipParams.put(":system:/ep/sip/automatic_unregistration_timer",":system:/ep/ixound/cache/%1$s/sip/automatic_unregistration_timer");
    }

    static {
        // Flat cache paths with nothing to substitute.
        cacheSipParams = new HashMap<String, String>();
        cacheSipParams.put(":system:/ep/sip/username",":ixound:/cache/sip/username");
        cacheSipParams.put(":system:/ep/sip/password",":ixound:/cache/sip/password");
        cacheSipParams.put(":system:/ep/sip/domain",":ixound:/cache/sip/domain");
        cacheSipParams.put(":system:/ep/sip/proxy",":ixound:/cache/sip/proxy");
        cacheSipParams.put(":system:/ep/sip/displayname",":ixound:/cache/sip/displayname");
        cacheSipParams.put(":system:/ep/sip/auth_username",":ixound:/cache/sip/auth_username");
        cacheSipParams.put(":system:/ep/sip/voicemail",":ixound:/cache/sip/voicemail");
        cacheSipParams.put(":system:/ep/sip/registrar",":ixound:/cache/sip/registrar");
        cacheSipParams.put(":system:/ep/sip/prefix",":ixound:/cache/sip/prefix");
        cacheSipParams.put(":system:/ep/sip/auto_update_nat",":ixound:/cache/sip/auto_update_nat");
        cacheSipParams.put(":system:/ep/sip/dialplan",":ixound:/cache/sip/dialplan");
        cacheSipParams.put(":system:/ep/sip/e164_support",":ixound:/cache/sip/e164_support");
        cacheSipParams.put(":system:/ep/sip/mwi_disabled",":ixound:/cache/sip/mwi_disabled");
        cacheSipParams.put(":system:/ep/sip/stun_enabled",":ixound:/cache/sip/stun_enabled");
        cacheSipParams.put(":system:/ep/sip/stun_server",":ixound:/cache/sip/stun_server");
        cacheSipParams.put(":system:/ep/sip/dns_srv_disabled",":ixound:/cache/sip/dns_srv_disabled");
        cacheSipParams.put(":system:/ep/sip/use_srtp",":ixound:/cache/sip/use_srtp");
        cacheSipParams.put(":system:/ep/sip/srtp_secure_signaling",":ixound:/cache/sip/srtp_secure_signaling");
        cacheSipParams.put(":system:/ep/sip/rtp_start_port",":ixound:/cache/sip/rtp_start_port");
        cacheSipParams.put(":system:/ep/sip/sip_transport",":ixound:/cache/sip/sip_transport");
        cacheSipParams.put(":system:/ep/sip/udp_port",":ixound:/cache/sip/udp_port");
        cacheSipParams.put(":system:/ep/sip/tcp_port",":ixound:/cache/sip/tcp_port");
        cacheSipParams.put(":system:/ep/sip/tls_port",":ixound:/cache/sip/tls_port");
        cacheSipParams.put(":system:/ep/sip/tls_ca_list_file",":ixound:/cache/sip/tls_ca_list_file");
        cacheSipParams.put(":system:/ep/sip/tls_cert_file",":ixound:/cache/sip/tls_cert_file");
        cacheSipParams.put(":system:/ep/sip/tls_privkey_file",":ixound:/cache/sip/tls_privkey_file");
        cacheSipParams.put(":system:/ep/sip/tls_verify_client",":ixound:/cache/sip/tls_verify_client");
        cacheSipParams.put(":system:/ep/sip/tls_verify_server",":ixound:/cache/sip/tls_verify_server");
        cacheSipParams.put(":system:/ep/sip/unencrypted_srtcp",":ixound:/cache/sip/unencrypted_srtcp");
        cacheSipParams.put(":system:/ep/sip/dscp_aud",":ixound:/cache/sip/dscp_aud");
        cacheSipParams.put(":system:/ep/sip/dscp_sig",":ixound:/cache/sip/dscp_sig");
    }

    static {
        // Only the three certificate-cell keys have entries here. Any other key gets null from
        // get.
        mapKeyToCert = new SparseArray<String>();
        mapKeyToCert.put(SipAccountDataSource.CA_CERTIFICATE_KEY,":system:/ep/sip/tls_ca_list");
        mapKeyToCert.put(SipAccountDataSource.CERTIFICATE_KEY,":system:/ep/sip/tls_cert");
        mapKeyToCert.put(SipAccountDataSource.PRIVATE_KEY,":system:/ep/sip/tls_privkey");
    }

    static {
        // Keys absent from this table, such as NIL_KEY and the codec keys, fall back to
        // R.string.nil in labelForKey.
        mapKeyToLabel = new SparseIntArray();
        mapKeyToLabel.put(SipAccountDataSource.USERNAME_KEY,R.string.settings_username);
        mapKeyToLabel.put(SipAccountDataSource.PASSWORD_KEY,R.string.settings_password);
        mapKeyToLabel.put(SipAccountDataSource.DOMAIN_KEY,R.string.sip_account_domain);
        mapKeyToLabel.put(SipAccountDataSource.PROXY_KEY,R.string.sip_account_proxy);
        mapKeyToLabel.put(SipAccountDataSource.DISPLAYNAME_KEY,R.string.sip_account_displayname);
        mapKeyToLabel.put(SipAccountDataSource.AUTH_USERNAME_KEY,R.string.sip_account_authname);
        mapKeyToLabel.put(SipAccountDataSource.VOICEMAIL_KEY,R.string.sip_account_voicemail);
        mapKeyToLabel.put(SipAccountDataSource.REGISTRAR_KEY,R.string.sip_account_registrar);
        mapKeyToLabel.put(SipAccountDataSource.PREFIX_KEY,R.string.sip_account_prefix);
        mapKeyToLabel.put(SipAccountDataSource.AUTO_UPDATE_NAT_KEY,R.string.sip_account_autoupdateNAT);
        mapKeyToLabel.put(SipAccountDataSource.MWI_ENABLED_KEY,R.string.sip_account_mwi_enabled);
        mapKeyToLabel.put(SipAccountDataSource.DIALPLAN_KEY,R.string.sip_account_dialplan);
        mapKeyToLabel.put(SipAccountDataSource.E164_SUPPORT_KEY,R.string.sip_account_convert_plus);
        mapKeyToLabel.put(SipAccountDataSource.ADVANCED_KEY,R.string.pref_voip_advanced_parameters);
        mapKeyToLabel.put(SipAccountDataSource.SIP_REGISTRATION_TIMEOUT_KEY,R.string.sip_reg_timeout);
        mapKeyToLabel.put(SipAccountDataSource.SIP_SESSION_TIMER_KEY,R.string.sip_sess_timer);
        mapKeyToLabel.put(SipAccountDataSource.SIP_SESSION_EXPIRATION_KEY,R.string.sip_sess_exp);
        mapKeyToLabel.put(SipAccountDataSource.STUN_KEY,R.string.sip_stun);
        mapKeyToLabel.put(SipAccountDataSource.STUN_SERVER_KEY,R.string.sip_stun_server);
        mapKeyToLabel.put(SipAccountDataSource.DNS_SRV_KEY,R.string.sip_dns_srv);
        mapKeyToLabel.put(SipAccountDataSource.REGISTRATION_KEY,R.string.sip_registrations);
        mapKeyToLabel.put(SipAccountDataSource.SRTP_SETTINGS_KEY,R.string.sip_srtp_settings);
        mapKeyToLabel.put(SipAccountDataSource.SRTP_KEY,R.string.srtp);
        mapKeyToLabel.put(SipAccountDataSource.ENCRYPT_AUDIO_KEY,R.string.sip_srtp_encrypt_audio);
        mapKeyToLabel.put(SipAccountDataSource.REQUIRE_SECURE_KEY,R.string.sip_srtp_secure);
        mapKeyToLabel.put(SipAccountDataSource.RTP_PORT_KEY,R.string.sip_rtp_port_start);
        mapKeyToLabel.put(SipAccountDataSource.SIGNALING_KEY,R.string.sip_signaling);
        mapKeyToLabel.put(SipAccountDataSource.TRANSPORT_KEY,R.string.sip_transport);
        mapKeyToLabel.put(SipAccountDataSource.UDP_PORT_KEY,R.string.udp_port);
        mapKeyToLabel.put(SipAccountDataSource.TCP_PORT_KEY,R.string.tcp_port);
        mapKeyToLabel.put(SipAccountDataSource.TLS_PORT_KEY,R.string.tls_port);
        mapKeyToLabel.put(SipAccountDataSource.TLS_SETTINGS_KEY,R.string.tls_settings);
        mapKeyToLabel.put(SipAccountDataSource.CA_CERTIFICATE_KEY,R.string.tls_ca_certificate);
        mapKeyToLabel.put(SipAccountDataSource.CERTIFICATE_KEY,R.string.client_certificate);
        mapKeyToLabel.put(SipAccountDataSource.PRIVATE_KEY,R.string.client_private_key);
        mapKeyToLabel.put(SipAccountDataSource.VERIFY_CLIENT_KEY,R.string.verify_tls_client_cert);
        mapKeyToLabel.put(SipAccountDataSource.VERIFY_SERVER_KEY,R.string.verify_tls_server_cert);
        mapKeyToLabel.put(SipAccountDataSource.UNENCTRYPTED_SRTCP_KEY,R.string.encrypt_rtcp);
        mapKeyToLabel.put(SipAccountDataSource.DSCP_AUD_KEY, R.string.qos_audio);
        mapKeyToLabel.put(SipAccountDataSource.DSCP_SIG_KEY, R.string.qos_signaling);
        mapKeyToLabel.put(SipAccountDataSource.QOS_KEY, R.string.qos_configuration);
        mapKeyToLabel.put(SipAccountDataSource.AUTO_UNREGISTRATION_TIMER_KEY,R.string.sip_automatic_unregistration_timer);

    }

    static {
        // Keys absent from this table fall back to the mandatory or optional resource chosen in
        // placeholderForKey.
        mapKeyToPlaceHolder = new SparseIntArray();
        mapKeyToPlaceHolder.put(SipAccountDataSource.SIP_REGISTRATION_TIMEOUT_KEY,R.string.placeholder_300);
        mapKeyToPlaceHolder.put(SipAccountDataSource.SIP_SESSION_TIMER_KEY,R.string.placeholder_1800);
        mapKeyToPlaceHolder.put(SipAccountDataSource.SIP_SESSION_EXPIRATION_KEY,R.string.placeholder_90);
        mapKeyToPlaceHolder.put(SipAccountDataSource.RTP_PORT_KEY,R.string.pref_automatic);
        mapKeyToPlaceHolder.put(SipAccountDataSource.UDP_PORT_KEY,R.string.pref_automatic);
        mapKeyToPlaceHolder.put(SipAccountDataSource.TLS_PORT_KEY,R.string.pref_automatic);
        mapKeyToPlaceHolder.put(SipAccountDataSource.TCP_PORT_KEY,R.string.pref_automatic);
        mapKeyToPlaceHolder.put(SipAccountDataSource.SRTP_KEY,R.string.placeholder_0);
        mapKeyToPlaceHolder.put(SipAccountDataSource.ENCRYPT_AUDIO_KEY,R.string.placeholder_2);
        mapKeyToPlaceHolder.put(SipAccountDataSource.TRANSPORT_KEY,R.string.placeholder_0);
        mapKeyToPlaceHolder.put(SipAccountDataSource.REQUIRE_SECURE_KEY,R.string.placeholder_1);
        mapKeyToPlaceHolder.put(SipAccountDataSource.CA_CERTIFICATE_KEY,R.string.placeholder_ca);
        mapKeyToPlaceHolder.put(SipAccountDataSource.CERTIFICATE_KEY,R.string.placeholder_certificate);
        mapKeyToPlaceHolder.put(SipAccountDataSource.PRIVATE_KEY,R.string.placeholder_private);
        mapKeyToPlaceHolder.put(SipAccountDataSource.DSCP_SIG_KEY, R.string.placeholder_34);
        mapKeyToPlaceHolder.put(SipAccountDataSource.DSCP_AUD_KEY, R.string.placeholder_46);
        mapKeyToPlaceHolder.put(SipAccountDataSource.AUTO_UNREGISTRATION_TIMER_KEY, R.string.placeholder_minus_1);
    }

    static {
        // Must list the same keys as mapKeyToPlaceHolder, apart from its own TRANSPORT_KEY value,
        // or the two flavors would show different defaults.
        mapKeyToPlaceHolderTcp = new SparseIntArray();
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.SIP_REGISTRATION_TIMEOUT_KEY,R.string.placeholder_300);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.SIP_SESSION_TIMER_KEY,R.string.placeholder_1800);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.SIP_SESSION_EXPIRATION_KEY,R.string.placeholder_90);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.RTP_PORT_KEY,R.string.pref_automatic);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.UDP_PORT_KEY,R.string.pref_automatic);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.TLS_PORT_KEY,R.string.pref_automatic);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.TCP_PORT_KEY,R.string.pref_automatic);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.SRTP_KEY,R.string.placeholder_0);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.ENCRYPT_AUDIO_KEY,R.string.placeholder_2);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.TRANSPORT_KEY,R.string.placeholder_1);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.REQUIRE_SECURE_KEY,R.string.placeholder_1);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.CA_CERTIFICATE_KEY,R.string.placeholder_ca);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.CERTIFICATE_KEY,R.string.placeholder_certificate);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.PRIVATE_KEY,R.string.placeholder_private);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.DSCP_SIG_KEY, R.string.placeholder_34);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.DSCP_AUD_KEY, R.string.placeholder_46);
        mapKeyToPlaceHolderTcp.put(SipAccountDataSource.AUTO_UNREGISTRATION_TIMER_KEY, R.string.placeholder_minus_1);
    }

    static {
        // Exactly the six private section names declared above. Each also appears as a value in
        // mapKeyToLemonKey.
        localKeys = new ArrayList<String>();
        localKeys.add(ADVANCED);
        localKeys.add(REGISTRATION);
        localKeys.add(SRTP_SETTINGS);
        localKeys.add(SIGNALING);
        localKeys.add(TLS_SETTINGS);
        localKeys.add(QOS);
    }
    
    static {
        // Only ADVANCED and TLS_SETTINGS are listed. The other section names stay outside this
        // list.
        doNotSaveToUserDefaultsKeys = new ArrayList<String>();
        doNotSaveToUserDefaultsKeys.add(ADVANCED);
        doNotSaveToUserDefaultsKeys.add(TLS_SETTINGS);
    }

    static {
        // Each listed key is a toggle cell whose stored value runs opposite to the switch shown.
        // MWI_ENABLED_KEY is also marked at its mapKeyToLemonKey entry.
        invertedLogicKeys = new ArrayList<Integer>();
        invertedLogicKeys.add(SipAccountDataSource.MWI_ENABLED_KEY);
        invertedLogicKeys.add(SipAccountDataSource.DNS_SRV_KEY);
        invertedLogicKeys.add(SipAccountDataSource.UNENCTRYPTED_SRTCP_KEY);
        invertedLogicKeys.add(SipAccountDataSource.E164_SUPPORT_KEY);
    }

    static {
        // These keys become SWITCH_CELL_TYPE in cellTypeForKey. ADVANCED_KEY reaches the same type
        // by a different route, through its mapKeyToCellType entry.
        hideSectionsKeys = new ArrayList<Integer>();
        hideSectionsKeys.add(SipAccountDataSource.STUN_KEY);
        hideSectionsKeys.add(SipAccountDataSource.REGISTRATION_KEY);
        hideSectionsKeys.add(SipAccountDataSource.SRTP_KEY);
        hideSectionsKeys.add(SipAccountDataSource.SIGNALING_KEY);
        hideSectionsKeys.add(SipAccountDataSource.TLS_SETTINGS_KEY);
        hideSectionsKeys.add(SipAccountDataSource.QOS_KEY);
    }

    static {
        // A fixed list of six setting keys: the three SIP timer keys, voicemail, dial plan and the
        // automatic unregistration timer.
        casualKeys = new int[] {SipAccountDataSource.SIP_REGISTRATION_TIMEOUT_KEY, SipAccountDataSource.SIP_SESSION_TIMER_KEY, SipAccountDataSource.SIP_SESSION_EXPIRATION_KEY, SipAccountDataSource.VOICEMAIL_KEY, SipAccountDataSource.DIALPLAN_KEY, SipAccountDataSource.AUTO_UNREGISTRATION_TIMER_KEY };
    }

    static {
        // Currently only VOICEMAIL_KEY is listed. isMandatory checks this list first.
        frontButNotMandatoryKeys = new ArrayList<Integer>();
        frontButNotMandatoryKeys.add(SipAccountDataSource.VOICEMAIL_KEY);
    }

    static {
        // Any key omitted here becomes a text field, unless hideSectionsKeys claims it first.
        mapKeyToCellType = new SparseIntArray();
        mapKeyToCellType.put(SipAccountDataSource.AUTO_UPDATE_NAT_KEY,SipAccountDataSource.TOGGLE_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.MWI_ENABLED_KEY,SipAccountDataSource.TOGGLE_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.DIALPLAN_KEY,SipAccountDataSource.CHILDLIST_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.E164_SUPPORT_KEY,SipAccountDataSource.TOGGLE_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.ADVANCED_KEY,SipAccountDataSource.SWITCH_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.SIP_REGISTRATION_TIMEOUT_KEY,SipAccountDataSource.NUMBERFIELD_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.SIP_SESSION_EXPIRATION_KEY,SipAccountDataSource.NUMBERFIELD_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.SIP_SESSION_TIMER_KEY,SipAccountDataSource.NUMBERFIELD_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.PREFIX_KEY,SipAccountDataSource.PHONEFIELD_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.VOICEMAIL_KEY,SipAccountDataSource.PHONEFIELD_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.DNS_SRV_KEY,SipAccountDataSource.TOGGLE_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.ENCRYPT_AUDIO_KEY,SipAccountDataSource.CHILDLIST_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.REQUIRE_SECURE_KEY,SipAccountDataSource.CHILDLIST_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.RTP_PORT_KEY,SipAccountDataSource.NUMBERFIELD_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.TRANSPORT_KEY,SipAccountDataSource.CHILDLIST_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.UDP_PORT_KEY,SipAccountDataSource.NUMBERFIELD_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.TCP_PORT_KEY,SipAccountDataSource.NUMBERFIELD_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.TLS_PORT_KEY,SipAccountDataSource.NUMBERFIELD_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.CA_CERTIFICATE_KEY,SipAccountDataSource.CERTIFICATE_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.CERTIFICATE_KEY,SipAccountDataSource.CERTIFICATE_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.PRIVATE_KEY,SipAccountDataSource.CERTIFICATE_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.VERIFY_CLIENT_KEY,SipAccountDataSource.TOGGLE_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.VERIFY_SERVER_KEY,SipAccountDataSource.TOGGLE_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.UNENCTRYPTED_SRTCP_KEY,SipAccountDataSource.TOGGLE_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.DSCP_AUD_KEY, SipAccountDataSource.NUMBERFIELD_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.DSCP_SIG_KEY, SipAccountDataSource.NUMBERFIELD_CELL_TYPE);
        mapKeyToCellType.put(SipAccountDataSource.AUTO_UNREGISTRATION_TIMER_KEY, SipAccountDataSource.NUMBERFIELD_CELL_TYPE);
    }

    static {
        // The display map and the value map are filled for the same three keys, so a choice array
        // always has a matching value array under the same key.
        mapKeyToChildList = new SparseIntArray();
        mapKeyToChildValueList = new SparseIntArray();
        mapKeyToChildList.put(SipAccountDataSource.ENCRYPT_AUDIO_KEY,R.array.sip_encrypt_audio);
        mapKeyToChildList.put(SipAccountDataSource.REQUIRE_SECURE_KEY,R.array.sip_require_secure);
        mapKeyToChildList.put(SipAccountDataSource.TRANSPORT_KEY,R.array.sip_transport);
        mapKeyToChildValueList.put(SipAccountDataSource.ENCRYPT_AUDIO_KEY,R.array.sip_encrypt_audio_value);
        mapKeyToChildValueList.put(SipAccountDataSource.REQUIRE_SECURE_KEY,R.array.sip_require_secure_value);
        mapKeyToChildValueList.put(SipAccountDataSource.TRANSPORT_KEY,R.array.sip_transport_value);
    }

    /**
     * Copies seventeen provisioned parameters into shared preferences under paths built from the
     * provisioner string, which matchProvisioning later reads back. A parameter missing from the
     * map gives null, and putString with null removes that preference. A new provisioning pass
     * therefore clears values it no longer supplies.
     */
    public static void onProvisioning(Map<String, String> parameters, String provisioner) {
        String sipDomain = parameters.get("sip_domain");
        String sipG722 = parameters.get("sip_g722");
        String sipPCMA = parameters.get("sip_pcma");
        String sipPCMU = parameters.get("sip_pcmu");
        String sipProxy = parameters.get("sip_proxy");
        String sipTcpPort = parameters.get("sip_tcp_port");
        String sipTlsPort = parameters.get("sip_tls_port");
        String sipUdpPort = parameters.get("sip_udp_port");
        String sipTransport = parameters.get("sip_transport");
        String sipUseSrtp = parameters.get("sip_use_srtp");
        String sipUnencryptedSrtcp = parameters.get("sip_unencrypted_srtcp");
        String sipDnsSrvDisabled = parameters.get("sip_dns_srv_disabled");
        String sipVoicemail = parameters.get("sip_voicemail");
        String sipTlsVerifyServer = parameters.get("sip_tls_verify_server");
        String sipDscpSig = parameters.get("sip_dscp_sig");
        String sipDscpAud = parameters.get("sip_dscp_aud");
        String sipAutomaticUnregistrationTimer = parameters.get("sip_automatic_unregistration_timer");

        // Uses the same preferences object that matchProvisioning reads, so values written here
        // are visible there after the commit.
        SharedPreferences.Editor e = IxoundApplication.getPrefs().edit();

            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/domain", provisioner), sipDomain);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/g722", provisioner), sipG722);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/pcma", provisioner), sipPCMA);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/pcmu", provisioner), sipPCMU);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/proxy", provisioner), sipProxy);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/tcp_port", provisioner), sipTcpPort);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/tls_port", provisioner), sipTlsPort);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/udp_port", provisioner), sipUdpPort);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/sip_transport", provisioner), sipTransport);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/use_srtp", provisioner), sipUseSrtp);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/unencrypted_srtcp", provisioner), sipUnencryptedSrtcp);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/dns_srv_disabled", provisioner), sipDnsSrvDisabled);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/tls_verify_server", provisioner), sipVoicemail);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/voicemail", provisioner), sipTlsVerifyServer);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/dscp_sig", provisioner), sipDscpSig);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/dscp_aud", provisioner), sipDscpAud);
            e.putString(String.format(":system:/ep/provisioning/%1$s/sip/automatic_unregistration_timer", provisioner), sipAutomaticUnregistrationTimer);
        // Applies all the puts in one synchronous write. Until this runs, matchProvisioning still
        // sees the earlier values.
        e.commit();
    }
}
