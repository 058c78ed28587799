package com.lanvalio.ixound;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.lemon.NVXUtils;
import com.lanvalio.provider.IxoundContract;

import de.greenrobot.event.EventBus;

/**
 * Lists the contacts from the content provider, with the highest availability code first and then
 * by name. A search filter narrows the list, and tapping a row starts a Skype call to that
 * contact.
 */
public class SkypeSimpleFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
    private Spinner mSpinner;

    // This is the Adapter being used to display the list's data.
    private ContactsAdapter mAdapter;

    // If non-null, this is the current filter the user has provided.
    String mCurFilter;

    // These indexes refer to CONTACTS_SUMMARY_PROJECTION.
    private static final int CONTACTS_USERNAME_INDEX = 1;
    private static final int CONTACTS_DISPLAY_NAME_INDEX = 2;
    private static final int CONTACTS_AVATAR_INDEX = 3;
    private static final int CONTACTS_AVAILABILITY_INDEX = 4;

    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
        "_id",                  // 0
        "username",             // 1
        "displayname",          // 2
        "avatar",               // 3
        "availability"          // 4
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.skype_contacts_view, null);
        mSpinner = (Spinner) v.findViewById(R.id.spinner1);
        // Position 1 is the resting choice. Position 0 acts as a command: it posts SelectContacts
        // and snaps back to 1, so picking it again fires again.
        mSpinner.setSelection(1);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    EventBus.getDefault().post(new NVXEvent.SelectContacts());
                    mSpinner.setSelection(1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and no search item appears.
        setHasOptionsMenu(true);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new ContactsAdapter(getActivity(), R.layout.skype_list_row, null);
        setListAdapter(mAdapter);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
        // The list view exists here because onCreateView has already run.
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
        // Place an action bar item for searching.
        MenuItem item = menu.add("Search");
        item.setIcon(android.R.drawable.ic_menu_search);
        // COLLAPSE_ACTION_VIEW lets the item expand into the SearchView. Collapsing it calls
        // onMenuItemActionCollapse, which clears the filter.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        Activity activity = getActivity();
        if (activity != null) {
            SearchView sv = new SearchView(getActivity());
            if (Configurator.productFlavor("aa")) {
                // Only this flavor recolors the query text to white. The text field is looked up
                // by its platform resource name.
                int id = sv.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                TextView textView = (TextView) sv.findViewById(id);
                textView.setTextColor(Color.WHITE);
            }
            sv.setOnQueryTextListener(this);
            item.setActionView(sv);
        }
        item.setOnActionExpandListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        String username = cursor.getString(CONTACTS_USERNAME_INDEX);
        String displayname = cursor.getString(CONTACTS_DISPLAY_NAME_INDEX);
        LemonDataExchange.getDefault().makeSkypeCall(username, displayname);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This fragment only has one Loader, so we don't care about the ID.
        // Filter on the display name when a filter is set.

        Uri baseUri = IxoundContract.Contacts.CONTENT_URI;
        String select = null;
        String[] selectArgs = null;
        if (mCurFilter != null) {
            // The filter is passed as an argument rather than spliced into the SQL. The % on each
            // side matches anywhere in the name, so "ann" matches "Joanna". A % or _ typed by the
            // user still acts as a wildcard.
            select = "((displayname LIKE ?))";
            selectArgs = new String[] { "%" + mCurFilter + "%" };
        }

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        String order = "availability DESC, displayname COLLATE NOCASE ASC";
        return new CursorLoader(getActivity(), baseUri,
                CONTACTS_SUMMARY_PROJECTION, select, selectArgs, order);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Restarts only when a filter was active, so collapsing an unfiltered search does not
        // reload.
        if (mCurFilter != null) {
             mCurFilter = null;
             getLoaderManager().restartLoader(0, null, this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Don't do anything if the filter hasn't actually changed.
        if ((mCurFilter == null) && (newFilter == null)) {
            return true;  // still consumed
        }
        // An emptied field makes newFilter null, and equals(null) is false, so clearing the text
        // also restarts the query with no filter.
        if ((mCurFilter == null) || !mCurFilter.equals(newFilter)) {
            mCurFilter = newFilter;
            // Query callbacks can arrive while the fragment is detached; the new filter is then
            // only stored and used on the next load.
            if (isAdded()) {
                LoaderManager lm = getLoaderManager();
                if (lm != null) {
                    // restartLoader discards the old query and onCreateLoader reads the updated
                    // mCurFilter.
                    getLoaderManager().restartLoader(0, null, this);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Don't care about this.
        return true;
    }

    private class ContactsAdapter extends ResourceCursorAdapter {

        public ContactsAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final String name = cursor.getString(CONTACTS_DISPLAY_NAME_INDEX);
            final String avatar = cursor.getString(CONTACTS_AVATAR_INDEX);
            final int availability = cursor.getInt(CONTACTS_AVAILABILITY_INDEX);

            TextView text = (TextView) view.findViewById(R.id.display_name);
            text.setText(name);
            ImageView available = (ImageView) view.findViewById(R.id.available);
            // Codes 1 and 3 share the offline icon. A code outside 0 to 8 sets no icon, so a
            // recycled row keeps its previous one.
            switch (availability) {
                case 7:
                    available.setImageResource(R.drawable.ic_skype_presence_away);
                    break;
                case 5:
                    available.setImageResource(R.drawable.ic_skype_presence_blocked);
                    break;
                case 6:
                    available.setImageResource(R.drawable.ic_skype_presence_donotdisturb);
                    break;
                case 4:
                    available.setImageResource(R.drawable.ic_skype_presence_invisible);
                    break;
                case 0:
                    available.setImageResource(R.drawable.ic_skype_presence_none);
                    break;
                case 1:
                    available.setImageResource(R.drawable.ic_skype_presence_offline);
                    break;
                case 8:
                    available.setImageResource(R.drawable.ic_skype_presence_online);
                    break;
                case 3:
                    available.setImageResource(R.drawable.ic_skype_presence_offline);
                    break;
                case 2:
                    available.setImageResource(R.drawable.ic_skype_presence_skypeout);
                    break;
            }

            ImageView avatarView = (ImageView) view.findViewById(R.id.avatar);
            if (NVXUtils.stringEmpty(avatar)) {
                avatarView.setImageResource(R.drawable.ic_skype_no_avatar);
            } else {
                try {
                    // update imageview
                    byte[] data = Base64.decode(avatar, Base64.DEFAULT);
                    Bitmap photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (photoBitmap == null) {
                        throw new IllegalArgumentException("avatar is no image");
                    }
                    avatarView.setImageBitmap(photoBitmap);
                } catch (IllegalArgumentException e) {
                    // Invalid avatar data (not Base64, or no image): show the default one and ask
                    // for a contact refresh
                    avatarView.setImageResource(R.drawable.ic_skype_no_avatar);
                    // After showing the default avatar, asks for this contact to be refreshed.
                    final String username = cursor.getString(CONTACTS_USERNAME_INDEX);
                    LemonDataExchange.getDefault().updateContact(username, true);
                }
            }
        }
    }
}
