/*
 * Holds one cell's key, type, label, storage key, value and placeholder, taken from static lookups
 * on SipAccountDataSource. setDataSource must come before autoFill, which reads the placeholder
 * and the shared mSipDict. autoFill takes the value from mSipDict, or else from the app
 * preferences, and writes it back so refresh can later read only the dictionary. childListValue
 * turns that value into an index in the key's value array.
 */
package com.lanvalio.ixound.sip;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.lemon.NVXUtils;

import java.util.Arrays;
import java.util.List;

/**
 * A SipAccountSpecifier is the actual data holder.
 * It holds all relevant information to build a cell's content.
 */
public class SipAccountSpecifier {
    private SipAccountDataSource mDataSource;
    public int key;
    public int type;

    public String label;
    public String lemonKey;
    public String lemonValue;
    public String placeholder;

    public SipAccountSpecifier() {

    }

    public void setDataSource(SipAccountDataSource dataSource) {
        mDataSource = dataSource;
    }

    public void autoFill() {
        type = SipAccountDataSource.cellTypeForKey(key);
        label = SipAccountDataSource.labelForKey(key);
        lemonKey = SipAccountDataSource.lemonKeyForKey(key);
        placeholder = mDataSource.placeholderForKey(key);

        // Keys with no storage key carry a null value.
        if (NVXUtils.stringEmpty(lemonKey)) {
            lemonValue = null;
        } else {
            // Take the value from the dictionary
            String value = mDataSource.mSipDict.get(lemonKey);

            if (value == null) {
                // Keys listed in doNotSaveToUserDefaultsKeys skip the preferences, so they start
                // as "".
                if (!SipAccountDataSource.doNotSaveToUserDefaultsKeys.contains(lemonKey))
                    value = IxoundApplication.getPrefs().getString(lemonKey, "");

                // A single space is treated as empty.
                if (value == null || value.equals(" "))
                    value = "";
                mDataSource.mSipDict.put(lemonKey, value);
            }

            lemonValue = value;
        }
    }

    public void refresh() {
        // Only the dictionary is read, so changes made there since autoFill are picked up.
        lemonValue = mDataSource.mSipDict.get(lemonKey);
    }

    public int childListValue() {

        int index = 0;
        // child list cell type
        if (type == SipAccountDataSource.CHILDLIST_CELL_TYPE) {
            String[] entries = IxoundApplication.getInstance().getResources().
                    getStringArray(SipAccountDataSource.mapKeyToChildValueList.get(key));
            List<String> valueList = Arrays.asList(entries);
            if (NVXUtils.stringEmpty(this.lemonValue) || !valueList.contains(this.lemonValue)) {
                // An empty or unknown value falls back to the placeholder's position, which
                // indexOf gives as -1 when the placeholder is not in the array.
                index = valueList.indexOf(mDataSource.placeholderForKey(key));
            } else {
                index = valueList.indexOf(this.lemonValue);
            }
        }
        return index;
    }
}
