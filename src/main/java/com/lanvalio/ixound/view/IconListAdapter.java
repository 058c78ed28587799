/*
 * Renders the rows of an icon list preference's choice dialog and reports taps back to it. Each
 * row gets its label and icon from the preference at the same position, and only the row at the
 * selected index has its radio button checked. The row and its radio button both carry their
 * position as a tag, so a tap on either passes that index to setResult.
 */
package com.lanvalio.ixound.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvalio.ixound.R;
import com.lanvalio.ixound.preferences.IconListPreference;

public class IconListAdapter extends ArrayAdapter<CharSequence> implements OnClickListener {

	/**
	 * Selected radio button
	 */
	private int selected;

	/**
	 * Caller
	 */
	private IconListPreference ilp;

	public IconListAdapter( Context context, int textViewResourceId, CharSequence[] objects, int selected, IconListPreference ilp) {
		super(context, textViewResourceId, objects);
		this.selected = selected;
		this.ilp = ilp;

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The context must be an Activity or this cast throws; a new row is inflated on every call
        // and convertView is not reused.
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        View row = inflater.inflate(R.layout.icon_list_row_preference, parent, false);

        if (row != null){
        	row.setTag(position);
        	row.setOnClickListener(this);
            TextView nameTextView = (TextView) row.findViewById(R.id.name);
            CharSequence[] entries = ilp.getEntries();
            if (entries != null) {
            	nameTextView.setText(entries[position]);
            }

            if (ilp.entryImages != null) {
                ImageView iconView = (ImageView)row.findViewById(R.id.icon);
                // getResourceId yields -1 when the entry at this position holds no resource.
                iconView.setImageResource(ilp.entryImages.getResourceId(position, -1));
            }

            RadioButton tb = (RadioButton)row.findViewById(R.id.ckbox);
            tb.setTag(position);
            tb.setOnClickListener(this);
          	if (position == selected){
           		tb.setChecked(true);
           	}
    	}

        return row;
    }

	/**
	 * Only rows built after this call see the new index.
	 */
	public void setSelected(int selected) {
		this.selected = selected;
	}

	@Override
	public void onClick(View v) {
		int pos = (Integer)v.getTag();
		ilp.setResult(pos);
	}
}
