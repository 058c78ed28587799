/*
 * Builds one list row per SipAccountItem, choosing a layout by the cell type that
 * SipAccountDataSource reports and filling it with that source's label and value. Toggle and
 * switch rows flip the stored boolean for keys in invertedLogicKeys and keep their list position
 * as a view tag. User changes come back through onCheckedChanged, which looks the item up by that
 * tag and passes its key to the parent fragment's onToggle. Certificate rows ask the parent
 * fragment whether a value is set. Header rows are reported as disabled, so they cannot be
 * selected.
 */
package com.lanvalio.ixound.sip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.NVXUtils;

import java.util.List;
import java.util.Locale;

/**
 * This array adapter retrieves the content description dynamically
 * for every item displayed in the cell.
 */
public class SipAccountAdapter extends ArrayAdapter<SipAccountItem> implements CompoundButton.OnCheckedChangeListener {

    /**
     * Supplies the cell type, label, value and placeholder for each item; getView reads it on
     * every call.
     */
    private SipAccountDataSource mDataSource;
    private LayoutInflater mInflater;
    /**
     * Receives toggle changes and answers certificateGet for certificate rows.
     */
    private SipAccountListFragment mParent;

    public SipAccountAdapter(Context context, List<SipAccountItem> objects, SipAccountDataSource dataSource, SipAccountListFragment parent){
        // Resource id 0 is passed because getView is overridden and inflates its own layout for
        // each cell type.
        super(context, 0, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDataSource = dataSource;
        mParent = parent;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is never reused, so no listener or
        // tag from an earlier row carries over.
        View returnView;
        SipAccountItem item = getItem(position);

        switch (mDataSource.getCellType(item)) {
            case SipAccountDataSource.TOGGLE_CELL_TYPE: // checkbox
                returnView = mInflater.inflate(R.layout.sip_parameter_toggle, parent, false);
                ((TextView) returnView.findViewById(R.id.label_parameter)).setText(mDataSource.getLabel(item));

                boolean checked = NVXUtils.booleanValue(mDataSource.getValue(item));
                CheckBox checkBoxView = ((CheckBox) returnView.findViewById(R.id.checkbox_parameter));
                // For inverted keys the box is shown checked when the stored value reads as false.
                if (SipAccountDataSource.invertedLogicKeys.contains(item.key))
                    checked = !checked;
                checkBoxView.setChecked(checked);
                // The listener is attached after setChecked, so setting the initial state does not
                // trigger onToggle.
                checkBoxView.setOnCheckedChangeListener(this);
                // The position stored here is what onCheckedChanged uses to find the item again.
                checkBoxView.setTag(position);
                break;

            case SipAccountDataSource.CHILDLIST_CELL_TYPE: // child list
                returnView = mInflater.inflate(R.layout.sip_parameter_child_list, parent, false);
                ((TextView) returnView.findViewById(R.id.label_parameter)).setText(mDataSource.getLabel(item));

                // country code
                if (item.key == SipAccountDataSource.DIALPLAN_KEY) {
                    // The code is upper-cased for the Locale region field; for example "fr"
                    // becomes "FR", which getDisplayCountry turns into a country name in the
                    // default locale, such as "France".
                    String countryCode = mDataSource.getValue(item).toUpperCase();
                    String countryValue;
                    if (NVXUtils.stringEmpty(countryCode))
                        countryValue = getContext().getResources().getString(R.string.pref_none);
                    else
                        countryValue = new Locale("", countryCode).getDisplayCountry();
                    ((TextView) returnView.findViewById(R.id.value_parameter)).setText(countryValue);
                    // The dial plan row is finished here, so the specifier lookup below is
                    // skipped.
                    break;
                }

                SipAccountSpecifier specifier = mDataSource.getSpecifier(item);
                if (specifier != null) {
                    // This index is the position of the stored value in the key's value array; it
                    // is used on the key's label array, and the bounds check below skips the text
                    // when the index is past the end.
                    int choiceIndex = specifier.childListValue();
                    String[] choices = getContext().getResources().
                            getStringArray(SipAccountDataSource.mapKeyToChildList.get(item.key, 0));
                    if (choices != null && choiceIndex < choices.length) {
                        ((TextView) returnView.findViewById(R.id.value_parameter)).setText(choices[choiceIndex]);
                    }
                }
                break;
            case SipAccountDataSource.CERTIFICATE_CELL_TYPE: { // certificate
                returnView = mInflater.inflate(R.layout.sip_parameter_child_list, parent, false);
                ((TextView) returnView.findViewById(R.id.label_parameter)).setText(mDataSource.getLabel(item));

                // The value stays "nil" unless the parent returns a non-empty certificate; the
                // private key row then gets its own "key set" text.
                int value = R.string.nil;
                if (!NVXUtils.stringEmpty(mParent.certificateGet(item.key)))
                    value = item.key == SipAccountDataSource.PRIVATE_KEY
                            ? R.string.sip_key_set : R.string.sip_certificate_set;
                ((TextView) returnView.findViewById(R.id.value_parameter)).setText(value);
                break;
            }
            case SipAccountDataSource.HEADER_TYPE: // header
                returnView = mInflater.inflate(R.layout.cell_header, parent, false);
                // Without a header string, the text from the layout stays.
                if (item.header != null)
                    ((TextView) returnView.findViewById(R.id.cell_label)).setText(item.header);
                break;
            case SipAccountDataSource.SWITCH_CELL_TYPE: // switch
                returnView = mInflater.inflate(R.layout.sip_parameter_switch, parent, false);
                ((TextView) returnView.findViewById(R.id.label_parameter)).setText(mDataSource.getLabel(item));

                boolean isOn = NVXUtils.booleanValue(mDataSource.getValue(item));
                Switch switchView = ((Switch) returnView.findViewById(R.id.checkbox_parameter));
                if (SipAccountDataSource.invertedLogicKeys.contains(item.key))
                    isOn = !isOn;
                switchView.setChecked(isOn);
                switchView.setOnCheckedChangeListener(this);
                switchView.setTag(position);
                break;
            default:
                // Every other cell type is shown as a text cell.
                returnView = mInflater.inflate(R.layout.sip_parameter_text, parent, false);
                configureTextCell(returnView, item);
                break;
        }
        return returnView;
    }

    private void configureTextCell(View cell, SipAccountItem item) {

        ((TextView) cell.findViewById(R.id.label_parameter)).setText(mDataSource.getLabel(item));

        // Empty content shows the placeholder; the password key shows a fixed mask so the stored
        // password is never displayed; any other value is shown as it is.
        String content = mDataSource.getValue(item);
        if (NVXUtils.stringEmpty(content)) {
            ((TextView) cell.findViewById(R.id.edit_parameter)).setText(mDataSource.getPlaceHolder(item));
        }
        else
        // password
        if (item.key == SipAccountDataSource.PASSWORD_KEY) {
            ((TextView) cell.findViewById(R.id.edit_parameter)).setText("*****");
        } else {
            ((TextView) cell.findViewById(R.id.edit_parameter)).setText(mDataSource.getValue(item));
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        SipAccountItem item = getItem(position);
        // headers are not selectable
        return mDataSource.getCellType(item) != SipAccountDataSource.HEADER_TYPE;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // The tag is the position set in getView and is unboxed for getItem.
        Integer position = (Integer) view.getTag();
        SipAccountItem item = getItem(position);
        // isChecked is passed as shown on screen; no inversion for invertedLogicKeys is applied
        // here.
        mParent.onToggle(item.key, isChecked);
    }
}
