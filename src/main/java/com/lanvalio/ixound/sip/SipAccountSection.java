package com.lanvalio.ixound.sip;

import com.lanvalio.ixound.lemon.NVXUtils;

import java.util.ArrayList;

/**
 * This class is a container of the specifiers of one section.
 */
public class SipAccountSection {

    /**
     * Holds fewer specifiers than mKeys while the section is collapsed by its hide control.
     */
    public ArrayList<SipAccountSpecifier> mContent;
    public ArrayList<Integer> mKeys;
    public String mHeader;
    public String mFooter;
    private SipAccountDataSource mDataSource;

    public SipAccountSection() {
        mContent = new ArrayList<SipAccountSpecifier>();
    }

    /**
     * This method is called whenever the section is initialized.
     * It takes a list of keys and fetches the data to fill the
     * specifiers.
     *
     * @param keys list of keys to be put in SipAccountSpecifiers
     */
    public void addSpecifierByKeys(ArrayList<Integer> keys) {
        mKeys = keys;
        fillSection();
    }

    /**
     * Appends to mContent, so a refill must clear it first, and the data source must be set
     * beforehand because autoFill reads it. When the first key is a hide control that is off, only
     * that control is added.
     */
    private void fillSection() {
        int maxElems = mKeys.size();
        for (int i = 0; i < maxElems; i++) {
            SipAccountSpecifier specifier = new SipAccountSpecifier();
            specifier.key = mKeys.get(i);
            specifier.setDataSource(mDataSource);
            specifier.autoFill();
            mContent.add(specifier);
            // We may need to stop as soon as possible
            if (i == 0 && SipAccountDataSource.hideSectionsKeys.contains(specifier.key))
                if (hide(specifier))
                    break;
        }
    }

    public void setDataSource(SipAccountDataSource dataSource) {
        mDataSource = dataSource;
    }

    /**
     * This is called to empty the container. It is called when
     * refresh() finds that the amount of cells needs to change.
     */
    public void clearContent() {
        mContent.clear();
    }

    /**
     * This is called when a change occurs so that the whole model
     * is refreshed from the data source.
     *
     * If the amount of cells has to change, the data in the container
     * is voided and refilled from scratch.
     */
    public void refresh() {
        // The simple case of refreshing each cell without altering the amount
        for (SipAccountSpecifier specifier : mContent)
            specifier.refresh();

        // Needs a non-empty key list. Rebuilds when the control says hide but every cell is
        // present, or says show but the section is collapsed.
        if (SipAccountDataSource.hideSectionsKeys.contains(mKeys.get(0))) {
            SipAccountSpecifier hideCtrlSpecifier = mContent.get(0);
            boolean hideCtrlIsOff = hide(hideCtrlSpecifier);
            int len = mContent.size();
            int keysLen = mKeys.size();
            if ((hideCtrlIsOff && (len == keysLen)) || (!hideCtrlIsOff && (len != keysLen))) {
                clearContent();
                fillSection();
            }
        }
    }

    /**
     * Hidden when the control's value is false, the other way round for inverted keys.
     */
    private boolean hide(SipAccountSpecifier hideCtrlSpecifier) {
        boolean hide = !NVXUtils.booleanValue(hideCtrlSpecifier.lemonValue);
        if (SipAccountDataSource.invertedLogicKeys.contains(hideCtrlSpecifier.key))
            hide = !hide;
        return hide;
    }
}
