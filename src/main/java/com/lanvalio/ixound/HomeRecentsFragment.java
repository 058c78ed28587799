/*
 * Shows the newest call records from IxoundContract.Recents in a list of at most three rows, and
 * places a call when a row is tapped. A CursorLoader queries the provider newest first, and the
 * loader callbacks swap each result into a ResourceCursorAdapter. That adapter's bindView turns
 * each row into a name, number, repeat count, date and direction icon. The click handler reads the
 * same projection columns to choose the Skype, SIP or generic call path on LemonDataExchange.
 */
package com.lanvalio.ixound;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXPhoneUtils;
import com.lanvalio.ixound.lemon.NVXUtils;
import com.lanvalio.provider.IxoundContract;

/**
 * Home Page Recents List
 */

public class HomeRecentsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

    private static final String TAG = "HRF";
	
	/**
	 * The position of each column fixes the index constants below; _id at position 0 is the id
	 * column the cursor adapter relies on.
	 */
	private static final String[] RECENT_PROJECTION = {"_id","username", "displayname", "rematchname", "rematch", "voip", "direction", "timestamp", "number"};
    	
	private static final int RECENT_USERNAME_INDEX = 1;
    private static final int RECENT_DISPLAYNAME_INDEX = 2;
    private static final int RECENT_REMATCHNAME_INDEX = 3;
    private static final int RECENT_VOIP_INDEX = 5;
    private static final int RECENT_DIRECTION_INDEX = 6;
    private static final int RECENT_TIMESTAMP_INDEX = 7;
    private static final int RECENT_NUMBER_INDEX = 8;
	
	private HomeRecentsAdapter mAdapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
    	super.onActivityCreated(savedInstanceState);
		// The adapter starts with a null cursor; rows appear once onLoadFinished swaps in the
		// loader's result.
		mAdapter = new HomeRecentsAdapter(getActivity(), R.layout.home_recents_list_row, null	);
    	setListAdapter(mAdapter);
    	
    	LoaderManager loaderManager = getLoaderManager();
    	// Uses loader id 0 with this fragment as callbacks; an existing loader with that id is
    	// reused.
    	if (loaderManager != null)
    	  loaderManager.initLoader(0, null, this);

        ListView list = getListView();
        if (list != null)
        {
           // Draws a divider one pixel high, in the recents divider colour, between rows.
           ColorDrawable color = new ColorDrawable(getResources().getColor(R.color.recents_list_divider_color));
           list.setDivider(color);
           list.setDividerHeight(1);
        }
	}
	
	/**
	 * When an item is selected, handle the action
	 * By default, make this a call
	 */
	@Override
	public void onListItemClick (ListView l, View v, int position, long id) 
	{
		Log.i(TAG,"cell " + position);

        ListAdapter adapter = getListAdapter();
        if (adapter != null)
        {
            // For a cursor adapter, the item is the shared cursor moved to this position.
            Cursor cursor = (Cursor) adapter.getItem(position);

            String voipName = cursor.getString(RECENT_VOIP_INDEX);
            String username = cursor.getString(RECENT_USERNAME_INDEX);
            // The name passed with the call is the rematch name, or the display name when that is
            // empty, the same choice bindView makes.
            String displayname = cursor.getString(RECENT_REMATCHNAME_INDEX);
            // Anonymous entries, compared case-insensitively, are ignored on tap.
            if (!username.equalsIgnoreCase("anonymous"))
            {
                if (NVXUtils.stringEmpty(displayname))
                    displayname = cursor.getString(RECENT_DISPLAYNAME_INDEX);
                // The voip column picks the call path: "skype" and "sip" get their own calls, and
                // any other value goes to makeCall with false.
                if (NVXUtils.safeEquals(voipName,"skype"))
                    LemonDataExchange.getDefault().makeSkypeCall(username,displayname);
                else if (NVXUtils.safeEquals(voipName, "sip"))
                    LemonDataExchange.getDefault().makeSipCall(username,displayname);
                else
                    LemonDataExchange.getDefault().makeCall(username,displayname, false);
            }
        }
	}
	
    /**
     * Reload adapter data
     */
    public void reloadData()
    {
      // Asks the list to rebind its rows from the cursor it already holds.
      if (mAdapter != null)
    	  mAdapter.notifyDataSetChanged();
    }


    /**
     * Recents Adapter
     */
	private class HomeRecentsAdapter extends ResourceCursorAdapter
	{
		public HomeRecentsAdapter(Context context, int layout, Cursor c)
		{
			super(context, layout, c,0);
		}

        /**
         * Draw recent list item
         */
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
    		String rematch = cursor.getString(RECENT_REMATCHNAME_INDEX);
    		if (NVXUtils.stringEmpty(rematch))
    			rematch = cursor.getString(RECENT_DISPLAYNAME_INDEX);
    		
    		String username = cursor.getString(RECENT_USERNAME_INDEX);
    		// Only strings recognised as phone numbers are stripped of separators and reformatted;
    		// other user names are shown as stored.
    		boolean validPhoneNumber = NVXPhoneUtils.isPhoneNumber(username);
    		if (validPhoneNumber)
    		{
    			//remove separators
        		username = PhoneNumberUtils.stripSeparators(username);
        		// On the aa flavor, the e164_support preference chooses between format and a
        		// national conversion; every other flavor converts to national form.
        		if (Configurator.productFlavor("aa"))
                {
                    if (NVXUtils.booleanValue(IxoundApplication.getPrefs().getString(":system:/ep/sip/e164_support", "")))
                         username = NVXPhoneUtils.getDefault().format(username);
                    else
                         username = NVXPhoneUtils.getDefault().convert(username, NVXPhoneUtils.convertType.NATIONAL, false);
                }
                else
                {
                    username = NVXPhoneUtils.getDefault().convert(username, NVXPhoneUtils.convertType.NATIONAL, false);
                }
    		}
    		
    		// An anonymous caller shows the no-caller-id text and clears the big field, so the
    		// swap below applies.
    		if (username.equalsIgnoreCase("anonymous"))
    		{
    		    username = getString(R.string.no_caller_id);
    		    rematch = "";
    		}
              
            // With no name, the number moves to the big field and the small field shows the
            // unknown label; an unnamed 0123456, for example, shows 0123456 above that label.
            if (NVXUtils.safeEquals(rematch, ""))
            {
            	rematch = username;
            	username = getResources().getString(R.string.unknown_capitalized);
            }

            String voip = cursor.getString(RECENT_VOIP_INDEX);
            // Skype entries get a prefix, so user1 becomes "skype: user1".
            if (NVXUtils.safeEquals(voip, "skype"))
            	username = voip + ": " + username;
            
            TextView recentField = (TextView)view.findViewById(R.id.RecentsListBigField);
            recentField.setText(rematch);
            
            TextView pnumber = (TextView)view.findViewById(R.id.RecentsListSmallField);
            pnumber.setText(username);
            
            // The number column is read as a repeat count: 3 shows "(3)", while 0 or 1 shows
            // nothing.
            int count = cursor.getInt(RECENT_NUMBER_INDEX);
            TextView repeat = (TextView)view.findViewById(R.id.RecentsListRepeatField);
            if(count > 1)
                repeat.setText("(" + count + ")");
            else
                repeat.setText("");
    		
    		// The stored value is multiplied by 1000, so it is treated as seconds and getDate
    		// receives milliseconds.
    		long timestamp = cursor.getLong(RECENT_TIMESTAMP_INDEX)*1000;
      		TextView dateField = (TextView)view.findViewById(R.id.RecentsListDateField);
      		dateField.setText(NVXUtils.getDate(timestamp));
      		
      		int type = cursor.getInt(RECENT_DIRECTION_INDEX);
            // Incoming and missed calls get their own icons; every other direction value shows the
            // outgoing icon.
            if(type == IxoundContract.Recents.DIRECTION_INCOMING) {//incomming
                ImageView dirIcon = (ImageView) view.findViewById(R.id.dir_icon);
                dirIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recents_in));
            }
            else if (type == IxoundContract.Recents.DIRECTION_MISSED) { // missed
                ImageView dirIcon = (ImageView) view.findViewById(R.id.dir_icon);
                dirIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recents_missed));
            }
            else { // outgoing
                ImageView dirIcon = (ImageView) view.findViewById(R.id.dir_icon);
                dirIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recents_out));
            }
		}

        /**
         * Limit to 3 items in Recents
         */
        @Override
        public int getCount()
        {
            // Caps the rows the list asks for at three. Because the query sorts newest first, 10
            // records show only the latest 3, and fewer than 3 show all of them.
            int count = super.getCount();
            if (count > 3)
                count = 3;
            return count;
        }
	}

    /**
     * Load recent calls from DB
     */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle arg1) {
		// There is no selection, so every recents row is queried, newest first; the three-row cap
		// comes only from getCount.
		CursorLoader cursorLoader = new CursorLoader(getActivity(), IxoundContract.Recents.CONTENT_URI,RECENT_PROJECTION, null, null, "timestamp DESC");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor, unlike changeCursor, does not close the previous cursor, which leaves
        // closing to the loader.
        mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor reference before the loader closes it, leaving the list empty.
		mAdapter.swapCursor(null);	
	}

}
