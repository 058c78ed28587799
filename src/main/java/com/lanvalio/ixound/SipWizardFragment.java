package com.lanvalio.ixound;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.lanvalio.ixound.sip.SipAccountListFragment;
import com.lanvalio.ixound.sip.SipMultiAccountsListFragment;
import com.lanvalio.provider.IxoundContract;

import java.util.Locale;

/**
 * Lists the SIP providers from the content provider, with sticky headers grouped by country.
 * Tapping a provider opens the account editor prefilled with its settings. The "other" button
 * opens an empty editor, and an empty provider list jumps straight to the editor.
 */
public class SipWizardFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    // These indexes refer to PROVIDERS_PROJECTION.
    private static final int PROVIDERS_NAME_INDEX = 1;
    private static final int PROVIDERS_COUNTRY_INDEX = 2;
    private static final int PROVIDERS_ACCOUNTNAME_INDEX = 3;
    private static final int PROVIDERS_AUTH_USERNAME_INDEX = 4;
    private static final int PROVIDERS_AUTO_UPDATE_NAT_INDEX = 5;
    private static final int PROVIDERS_DIALPLAN_INDEX = 6;
    private static final int PROVIDERS_DISPLAYNAME_INDEX = 7;
    private static final int PROVIDERS_DOMAIN_INDEX = 8;
    private static final int PROVIDERS_LOGIN_INDEX = 9;
    private static final int PROVIDERS_PASSWORD_INDEX = 10;
    private static final int PROVIDERS_PREFIX_INDEX = 11;
    private static final int PROVIDERS_PROXY_INDEX = 12;
    private static final int PROVIDERS_PROXY2_INDEX = 13;
    private static final int PROVIDERS_REGISTRAR_INDEX = 14;
    private static final int PROVIDERS_VOICEMAIL_INDEX = 15;
    private static final int PROVIDERS_TCP_TRANSPORT = 16;
    private static final int PROVIDERS_MWI_ENABLED = 17;

    /**
     * The order here matters: the *_INDEX constants above read columns by position, so inserting a
     * column shifts them all.
     */
    private static final String[] PROVIDERS_PROJECTION = new String[] {
            "_id",              // 0
            "name",             // 1
            "country",          // 2
            "accountname",      // 3
            "authusername",     // 4
            "autoupdatenat",    // 5
            "dialplan",         // 6
            "displayname",      // 7
            "domain",           // 8
            "login",            // 9
            "password",         // 10
            "prefix",           // 11
            "proxy",            // 12
            "proxy2",           // 13
            "registrar",        // 14
            "voicemail",        // 15
            "tcptransport",     // 16
            "mwienabled"        // 17
    };

    // This is the Adapter being used to display the list's data.
    private SipProvidersAdapter mAdapter;

    private StickyListHeadersListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sip_providers_view, null);
        mListView = (StickyListHeadersListView) v.findViewById(R.id.sipProvidersList);
        mListView.setOnItemClickListener(mOnClickListener);
        View otherButton = v.findViewById(R.id.sipOther);
        otherButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Drops the reference so the fragment does not keep a detached view tree alive until its
        // next onCreateView.
        mListView = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Show sip providers list
        mAdapter = new SipProvidersAdapter(getActivity(), R.layout.sip_providers_list_row, null);
        mListView.setFastScrollEnabled(false);
        mListView.setAdapter(mAdapter);

        // Prepare the loader.  Either re-connect with an existing one, or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((ListView) parent, v, position, id);
        }
    };

    /*
     * Opens the sip account editor prefilled with the selected provider's values.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        // CursorAdapter returns the cursor moved to this row, or null while no cursor is loaded,
        // so a tap before the first load does nothing.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        if (cursor != null) {
            // Every column, including the numeric flags, is copied as a string under the same key
            // as its projection name, so the editor gets the provider row as is.
            String account_name = cursor.getString(PROVIDERS_NAME_INDEX);
            ContentValues values = new ContentValues();
            values.put("name", account_name);
            values.put("country", cursor.getString(PROVIDERS_COUNTRY_INDEX));
            values.put("accountname", cursor.getString(PROVIDERS_ACCOUNTNAME_INDEX));
            values.put("authusername", cursor.getString(PROVIDERS_AUTH_USERNAME_INDEX));
            values.put("autoupdatenat", cursor.getString(PROVIDERS_AUTO_UPDATE_NAT_INDEX));
            values.put("dialplan", cursor.getString(PROVIDERS_DIALPLAN_INDEX));
            values.put("displayname", cursor.getString(PROVIDERS_DISPLAYNAME_INDEX));
            values.put("domain", cursor.getString(PROVIDERS_DOMAIN_INDEX));
            values.put("login", cursor.getString(PROVIDERS_LOGIN_INDEX));
            values.put("password", cursor.getString(PROVIDERS_PASSWORD_INDEX));
            values.put("prefix", cursor.getString(PROVIDERS_PREFIX_INDEX));
            values.put("proxy", cursor.getString(PROVIDERS_PROXY_INDEX));
            values.put("proxy2", cursor.getString(PROVIDERS_PROXY2_INDEX));
            values.put("registrar", cursor.getString(PROVIDERS_REGISTRAR_INDEX));
            values.put("voicemail", cursor.getString(PROVIDERS_VOICEMAIL_INDEX));
            values.put("tcptransport", cursor.getString(PROVIDERS_TCP_TRANSPORT));
            values.put("mwienabled", cursor.getString(PROVIDERS_MWI_ENABLED));

            SipAccountListFragment sipAccountListFragment = new SipAccountListFragment();
            sipAccountListFragment.setStyle(SipAccountListFragment.WIZARD_STYLE);
            sipAccountListFragment.setValues(values);

            // With a next slot of 2 and a provider named "Foo", this gives "account_2=Foo".
            String template = String.format("account_%1$d=%2$s", SipMultiAccountsListFragment.nextAccountSlot(), account_name);
            sipAccountListFragment.setMultiTemplate(template);

            // All three paths into the editor use the same container and tag, so each one replaces
            // this list.
            getFragmentManager().beginTransaction()
                .replace(R.id.container, sipAccountListFragment, "sip_account_tag")
                .commit();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This fragment only has one Loader, so we don't care about the ID.
        Uri baseUri = IxoundContract.SipProviders.CONTENT_URI;

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(getActivity(), baseUri,
                PROVIDERS_PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);

        // An empty cursor, or a null one after the swap, sends the user straight to the editor.
        if (mAdapter.getCount() == 0) {
            // no provider available, Just display the sip account wizard to define a provider
            SipAccountListFragment sipAccountListFragment = new SipAccountListFragment();
            // Same style as the "other" button's empty account, but with no multi-account
            // template.
            sipAccountListFragment.setStyle(SipAccountListFragment.NEW_STYLE);
            // A load can finish after the activity saved its state. In that case commit() would
            // throw IllegalStateException, so state loss is accepted here.
            getFragmentManager().beginTransaction()
                .replace(R.id.container, sipAccountListFragment, "sip_account_tag")
                .commitAllowingStateLoss();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    private class SipProvidersAdapter extends ResourceCursorAdapter implements StickyListHeadersAdapter {

        private LayoutInflater mInflater;

        public SipProvidersAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c, 0);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Shows the provider name in the row.
         *
         * @param view        the view to bind the data to
         * @param context         info about app context
         * @param cursor      the cursor to get the data from
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column 1 is "name" in PROVIDERS_PROJECTION.
            final String name = cursor.getString(PROVIDERS_NAME_INDEX);

            TextView text = (TextView) view.findViewById(R.id.sip_name);
            text.setText(name);
        }

        /**
         * For the group use the two letters of the provider's country code.
         * @param position item position
         * @return group id
         */
        @Override
        public long getHeaderId(int position) {
            Cursor c = (Cursor) getItem(position);
            // The country code must be non-null and at least two characters long. Null fails at
            // toUpperCase and a shorter value fails at subSequence.
            String countryCode = c.getString(PROVIDERS_COUNTRY_INDEX); // Example fr
            countryCode = countryCode.toUpperCase();
            char c1 = (countryCode.subSequence(0, 1)).charAt(0);
            char c2 = (countryCode.subSequence(1, 2)).charAt(0);
            return (long) c1 << (8 + c2);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            // Reuses the holder of a recycled header view, so findViewById runs only when a header
            // is first inflated.
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = mInflater.inflate(R.layout.sticky_header, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            Cursor c = (Cursor) getItem(position);
            String countryCode = c.getString(PROVIDERS_COUNTRY_INDEX); // Example fr
            // A Locale with an empty language and only a country gives the country name in the
            // device language. For an unknown code, getDisplayCountry returns the code itself.
            Locale loc = new Locale("", countryCode);
            holder.text.setText(loc.getDisplayCountry()); // Example france
            return convertView;
        }

        class HeaderViewHolder {
            TextView text;
        }
    }

    @Override
    public void onClick(View v) {
        // Only sipOther registers this fragment as its click listener.
        switch (v.getId()) {
            case R.id.sipOther:
                // create a new empty account
                SipAccountListFragment sipAccountListFragment = new SipAccountListFragment();
                sipAccountListFragment.setStyle(SipAccountListFragment.NEW_STYLE);
                String template = String.format("account_%1$d=Sip Account", SipMultiAccountsListFragment.nextAccountSlot());
                sipAccountListFragment.setMultiTemplate(template);
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, sipAccountListFragment, "sip_account_tag")
                        .commit();
                break;
        }
    }
}
