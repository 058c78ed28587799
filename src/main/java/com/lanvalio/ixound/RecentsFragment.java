/*
 * Shows the call history kept by the app's recents content provider, newest first: a CursorLoader
 * runs the query and its cursor is swapped into a ResourceCursorAdapter that binds each row. Each
 * row's call button carries a Holder tag with that row's username, display name and voip kind.
 * Tapping the button places a Skype, SIP or cellular call, or an in-call action while a call is in
 * progress. Tapping the row opens a QuickView whose channels are narrowed by the username's form
 * and filled from a contact match. A long press dials directly, and the menu's delete item clears
 * all recents and conversations after confirmation.
 */
package com.lanvalio.ixound;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lanvalio.ixound.dialog.QuickView;
import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXPhoneUtils;
import com.lanvalio.ixound.lemon.NVXUtils;
import com.lanvalio.provider.IxoundContract;

public class RecentsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener, View.OnClickListener {
    private static final String TAG = "Rcnt";
    /**
     * Column order must match the *_INDEX constants below; "_id" at 0 is the row id column
     * CursorAdapter needs, and "rematch" at 4 has no constant and is not read in this class.
     */
    private static final String[] RECENT_PROJECTION = {
        "_id",
        "username",
        "displayname",
        "rematchname",
        "rematch",
        "voip",
        "direction",
        "timestamp",
        "number"
    };
    /**
     * Positions in RECENT_PROJECTION; reordering that array without changing these makes every
     * getString/getInt read the wrong column.
     */
    private static final int RECENT_USERNAME_INDEX = 1;
    private static final int RECENT_DISPLAYNAME_INDEX = 2;
    private static final int RECENT_REMATCHNAME_INDEX = 3;
    private static final int RECENT_VOIP_INDEX = 5;
    private static final int RECENT_DIRECTION_INDEX = 6;
    private static final int RECENT_TIMESTAMP_INDEX = 7;
    private static final int RECENT_NUMBER_INDEX = 8;

    /**
     * Set in onActivityCreated, so it is null until then; reloadData checks for that.
     */
    private RecentsAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this the framework does not call onCreateOptionsMenu for this fragment, and the
        // delete item never appears.
        setHasOptionsMenu(true);

        // Starts with no cursor; rows appear once onLoadFinished swaps in the loaded cursor.
        mAdapter = new RecentsAdapter(getActivity(), R.layout.recents_list_row, null);
        setListAdapter(mAdapter);
        // Loader id 0 is the only loader here; initLoader reuses an existing loader with that id
        // instead of starting a new query.
        getLoaderManager().initLoader(0, null, this);

        // Thin colored divider between rows, on the app background color
        final ListView listView = getListView();
        final ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.recents_list_divider_color));
        listView.setBackgroundColor(getResources().getColor(R.color.background_color));
        listView.setDivider(colorDrawable);
        listView.setDividerHeight(1);

        // Long presses go to onItemLongClick; plain taps reach onListItemClick through
        // ListFragment.
        listView.setOnItemLongClickListener(this);

        // Clear MC badge indicator
        LemonDataExchange.getDefault().clearMissedCallsIndicator();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // android.R.id.button1 serves as the delete item's id, and onOptionsItemSelected matches
        // on that same id.
        menu
        .add(0, android.R.id.button1, 0, R.string.menu_delete)
        .setIcon(android.R.drawable.ic_menu_delete)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     *
     * ListFragment method
     * (non-Javadoc)
     * @see android.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Log.i(TAG, "cell " + position);
        // Each channel starts as the device is set up; the branches below switch some off for this
        // row.
        boolean sip = LemonDataExchange.getDefault().hasSip();
        boolean skype = LemonDataExchange.getDefault().hasSkype();
        boolean cellular = LemonDataExchange.getDefault().telephoneAppInfo != null ? true : false;
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        String voip = cursor.getString(RECENT_VOIP_INDEX);
        String username = cursor.getString(RECENT_USERNAME_INDEX);
        // Prefers the rematch name and falls back to the stored display name when it is empty; the
        // same fallback appears in onItemLongClick and bindView.
        String displayname = cursor.getString(RECENT_REMATCHNAME_INDEX);
        // Rows with no caller id open no dialog.
        if (username.equalsIgnoreCase("anonymous")) {
            return;
        }
        if(NVXUtils.stringEmpty(displayname)) {
            displayname = cursor.getString(RECENT_DISPLAYNAME_INDEX);
        }
        // A phone-number row keeps cellular and may be matched to a contact; any other row loses
        // cellular, and sip survives only for a valid URI whose voip is not "skype".
        boolean validPhoneNumber = NVXPhoneUtils.isPhoneNumber(username);
        boolean validUri = NVXUtils.isUriValid(username);
        Cursor rematchCursor = null;
        Uri uri = null;
        if (validPhoneNumber) {
            ContentResolver resolver = IxoundApplication.getInstance().getContentResolver();
            Uri lookup = NVXUtils.contentPhoneLookupUri(username);
            if (lookup != null) {
                // PhoneLookup matches the number against the device contacts; only the first
                // matching row is used.
                Cursor lookupCursor = resolver.query(lookup, new String[] {
                    PhoneLookup.DISPLAY_NAME,
                    PhoneLookup.LOOKUP_KEY,
                    PhoneLookup.PHOTO_ID
                }, null, null, null);
                if (lookupCursor != null) {
                    if (lookupCursor.moveToFirst()) {
                        // Let's keep this display name
                        int column = lookupCursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
                        // The contact's name replaces the name from the recents row.
                        displayname = lookupCursor.getString(column);
                        // For the photo only
                        column = lookupCursor.getColumnIndex(PhoneLookup.LOOKUP_KEY);
                        String lookupKey = lookupCursor.getString(column);
                        column = lookupCursor.getColumnIndex(PhoneLookup.PHOTO_ID);
                        long photoId = lookupCursor.getLong(column);

                        /* Get Uri */
                        Uri contentLookupUri = Contacts.CONTENT_LOOKUP_URI;
                        if (contentLookupUri != null) {
                            Uri lookupUri = Uri.withAppendedPath(contentLookupUri, lookupKey);
                            Uri contactUri = Contacts.lookupContact(resolver, lookupUri);
                            /* Get the contact Uri from lookup key */
                            if (contactUri != null) {
                                /* Parse ID from Uri (to reuest contact) */
                                long contactId = ContentUris.parseId(contactUri); 
                                // The contact Uri goes to the dialog only when the contact has a
                                // photo (photoId not 0); otherwise the dialog gets null.
                                uri = photoId == 0 ? null : contactUri;
                                // Fetches every phone-number data row of the matched contact; an
                                // empty result is closed and nulled so the dialog gets no rematch
                                // data.
                                if ((rematchCursor = resolver.query(Data.CONTENT_URI,
                                                                    new String[] {
                                                                        Data._ID,
                                                                        Data.DATA1,
                                                                        Data.DATA2,
                                                                        Data.DATA3
                                                                    },
                                                                    Data.CONTACT_ID+"=? AND "+Data.MIMETYPE+"='"+Phone.CONTENT_ITEM_TYPE+"'",
                                                                    new String[] {
                                                                      String.valueOf(contactId)
                                                                    }, null)) != null) {
                                    if(!rematchCursor.moveToFirst())
                                    {
                                        rematchCursor.close();
                                        rematchCursor = null;
                                    }

                                }
                            }
                        }
                    }
                    // Closed whether or not a contact matched.
                    lookupCursor.close();
                }
            }
        } else {
            // Example: a non-number row with voip "skype" ends with cellular and sip false and
            // skype as configured; with voip "sip" and a username that fails isUriValid, sip is
            // also false.
            cellular = false;
            if (NVXUtils.safeEquals(voip, "skype")) {
                sip = false;
            }
            else if(!validUri) {
                sip = false;
            }
        }
        QuickView dialog = new QuickView(getActivity(), sip, skype, cellular);
        if (rematchCursor != null) {
            // The cursor is closed as soon as rematch returns, so the dialog can read it only
            // during that call.
            dialog.rematch(rematchCursor);
            rematchCursor.close();
        }

        // uri is the photo-bearing contact Uri or null, and displayname may now be the contact's
        // name.
        dialog.recent(username, displayname, voip, uri);
    }

    /**
     *
     * AdapterView.OnItemLongClickListener method
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // Returning false leaves the long press unconsumed when nothing was dialed.
        boolean handled = false;
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        String username = cursor.getString(RECENT_USERNAME_INDEX);
        String displayname = cursor.getString(RECENT_REMATCHNAME_INDEX);
        if(NVXUtils.stringEmpty(displayname)) {
            displayname = cursor.getString(RECENT_DISPLAYNAME_INDEX);
        }
        boolean validPhoneNumber = NVXPhoneUtils.isPhoneNumber(username);
        boolean validUri = NVXUtils.isUriValid(username);
        // Dials only when the username is a number or a valid URI and no call is in progress; the
        // final argument is true here, while the call button's cellular path passes false.
        if ((validUri || validPhoneNumber) && !CallManager.callActive()) {
            LemonDataExchange.getDefault().makeCall(username, displayname, true);
            handled = true;
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        // Only the rows' call buttons register this fragment as click listener, in bindView.
        if (v.getId() == R.id.recent_call_button) {
            // The tag holds whichever row was last bound to this recycled button, which is the row
            // it currently shows.
            Holder holder = (Holder)v.getTag();
            // voip "skype" leads to Skype and "sip" to SIP; any other value is treated as
            // cellular.
            if (NVXUtils.safeEquals(holder.voip,"skype")) {
                // During a call, makeInCallAction is used in place of a new call; its two flags
                // are false,true here, true,false for sip and false,false for cellular.
                if (CallManager.callActive()) {
                    LemonDataExchange.getDefault().makeInCallAction(holder.username, holder.displayname, false, true);
                }
                else {
                    LemonDataExchange.getDefault().makeSkypeCall(holder.username, holder.displayname);
                }
            }
            else if (NVXUtils.safeEquals(holder.voip,"sip")) {
                if (CallManager.callActive()) {
                    LemonDataExchange.getDefault().makeInCallAction(holder.username, holder.displayname, true, false);
                }
                else {
                    LemonDataExchange.getDefault().makeSipCall(holder.username, holder.displayname);
                }
            }
            // cellular
            else {
                if (CallManager.callActive()) {
                    LemonDataExchange.getDefault().makeInCallAction(holder.username, holder.displayname, false, false);
                }
                else {
                    LemonDataExchange.getDefault().makeCall(holder.username, holder.displayname, false);
                }
            }
        }
    }

    /**
     * Binds recycled row views, so each field set in bindView is set on every path; otherwise a
     * row would keep the previous row's value.
     */
    private class RecentsAdapter extends ResourceCursorAdapter {
        public RecentsAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // username is reformatted for display further down; the Holder gets the raw value
            // first, so calls use the stored username.
            String username = cursor.getString(RECENT_USERNAME_INDEX);
            String voip = cursor.getString(RECENT_VOIP_INDEX);
            String displayname = cursor.getString(RECENT_REMATCHNAME_INDEX);
            if(NVXUtils.stringEmpty(displayname)) {
                displayname = cursor.getString(RECENT_DISPLAYNAME_INDEX);
            }
            View button = view.findViewById(R.id.recent_call_button);
            button.setOnClickListener(RecentsFragment.this);
            // One Holder per button view, created on the first bind and overwritten on later
            // binds.
            Holder holder = (Holder)button.getTag();
            if (holder == null) {
                button.setTag(new Holder(username, displayname, voip));
            }
            else {
                holder.username = username;
                holder.displayname = displayname;
                holder.voip = voip;
            }

            boolean validPhoneNumber = NVXPhoneUtils.isPhoneNumber(username);
            boolean validUri = NVXUtils.isUriValid(username);
            if (validPhoneNumber) {
                // Separators are stripped. For flavor "aa", the number goes through format() when
                // the e164 preference parses as true and is otherwise converted to NATIONAL form;
                // other flavors always use NATIONAL form.
                username = PhoneNumberUtils.stripSeparators(username);
                if (Configurator.productFlavor("aa")) {
                    if (NVXUtils.booleanValue(IxoundApplication.getPrefs().getString(":system:/ep/sip/e164_support", ""))) {
                        username = NVXPhoneUtils.getDefault().format(username); 
                    }
                    else {
                        username = NVXPhoneUtils.getDefault().convert(username, NVXPhoneUtils.convertType.NATIONAL, false);
                    }
                }
                else {
                    username = NVXPhoneUtils.getDefault().convert(username, NVXPhoneUtils.convertType.NATIONAL, false);
                }
            }
            // The button is enabled for phone numbers, skype rows and valid URIs, and disabled for
            // anything else.
            View image = button.findViewById(R.id.call_row_button_icon);
            if (!validPhoneNumber) {
                if (NVXUtils.safeEquals(voip, "skype")) {
                    button.setEnabled(true);
                    image.setEnabled(true);
                } else {
                    if(!validUri) {
                        button.setEnabled(false);
                        image.setEnabled(false);
                    } else {
                        button.setEnabled(true);
                        image.setEnabled(true);
                    }
                }
            } else {
                button.setEnabled(true);
                image.setEnabled(true);
            }

            // Example: "anonymous" becomes the no_caller_id text with an empty name; the check
            // below then moves that text to the big field and puts "Unknown" in the small one.
            if (username.equalsIgnoreCase("anonymous")) {
                username = getString(R.string.no_caller_id);
                displayname = "";
            }

            // With no name, the big field shows the number or address and the small field shows
            // the "unknown" string.
            if (NVXUtils.safeEquals(displayname,"")) {
                displayname = username;
                username = getResources().getString(R.string.unknown_capitalized);
            }

            // Example: a nameless skype row ends with "skype: " followed by the unknown text in
            // the small field.
            if (NVXUtils.safeEquals(voip, "skype")) {
                username = voip + ": " + username;
            }

            TextView textName = (TextView) view.findViewById(R.id.RecentsListBigField);
            textName.setText(displayname);
            TextView textNumber = (TextView) view.findViewById(R.id.RecentsListSmallField);
            textNumber.setText(username);

            // The "number" column is a repeat count: 3 shows "(3)", and 1 or less clears the field
            // so a recycled row keeps no old count.
            int repeat = cursor.getInt(RECENT_NUMBER_INDEX);
            TextView textRepeat = (TextView) view.findViewById(R.id.RecentsListRepeatField);
            if (repeat > 1) {
                textRepeat.setText("(" + repeat + ")");
            }
            else {
                textRepeat.setText("");
            }

            long date = cursor.getLong(RECENT_TIMESTAMP_INDEX);
            TextView textDate = (TextView) view.findViewById(R.id.RecentsListDateField);
            // The stored timestamp is in seconds and NVXUtils.getDate gets milliseconds, so 1000
            // seconds become 1000000 ms.
            date *= 1000;
            textDate.setText(NVXUtils.getDate(date));

            int direction = cursor.getInt(RECENT_DIRECTION_INDEX);
            // Any direction other than incoming or missed shows the outgoing icon.
            if (direction == IxoundContract.Recents.DIRECTION_INCOMING) {
                ImageView dirIcon = (ImageView) view.findViewById(R.id.dir_icon);
                dirIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recents_in));
            } else if (direction == IxoundContract.Recents.DIRECTION_MISSED) {
                ImageView dirIcon = (ImageView) view.findViewById(R.id.dir_icon);
                dirIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recents_missed));
            } else {
                ImageView dirIcon = (ImageView) view.findViewById(R.id.dir_icon);
                dirIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recents_out));
            }
        }
    }

    /**
     * Re-binds the rows from the current cursor without running a new query.
     */
    public void reloadData() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection, so every recent is loaded, newest timestamp first.
        return new CursorLoader(getActivity(), IxoundContract.Recents.CONTENT_URI,
                RECENT_PROJECTION, null, null, "timestamp DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor; the loader owns and closes its cursors.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * Tag on each row's call button, read in onClick to place the call.
     */
    private class Holder {
        String username;
        String displayname;
        String voip;
        public Holder(String username, String displayname, String voip) {
            this.username = username;
            this.displayname = displayname;
            this.voip = voip;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.button1:

                if (getActivity() != null) {
                    // Nothing is deleted until the user confirms; cancel just dismisses the
                    // dialog.
                    new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.pref_recents)
                    .setMessage(R.string.recents_clear_all_dialog)
                    .setPositiveButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Remove all recents
                            IxoundApplication.getInstance().getContentResolver().delete(IxoundContract.Recents.CONTENT_URI, null, null);
                            // Remove all conversations     
                            LemonDataExchange.getDefault().deleteAllConversations();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();
                }

                break;
            default:
                // Items other than delete are passed to the superclass.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
