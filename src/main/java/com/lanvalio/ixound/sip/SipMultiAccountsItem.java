/*
 * Row model for the multi-account list: account rows built from a template, plain rows with a name
 * and user name, and header rows. nameId stays -1 when name holds the text to show; otherwise it
 * holds a string resource id.
 */
package com.lanvalio.ixound.sip;

import android.text.TextUtils;

import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.NVXUtils;

public class SipMultiAccountsItem {
    public static final int HEADER_TYPE = 1;
    public static final int CHILDLIST_CELL_TYPE = 2;
    public static final int ACCOUNT_CELL_TYPE = 3;

    public String name;
    public int nameId;
    public String username;
    public String template;
    public int imageId;
    public int type;

    public SipMultiAccountsItem(
            String template, String username, int drawableId, int type)
    {
        this.template = template;
        nameId = -1;
        String nameString = accountName(template);
        // A template without a second part gives null, so the generic account title is used with
        // an empty name.
        if (nameString == null) {
            name = "";
            nameId = R.string.menu_sip_account;
        }
        else
            name = nameString;
        this.username = username;
        imageId = drawableId;
        this.type = type;
    }

    public SipMultiAccountsItem(String name, String username, int type) {
        this.template = "";
        this.name = name;
        nameId = -1;
        this.username = username;
        imageId = -1;
        this.type = type;
    }

    /**
     * This form leaves template and username null.
     */
    public SipMultiAccountsItem(String name, int type) {
        this.name = name;
        imageId = -1;
        nameId = -1;
        this.type = type;
    }

    private String accountName(String template) {
        TextUtils.SimpleStringSplitter splitter = NVXUtils.getEqualSplitter();
        String ret = null;
        splitter.setString(template);
        if (splitter.hasNext()) {
            String number = splitter.next();
            if (splitter.hasNext()) {
                String nameRemId = splitter.next();
                // Only the digits of the first part are kept, and num must be positive for either
                // special name below.
                String trimmed = number.replaceAll("[^0-9]", "");
                int num = NVXUtils.safeParseInt(trimmed);
                if (num > 0) {
                    // We may have to pimp the name
                    if (template.startsWith("avaya_")) {
                        // For example, second part "Desk" with digits "2" gives "Desk (2)".
                        return nameRemId + " (" + num + ")";
                    } else if (NVXUtils.safeEquals(template, String.format("account_%1$d=Sip Account",num))) {
                        // nameId is set here as a side effect; the returned text is not null, so
                        // the constructor keeps it and name holds only the number suffix.
                        nameId = R.string.menu_sip_account;
                        return " (" + num + ")";
                    }
                }
                ret = nameRemId;
            }
        }
        return ret;
    }
}
