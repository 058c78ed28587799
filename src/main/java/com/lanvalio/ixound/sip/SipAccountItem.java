package com.lanvalio.ixound.sip;

/**
 * A SipAccountItem instance correspond to a cell item
 * It identifies the cell in its section and contains all information
 * to build it.
 */
public class SipAccountItem {
    public int section;
    public int row;
    public int key;
    public String header;

    /**
     * header stays null unless set later; the adapter then keeps the layout's header text.
     */
    public SipAccountItem(int s, int r, int k) {
        section = s;
        row = r;
        key = k;
    }
}
