/*
 * Shows the SIP accounts stored in the comma-separated "path=name" cache preference as a list with
 * an active section, an inactive section and an add-account row, and opens SipAccountActivity for
 * the chosen row. updateDataSource parses the preference into three lookup structures, buildItems
 * turns them into rows, and refreshList copies the new rows into the adapter. The lifecycle
 * callbacks reload data from preferences and register the fragment for cache parameter updates.
 * onParameter uses those updates to re-parse the list, request each account's cached settings and
 * patch usernames in place. Static helpers scan the same preference to pick the next free slot
 * number and to detect an Aura entry.
 */
package com.lanvalio.ixound.sip;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.SipAccountActivity;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SipMultiAccountsListFragment extends ListFragment implements LemonDataExchange.OnParameterListener {
    /**
     * Templates for a new "path=name" entry, where the slot number fills %1$d: slot 3 with name
     * "Office" gives "account_3=Office".
     */
    public final static String ACCOUNT_FORMAT = "account_%1$d=%2$s";
    public final static String ACCOUNT_ANONYMOUS_FORMAT = "account_%1$d=Sip Account";
    public final static String ACCOUNT_PREFIX = "account_";

    /**
     * This whole entry is the template when no Aura account exists yet, and hasProvisionedAccount
     * looks for entries starting with AURA_PREFIX.
     */
    public final static String AURA = "avaya_aura=Avaya";

    public final static String AVAYA_FORMAT = "avaya_%1$d=Avaya";
    public final static String AVAYA_PREFIX = "avaya_";
    /**
     * This also starts with AVAYA_PREFIX, so nextSlot("avaya_") sees an Aura entry too and passes
     * its suffix "aura" to safeParseInt.
     */
    public final static String AURA_PREFIX = "avaya_aura";

    /**
     * The keys this fragment listens for: the current account name and the account list.
     */
    private final static ArrayList<String> REQUEST_CACHE_PARAMETERS = new ArrayList<>();
    static {
        REQUEST_CACHE_PARAMETERS.add(":system:/ep/ixound/cache/sip_current_account");
        REQUEST_CACHE_PARAMETERS.add(":system:/ep/ixound/cache/sip_accounts");
    }

    public final static ArrayList<String> PATH_ACCOUNTS = new ArrayList<>();
    static {
        PATH_ACCOUNTS.add("avaya_aura");
        PATH_ACCOUNTS.add("avaya_ip_office");
        PATH_ACCOUNTS.add("avayalive");
        PATH_ACCOUNTS.add("avaya_remote_office");
    }


    /**
     * buildItems fills these rows into a new list each time, so the adapter keeps the list it was
     * first given (see refreshList).
     */
    private ArrayList<SipMultiAccountsItem> mItems;
    public ArrayAdapter<SipMultiAccountsItem> mAdapter;

    /**
     * List position of the active account row: 1 when SIP is available, else -1 so that no clicked
     * position matches it in onListItemClick.
     */
    private int mCurrentPosition;

    /**
     * Set once onActivityCreated has loaded the data, so the next onResume skips a second load.
     */
    private boolean mInit;

    private String mCurrentAccountName;
    private String mCurrentAccountUsername;

    /**
     * Per-account cache keys built from each entry's path, e.g.
     * ":system:/ep/ixound/cache/avaya_1/sip/username".
     */
    private ArrayList<String> mLemonKeys = new ArrayList<>();
    /**
     * Maps those keys back to the full "path=name" entry, so onParameter can tell which account a
     * username belongs to.
     */
    private Map<String, String> mLemonKeyToAccountName = new HashMap<>();
    /**
     * Maps each full "path=name" entry to its cached username. It is a HashMap, so the inactive
     * rows come out in no set order.
     */
    private Map<String, String> mMultiAccounts = new HashMap<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: the data source must be filled before buildItems, and the adapter must
        // exist before listener callbacks reach refreshList.
        mCurrentAccountUsername = IxoundApplication.getPrefs().getString(":system:/ep/sip/username", "");
        String sipAccounts = IxoundApplication.getPrefs().getString(":system:/ep/ixound/cache/sip_accounts", "");

        // Update the data source
        updateDataSource(sipAccounts);

        // Build the items
        buildItems();

        // Create the adapter used to fill the list
        mAdapter = new SipMultiAccounsAdapter(getActivity().getApplicationContext(), mItems);
        setListAdapter(mAdapter);

        // Register the parameter listener for the cache parameters
        LemonDataExchange.getDefault().registerParameterListener(this, REQUEST_CACHE_PARAMETERS);

        mInit = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume after creation finds fresh data and only clears the flag. Each later
        // resume reloads from preferences, rebuilds the rows and registers again.
        if (mInit) {
            mInit = false;
        } else {
            mCurrentAccountUsername = IxoundApplication.getPrefs().getString(":system:/ep/sip/username", "");
            String sipAccounts = IxoundApplication.getPrefs().getString(":system:/ep/ixound/cache/sip_accounts", "");

            // Update the data source
            updateDataSource(sipAccounts);

            buildItems();

            refreshList();

            LemonDataExchange.getDefault().registerParameterListener(this, REQUEST_CACHE_PARAMETERS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LemonDataExchange.getDefault().unregisterParameterListener();
    }

    /**
     * Rebuilds all three lookup structures from scratch by splitting each comma entry at '=' and
     * skipping entries that lack either a path or a name. For "avaya_1=Avaya" the path is
     * "avaya_1". The account key is the whole entry "avaya_1=Avaya", mapped to the username cached
     * under that path, or "" if there is none.
     */
    private void updateDataSource(final String sipAccounts) {
        mLemonKeys.clear();
        mLemonKeyToAccountName.clear();
        mMultiAccounts.clear();

        TextUtils.SimpleStringSplitter splitter = NVXUtils.getCommaSplitter();
        TextUtils.SimpleStringSplitter accountSplitter = NVXUtils.getEqualSplitter();
        splitter.setString(sipAccounts);

        for (final String account : splitter) {
            accountSplitter.setString(account);

            if (accountSplitter.hasNext()) {
                final String path = accountSplitter.next();

                if (accountSplitter.hasNext()) {
                    String lemonKey = String.format(":system:/ep/ixound/cache/%1$s/sip/username", path);

                    mLemonKeys.add(lemonKey);
                    mLemonKeyToAccountName.put(lemonKey, account);

                    String currentAccountUsername = IxoundApplication.getPrefs().getString(lemonKey, "");
                    mMultiAccounts.put(account, currentAccountUsername);
                }
            }
        }

        mCurrentAccountName = IxoundApplication.getPrefs().getString(":system:/ep/ixound/cache/sip_current_account", "");
    }

    /**
     * Row layout: with SIP available, an "active" header at 0 and the current account at 1. Then,
     * if any accounts are cached, an "inactive" header and every other account. Last come an
     * unnamed header and the add-account row.
     */
    private void buildItems() {
        mCurrentPosition = -1;

        mItems = new ArrayList<>();
        if (LemonDataExchange.getDefault().hasSip()) {
            mItems.add(new SipMultiAccountsItem(IxoundApplication.getInstance().getString(R.string.menu_active), SipMultiAccountsItem.HEADER_TYPE));
            mItems.add(new SipMultiAccountsItem(mCurrentAccountName, mCurrentAccountUsername, LemonDataExchange.isSipLoggedIn() ? R.drawable.ic_sip_presence_online : R.drawable.ic_sip_presence_offline, SipMultiAccountsItem.ACCOUNT_CELL_TYPE));
            mCurrentPosition = 1;
        }

        if(mMultiAccounts.size() > 0) {
            mItems.add(new SipMultiAccountsItem(IxoundApplication.getInstance().getString(R.string.menu_inactive), SipMultiAccountsItem.HEADER_TYPE));
            for (String key : mMultiAccounts.keySet()) {
                // Without SIP the comparison is against "", so every cached account lands in the
                // inactive section.
                if (!key.equals(LemonDataExchange.getDefault().hasSip() ? mCurrentAccountName : "")) {
                    mItems.add(new SipMultiAccountsItem(key, mMultiAccounts.get(key), R.drawable.ic_sip_presence_offline, SipMultiAccountsItem.ACCOUNT_CELL_TYPE));
                }
            }
        }

        mItems.add(new SipMultiAccountsItem("", SipMultiAccountsItem.HEADER_TYPE));

        mItems.add(new SipMultiAccountsItem(getResources().getString(R.string.pref_add_sip_account), SipMultiAccountsItem.CHILDLIST_CELL_TYPE));
    }

    @Override
    public void onListItemClick (final ListView l, final View v, final int position, final long id) {
        // Header rows match neither branch below, so clicking them does nothing.
        final SipMultiAccountsItem item = (SipMultiAccountsItem)getListView().getItemAtPosition(position);
        if (item.type == SipMultiAccountsItem.CHILDLIST_CELL_TYPE) {

            // Once an Aura entry exists, a new account gets the next avaya_N slot: with avaya_1
            // and avaya_3 cached the template is "avaya_4=Avaya". Otherwise the Aura account is
            // provisioned first.
            if (hasProvisionedAccount()) {
                Intent newAccountIntent = new Intent(getActivity(), SipAccountActivity.class);
                newAccountIntent.putExtra("com.lanvalio.ixound.sipaccount.TITLE", getResources().getString(R.string.menu_sip_account));
                newAccountIntent.putExtra("com.lanvalio.ixound.sipaccount.NEW", "true");
                newAccountIntent.putExtra("com.lanvalio.ixound.sipaccount.TEMPLATE", String.format(AVAYA_FORMAT, SipMultiAccountsListFragment.nextAvayaSlot()));
                startActivity(newAccountIntent);
            } else {
                Intent newAccountIntent = new Intent(getActivity(), SipAccountActivity.class);
                newAccountIntent.putExtra("com.lanvalio.ixound.sipaccount.PROVISIONING", "true");
                newAccountIntent.putExtra("com.lanvalio.ixound.sipaccount.TEMPLATE", AURA);
                startActivity(newAccountIntent);
            }

        } else if (item.type == SipMultiAccountsItem.ACCOUNT_CELL_TYPE) {

            String title;
            // Same label rule as the adapter: a positive nameId puts that string resource before
            // the name.
            if (item.nameId > 0) {
                title = IxoundApplication.getInstance().getResources().getString(item.nameId) + item.name;
            } else {
                title = item.name;
            }

            final Intent sipAccountIntent = new Intent(getActivity(), SipAccountActivity.class);
            sipAccountIntent.putExtra("com.lanvalio.ixound.sipaccount.TITLE", title);
            // Only rows other than the active one pass their template and set CACHE_TEMPLATE; the
            // active row opens with the title alone.
            if (position != mCurrentPosition) {
                sipAccountIntent.putExtra("com.lanvalio.ixound.sipaccount.TEMPLATE", item.template);
                sipAccountIntent.putExtra("com.lanvalio.ixound.sipaccount.CACHE_TEMPLATE", "true");
            }
            startActivity(sipAccountIntent);
        }
    }

    @Override
    public void onParameter(final String key, final String value) {
        // A new account list re-parses the data. For every entry with both parts, it then requests
        // each cacheTemplateSipParams key formatted with that entry's path.
        if (NVXUtils.safeEquals(key, ":system:/ep/ixound/cache/sip_accounts")) {
            updateDataSource(value);

            TextUtils.SimpleStringSplitter splitter = NVXUtils.getCommaSplitter();
            TextUtils.SimpleStringSplitter accountSplitter = NVXUtils.getEqualSplitter();
            splitter.setString(value);

            for (final String account : splitter) {
                accountSplitter.setString(account);

                if (accountSplitter.hasNext()) {
                    final String path = accountSplitter.next();

                    if (accountSplitter.hasNext()) {
                        for (String val : SipAccountDataSource.cacheTemplateSipParams.values()) {
                            String lemonKey = String.format(val, path);
                            LemonDataExchange.getDefault().getParameter(lemonKey);
                        }
                    }
                }
            }

            refreshList();
        } else if (NVXUtils.safeEquals(key, ":ixound:/sip/status")) {
            refreshList();
        } else {
            boolean refresh = false;

            // Any other key is treated as a possible per-account username. A match whose value
            // equals the configured SIP username also makes that account the current one.
            if (mLemonKeyToAccountName.containsKey(key)) {
                String accountName = mLemonKeyToAccountName.get(key);
                // An empty username leaves the account's one as is and causes no refresh.
                if (!NVXUtils.stringEmpty(value)) {
                    refresh = true;
                    mMultiAccounts.put(accountName, value);

                    if (NVXUtils.safeEquals(value, mCurrentAccountUsername)) {
                        mCurrentAccountName = accountName;
                    }
                }
            }

            if (refresh) {
                refreshList();
            }
        }
    }

    /**
     * buildItems makes a new list while the adapter still holds the one it was created with, so
     * the rows are copied into that list with clear and add. The null check covers calls made
     * before onActivityCreated has created the adapter.
     */
    private void refreshList() {
        if (mAdapter != null) {
            buildItems();
            mAdapter.clear();
            for (SipMultiAccountsItem item : mItems) {
                mAdapter.add(item);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    public static int nextAccountSlot() {
        return nextSlot(ACCOUNT_PREFIX);
    }

    public static int nextAvayaSlot() {
        return nextSlot(AVAYA_PREFIX);
    }

    /**
     * Returns one more than the highest parsed suffix among entries whose path starts with the
     * prefix, or 1 when none match. With "account_2=A,account_5=B" and prefix "account_" it
     * returns 6. Entries without '=' are ignored.
     */
    private static int nextSlot(String prefix) {
        int nextSlot = 1;
        int index;
        String currentSlot;

        String sipAccounts = IxoundApplication.getPrefs().getString(":system:/ep/ixound/cache/sip_accounts", "");

        TextUtils.SimpleStringSplitter splitter = NVXUtils.getCommaSplitter();
        TextUtils.SimpleStringSplitter accountSplitter = NVXUtils.getEqualSplitter();
        splitter.setString(sipAccounts);

        for (final String account : splitter) {
            accountSplitter.setString(account);

            if (accountSplitter.hasNext()) {
                final String path = accountSplitter.next();

                if (accountSplitter.hasNext()) {
                    if (path.startsWith(prefix)) {
                        currentSlot = path.substring(prefix.length());
                        index = NVXUtils.safeParseInt(currentSlot);

                        if (index >= nextSlot) {
                            nextSlot = index + 1;
                        }
                    }
                }
            }
        }

        return nextSlot;
    }

    /**
     * Matches on the start of the whole entry, so "avaya_aura=Avaya" counts, and the loop stops at
     * the first hit.
     */
    public static boolean hasProvisionedAccount() {
        boolean ret = false;

        String sipAccounts = IxoundApplication.getPrefs().getString(":system:/ep/ixound/cache/sip_accounts", "");
        TextUtils.SimpleStringSplitter splitter = NVXUtils.getCommaSplitter();
        splitter.setString(sipAccounts);

        for (final String account : splitter) {
            if (account.startsWith(AURA_PREFIX)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Inflates a new row view on every call and picks the layout by item type. Headers get a
     * label, account rows get an icon, a name and a username, and any other row type gets a plain
     * label.
     */
    private class SipMultiAccounsAdapter extends ArrayAdapter<SipMultiAccountsItem> {

        private LayoutInflater mInflater;

        public SipMultiAccounsAdapter(Context context, List<SipMultiAccountsItem> objects) {
            super(context, 0, objects);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SipMultiAccountsItem item = getItem(position);
            View viewItem;

            // Get view for row item
            switch (item.type) {
                case SipMultiAccountsItem.HEADER_TYPE:
                    viewItem = mInflater.inflate(R.layout.cell_header, parent, false);
                    if (viewItem != null) {
                        ((TextView)viewItem.findViewById(R.id.cell_label)).setText(item.name);
                    }
                    break;
                case SipMultiAccountsItem.ACCOUNT_CELL_TYPE:
                    viewItem = mInflater.inflate(R.layout.cell_image_value, parent, false);
                    if (viewItem != null) {
                        ((ImageView) viewItem.findViewById(R.id.cell_image)).setImageResource(item.imageId);
                        if (item.nameId > 0) {
                            ((TextView) viewItem.findViewById(R.id.cell_label)).setText(IxoundApplication.getInstance().getResources().getString(item.nameId) + item.name);
                        } else {
                            ((TextView) viewItem.findViewById(R.id.cell_label)).setText(item.name);
                        }
                        ((TextView) viewItem.findViewById(R.id.cell_value)).setText(item.username);
                    }
                    break;
                default:
                    viewItem = mInflater.inflate(R.layout.cell_default, parent, false);
                    if (viewItem != null) {
                        ((TextView)viewItem.findViewById(R.id.cell_label)).setText(item.name);
                    }
            }

            return viewItem;
        }
    }

}
