/*
 * Feeds a list from one CursorLoader (id 0) whose query is rebuilt from mCurFilter each time the
 * search text changes. onActivityCreated creates the adapter before it starts the loader.
 * onLoadFinished and onLoaderReset then swap the loader's cursors into the adapter. A row tap
 * bypasses the loader: it queries that contact's phone rows directly and hands them to a QuickView
 * dialog. The Skype button only posts NVXEvent.SelectSkype on the EventBus and leaves the switch
 * to whoever handles that event.
 */
package com.lanvalio.ixound;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.lanvalio.ixound.dialog.QuickView;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;

import de.greenrobot.event.EventBus;

/**
 * Lists the phone's address book contacts that have a phone number, by name. A search filter
 * narrows the list, tapping a row opens the contact card, and the Skype button switches to the
 * Skype list unless Skype is not allowed.
 */
public class ContactsFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
    /**
     * Set by InCallActivity when the call cannot go to Skype: the Skype list and track are hidden.
     */
    boolean mSkypeNotAllowed;

    /**
     * Created in onActivityCreated before initLoader, so the loader callbacks always find it set.
     */
    private ContactsAdapter mAdapter;

    // If non-null, this is the current filter the user has provided.
    String mCurFilter;

    // These indexes refer to CONTACTS_PROJECTION.
    private static final int CONTACTS_ID_INDEX = 0;
    private static final int CONTACTS_DISPLAY_NAME_INDEX = 1;
    private static final int CONTACTS_PHOTO_ID_INDEX = 2;
    private static final int CONTACTS_THUMBNAIL_INDEX = 3;

    /**
     * The column order must match the *_INDEX constants above, because the adapter and
     * onListItemClick read columns by those positions.
     */
    static final String[] CONTACTS_PROJECTION = new String[] {
        Contacts._ID,
        Contacts.DISPLAY_NAME,
        Contacts.PHOTO_ID,
        Contacts.PHOTO_THUMBNAIL_URI
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contacts_view, null);
        View skype = v.findViewById(R.id.contacts_skype);
        // mSkypeNotAllowed must be set before the view is created; changing it later does not hide
        // the button.
        if (mSkypeNotAllowed) {
            skype.setVisibility(View.GONE);
        }
        skype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new NVXEvent.SelectSkype());
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and no search item appears.
        setHasOptionsMenu(true);

        // The row layout is shared with the Skype list. The cursor starts null and arrives through
        // onLoadFinished.
        mAdapter = new ContactsAdapter(getActivity(), R.layout.skype_list_row, null);
        setListAdapter(mAdapter);
        // Id 0 is the only loader, and restartLoader elsewhere reuses it, so a filter change
        // replaces the running query instead of adding one.
        getLoaderManager().initLoader(0, null, this);
        ListView lv = getListView();
        ColorDrawable divider = new ColorDrawable(getResources()
                .getColor(R.color.recents_list_divider_color));
        lv.setBackgroundColor(getResources().getColor(R.color.background_color));
        lv.setDivider(divider);
        lv.setDividerHeight(1);
    }

    /*
     * Add a search button in the menu bar
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add("Search");
        item.setIcon(android.R.drawable.ic_menu_search);
        // Collapse-action-view makes the item expand into the SearchView, so closing the search
        // calls onMenuItemActionCollapse, which clears the filter.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // With no activity attached, no SearchView is set and typing cannot filter the list.
        if (getActivity() != null) {
            SearchView sv = new SearchView(getActivity());
            sv.setOnQueryTextListener(this);
            item.setActionView(sv);
        }
        item.setOnActionExpandListener(this);
    }

    /**
     * Opens the contact card with the contact's phone numbers, as Recents does.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A CursorAdapter item is its cursor moved to this row, so the reads below are for the
        // tapped contact.
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        long contactId = cursor.getLong(CONTACTS_ID_INDEX);
        String displayname = cursor.getString(CONTACTS_DISPLAY_NAME_INDEX);
        // A zero PHOTO_ID means the contact has no photo and the dialog gets no URI. Otherwise the
        // dialog gets the contact's own URI, not the photo's.
        Uri uri = cursor.getLong(CONTACTS_PHOTO_ID_INDEX) == 0 ? null
                : ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);

        // Selects only this contact's phone-number data rows, with columns _ID, NUMBER, TYPE and
        // LABEL; index 1 below is NUMBER.
        Cursor numbers = getActivity().getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL },
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { String.valueOf(contactId), Phone.CONTENT_ITEM_TYPE }, null);
        // A null cursor ends the tap with nothing shown.
        if (numbers == null) {
            return;
        }
        // A contact with no phone rows opens nothing. The first number is the one passed to
        // recent.
        if (numbers.moveToFirst()) {
            String number = numbers.getString(1);
            // Skype is offered only when an account exists and this screen allows it. Cellular is
            // offered only when a telephone app was found.
            QuickView dialog = new QuickView(getActivity(),
                    LemonDataExchange.getDefault().hasSip(),
                    LemonDataExchange.getDefault().hasSkype() && !mSkypeNotAllowed,
                    LemonDataExchange.getDefault().telephoneAppInfo != null);
            dialog.rematch(numbers);
            dialog.recent(number, displayname, "sip", uri);
        }
        // The cursor is closed right after rematch returns, whether or not a dialog was built.
        numbers.close();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only contacts with at least one number are listed. The filter is a bound argument
        // wrapped in %, so typing "an" matches any display name containing "an"; a % or _ typed by
        // the user still acts as a wildcard.
        String select = Contacts.HAS_PHONE_NUMBER + "=1";
        String[] selectArgs = null;
        if (mCurFilter != null) {
            select += " AND " + Contacts.DISPLAY_NAME + " LIKE ?";
            selectArgs = new String[] { "%" + mCurFilter + "%" };
        }
        // Rows are sorted by display name, ignoring case.
        return new CursorLoader(getActivity(), Contacts.CONTENT_URI, CONTACTS_PROJECTION,
                select, selectArgs, Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the search view expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Only a collapse with a filter set reloads the list. Returning true lets the view
        // collapse.
        if (mCurFilter != null) {
            mCurFilter = null;
            getLoaderManager().restartLoader(0, null, this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text counts as no filter, so clearing the search box reloads the full list.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // No reload when the text maps to the same filter, for example null to null after clearing
        // twice.
        if (TextUtils.equals(mCurFilter, newFilter)) {
            return true;
        }
        mCurFilter = newFilter;
        // The listener can fire while the fragment is detached. The new filter is still kept for
        // the next load.
        if (isAdded()) {
            getLoaderManager().restartLoader(0, null, this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra, since the list already follows each keystroke.
        return true;
    }

    /**
     * Binds rows from cursors built with CONTACTS_PROJECTION.
     */
    private class ContactsAdapter extends ResourceCursorAdapter {

        public ContactsAdapter(Context context, int layout, Cursor c) {
            // Flags 0 turn off auto-requery; new data comes only as new cursors from the loader.
            super(context, layout, c, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView text = (TextView) view.findViewById(R.id.display_name);
            text.setText(cursor.getString(CONTACTS_DISPLAY_NAME_INDEX));
            // Address book contacts have no presence.
            view.findViewById(R.id.available).setVisibility(View.GONE);
            ImageView avatarView = (ImageView) view.findViewById(R.id.avatar);
            String thumbnail = cursor.getString(CONTACTS_THUMBNAIL_INDEX);
            // The avatar is set on every bind, placeholder included, because rows are recycled and
            // would otherwise show another contact's image.
            if (thumbnail == null) {
                avatarView.setImageResource(R.drawable.ic_skype_no_avatar);
            } else {
                avatarView.setImageURI(Uri.parse(thumbnail));
            }
        }
    }
}
