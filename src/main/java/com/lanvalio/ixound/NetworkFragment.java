/*
 * Shows the device's IP and VLAN settings and sends the user's changes back through
 * LemonDataExchange. onCreateView fills the fields from cached shared preferences, decides between
 * DHCP and static mode and whether the screen is read-only, wires the text watchers and switches,
 * and snapshots the starting values into the mPrevious* fields. Between onResume and onPause the
 * fragment is the registered parameter listener, and onParameter refreshes the runtime values as
 * the device reports them. onClick compares the current values with the snapshots to decide what
 * changed, then writes either separate parameters (API version below 11) or one networkSet call,
 * and finishes the activity.
 */
package com.lanvalio.ixound;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXUtils;

import java.util.ArrayList;

/**
 * This Fragment allows you to view and modify the network and VLAN parameters of the device
 */
public class NetworkFragment extends Fragment implements View.OnClickListener,
        LemonDataExchange.OnParameterListener {

    /**
     * Keys this fragment subscribes to while resumed, each reported value arriving in onParameter.
     * The runtime keys carry the live addressing values and the two system keys carry the VLAN
     * parent and id.
     */
    private final static ArrayList<String> REQUEST_NETWORK_PARAMETERS = new ArrayList<>();

    static {
        REQUEST_NETWORK_PARAMETERS.add(":runtime:/netd/layers/ip/address");
        REQUEST_NETWORK_PARAMETERS.add(":runtime:/netd/layers/ip/prefixlen");
        REQUEST_NETWORK_PARAMETERS.add(":runtime:/netd/layers/ip/gateway");
        REQUEST_NETWORK_PARAMETERS.add(":runtime:/netd/layers/ip/dns");
        REQUEST_NETWORK_PARAMETERS.add(":system:/netd/layers/ip/parents");
        REQUEST_NETWORK_PARAMETERS.add(":system:/netd/layers/eth0_vlan/id");
    }

    /**
     * <p>Root view of this fragment</p>
     */
    private View mView;

    /**
     * True when the device marks networking read-only and the local override is off. It forces the
     * DHCP display and hides every control that could submit changes.
     */
    private boolean mReadOnly;

    private EditText editIp;
    private EditText editSubnet;
    private EditText editRouter;
    private EditText editDNS;
    private EditText editVlanId;

    /**
     * <p>Initial values (mPrevious*) and values being edited by the user.</p>
     */
    private String mPreviousIp;
    private String mPreviousSubnet;
    private String mPreviousRouter;
    private String mPreviousDNS;
    private String mIp;
    private String mSubnet;
    private String mRouter;
    private String mDNS;
    private String mVlanId;

    /**
     * Snapshots taken at the end of onCreateView, which onClick compares against. mDhcp true means
     * DHCP, so the DHCP switch's checked state is its inverse.
     */
    private boolean mPreviousDhcp;
    private boolean mPreviousVlan;
    private boolean mDhcp;
    private boolean mVlan;

    /**
     * Live values reported by the device. The editors show these while in DHCP mode, and
     * onParameter keeps them current.
     */
    private String mRuntimeIp;
    private String mRuntimeSubnet;
    private String mRuntimeRouter;
    private String mRuntimeDNS;
    private String mPreviousVlanId;

    /**
     * Set by every text change in the related editors, code-driven ones included, and by the
     * switches. onClick clears them when the final values match the snapshots, so they only mean
     * that something may have changed.
     */
    private boolean didEditIp;
    private boolean didEditVlan;

    /**
     * True while code writes into the editors, so the text watchers do not copy that text into
     * mIp, mSubnet, mRouter, mDNS or mVlanId.
     */
    private boolean programmaticEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_network, container, false);

        String value;
        SharedPreferences prefs = IxoundApplication.getPrefs();
        // Stored addressing mode; only the exact value "dhcp" selects DHCP below.
        value = prefs.getString(":system:/netd/layers/ip/mode", "");
        mRuntimeIp = prefs.getString(":runtime:/netd/layers/ip/address", "");
        // VLAN counts as on only when the IP layer's parent is exactly "eth0_vlan"; any other
        // value, or a missing one, means off.
        mVlan = prefs.getString(":system:/netd/layers/ip/parents", "").equals("eth0_vlan");
        int bitLen = NVXUtils.safeParseInt(
                prefs.getString(":runtime:/netd/layers/ip/prefixlen", ""));
        mRuntimeSubnet = NVXUtils.networkMaskFromBitLen(bitLen);
        mRuntimeRouter = prefs.getString(":runtime:/netd/layers/ip/gateway", "");
        mRuntimeDNS = prefs.getString(":runtime:/netd/layers/ip/dns", "");
        mVlanId = prefs.getString(":system:/netd/layers/eth0_vlan/id", "");

        mReadOnly = NVXUtils.booleanValue(prefs.getString(":system:/ep/ixound/network_readonly", "false"));
        // When the override key is true, editing is allowed even if the device reports networking
        // as read-only.
        boolean override =  NVXUtils.booleanValue(prefs.getString(":ixound:/override/network_readonly", "false"));
        if (override)
            mReadOnly = false;
        // Read-only mode is shown as DHCP so the address editors end up disabled. Below API
        // version 11, DHCP starts the editable values empty and static starts them from the
        // runtime values.
        if (value.equals("dhcp") || mReadOnly) {
            if (LemonDataExchange.getDefault().getApiVersion() < 11) {
                mIp = "";
                mSubnet = "";
                mRouter = "";
                mDNS = "";
            }
            mDhcp = true;
        } else {
            if (LemonDataExchange.getDefault().getApiVersion() < 11) {
                mIp = mRuntimeIp;
                mSubnet = mRuntimeSubnet;
                mRouter = mRuntimeRouter;
                mDNS = mRuntimeDNS;
            }
            mDhcp = false;
        }

        // From API version 11 the editable values come from the stored system configuration in
        // either mode, replacing whatever was set above.
        if (LemonDataExchange.getDefault().getApiVersion() >= 11) {
            mIp = prefs.getString(":system:/netd/layers/ip/address", "");
            String prefixLen = prefs.getString(":system:/netd/layers/ip/prefixlen", "");
            // An empty stored prefix gives an empty mask instead of being parsed and converted.
            if (prefixLen.equals(""))
                mSubnet = "";
            else
                mSubnet = NVXUtils.networkMaskFromBitLen(NVXUtils.safeParseInt(prefixLen));
            mRouter = prefs.getString(":system:/netd/layers/ip/gateway", "");
            mDNS = prefs.getString(":system:/netd/layers/ip/dns", "");
        }

        value = prefs.getString(":ixound:/network", "");
        // When the cached network state equals the not-connected string, the runtime values are
        // blanked so the editors show nothing stale.
        if (value.equals(IxoundApplication.getInstance().getString(R.string.pref_system_network_not_connected))) {
            mRuntimeIp = "";
            mRuntimeSubnet = "";
            mRuntimeRouter = "";
            mRuntimeDNS = "";
        }

        // Held true for the rest of setup and cleared just before returning.
        programmaticEdit = true;

        //IP Address
        editIp = (EditText)mView.findViewById(R.id.edit_net_ip_address);
        // The editor starts with the runtime value, not mIp; mIp reaches the editor only when the
        // DHCP switch is turned to static. The watcher is attached after setText, so this initial
        // text fires no callback.
        editIp.setText(mRuntimeIp);
        editIp.setEnabled(!mDhcp);
        editIp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only user typing updates mIp, but didEditIp is set either way.
                if (!programmaticEdit)
                    mIp = s.toString();
                didEditIp = true;
            }
        });

        //Subnet Mask
        editSubnet = (EditText)mView.findViewById(R.id.edit_net_sub_mask);
        editSubnet.setText(mRuntimeSubnet);
        editSubnet.setEnabled(!mDhcp);
        editSubnet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!programmaticEdit)
                    mSubnet = s.toString();
                didEditIp = true;
            }
        });

        //Router
        editRouter = (EditText)mView.findViewById(R.id.edit_net_router);
        editRouter.setText(mRuntimeRouter);
        editRouter.setEnabled(!mDhcp);
        editRouter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!programmaticEdit)
                    mRouter = s.toString();
                didEditIp = true;
            }
        });

        //DNS
        editDNS = (EditText)mView.findViewById(R.id.edit_net_dns);
        editDNS.setText(mRuntimeDNS);
        editDNS.setEnabled(!mDhcp);
        editDNS.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!programmaticEdit)
                    mDNS = s.toString();
                didEditIp = true;
            }
        });

        //VLAN Id
        editVlanId = (EditText)mView.findViewById(R.id.edit_net_vlan_id);
        editVlanId.setText(mVlanId);
        // The VLAN id is editable only when VLAN is on and the screen is not read-only.
        editVlanId.setEnabled(mVlan && !mReadOnly);
        editVlanId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!programmaticEdit)
                    mVlanId = s.toString();
                didEditVlan = true;
            }
        });

        //Button to change the DHCP mode from USER
        Switch dhcpSwitch = (Switch)mView.findViewById(R.id.net_dhcp_nswitch);
        // Checked means static addressing, the inverse of mDhcp. setChecked runs before the
        // listener is attached, so no callback fires here.
        dhcpSwitch.setChecked(!mDhcp);
        dhcpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Guarding these setText calls keeps mIp and the other edited values intact;
                // otherwise turning to DHCP would copy the runtime values into the static
                // configuration.
                programmaticEdit = true;
                if (isChecked) {
                    editIp.setText(mIp);
                    editSubnet.setText(mSubnet);
                    editRouter.setText(mRouter);
                    editDNS.setText(mDNS);
                } else {
                    // Returning to DHCP shows the runtime values and marks an address change,
                    // which onClick clears if DHCP was also the starting mode.
                    editIp.setText(mRuntimeIp);
                    editSubnet.setText(mRuntimeSubnet);
                    editRouter.setText(mRuntimeRouter);
                    editDNS.setText(mRuntimeDNS);
                    didEditIp = true;
                }
                editIp.setEnabled(isChecked);
                editSubnet.setEnabled(isChecked);
                editRouter.setEnabled(isChecked);
                editDNS.setEnabled(isChecked);
                mDhcp = !isChecked;
                programmaticEdit = false;
            }
        });

        //Button to enable or disable VLAN from USER
        Switch vlanSwitch = (Switch)mView.findViewById(R.id.net_vlan_switch);
        vlanSwitch.setChecked(mVlan);
        vlanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle marks a VLAN change; onClick clears it when the final state and id
                // match the snapshots.
                editVlanId.setEnabled(isChecked);
                mVlan = isChecked;
                didEditVlan = true;
            }
        });

        //Remember the initial values to detect changes later

        mPreviousIp = mIp;
        mPreviousSubnet = mSubnet;
        mPreviousRouter = mRouter;
        mPreviousDNS = mDNS;
        mPreviousDhcp = mDhcp;

        mPreviousVlan = mVlan;
        mPreviousVlanId = mVlanId;

        //Save and close this fragment View
        View input = mView.findViewById(R.id.network_done);
        // In read-only mode the DHCP and VLAN settings and the Done button are hidden, and no
        // click listener is attached, so nothing is submitted from this screen.
        if (mReadOnly) {
            View button = mView.findViewById(R.id.network_dhcp_setting);
            button.setVisibility(View.INVISIBLE);
            button = mView.findViewById(R.id.network_vlan_setting);
            button.setVisibility(View.INVISIBLE);
            button = input;
            button.setVisibility(View.INVISIBLE);
        } else {
            input.setOnClickListener(this);
        }

        programmaticEdit = false;

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregistration in onPause, so onParameter runs only while the screen is
        // resumed.
        LemonDataExchange.getDefault().registerParameterListener(this, REQUEST_NETWORK_PARAMETERS);
    }

    @Override
    public void onPause() {
        super.onPause();
        LemonDataExchange.getDefault().unregisterParameterListener();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.network_done) {

            //Change flag if we need to change the DHCP parameters after receive a 'Done' event
            if (mPreviousDhcp && mDhcp) {
                didEditIp = false;
            } else if (!mPreviousDhcp && !mDhcp) {
                // When static before and after, the address change is dropped only if all four
                // fields equal their snapshots. Example: if only the DNS differs, the count
                // reaches 3 and didEditIp keeps the value the watchers set.
                int unchangedFields = 0;
                if (mPreviousDNS.equals(mDNS))
                    unchangedFields++;
                if (mPreviousIp.equals(mIp))
                    unchangedFields++;
                if (mPreviousRouter.equals(mRouter))
                    unchangedFields++;
                if (mPreviousSubnet.equals(mSubnet))
                    unchangedFields++;
                if (unchangedFields == 4)
                    didEditIp = false;
            }

            //Change flag if we need to change the VLAN parameters after receive a 'Done' event
            if (!mPreviousVlan && !mVlan) {
                didEditVlan = false;
            } else if (mPreviousVlan && mVlan && mPreviousVlanId.equals(mVlanId)) {
                didEditVlan = false;
            }

            //Save the system network parameters
            if (LemonDataExchange.getDefault().getApiVersion() < 11) {
                if (didEditIp) {
                    if (mDhcp) {
                        // DHCP mode clears the static address, prefix, gateway and DNS on the
                        // device.
                        LemonDataExchange.getDefault().setParameter(":system:/netd/layers/ip/mode", "dhcp");
                        LemonDataExchange.getDefault().networkStatus(R.string.pref_system_network_reboot);

                        LemonDataExchange.getDefault().setParameter(":system:/netd/layers/ip/address", "");
                        LemonDataExchange.getDefault().setParameter(":system:/netd/layers/ip/prefixlen", "");
                        LemonDataExchange.getDefault().setParameter(":system:/netd/layers/ip/gateway", "");
                        LemonDataExchange.getDefault().setParameter(":system:/netd/layers/ip/dns", "");
                    } else {
                        // The address and mask must be valid, while router covers both the DNS and
                        // the gateway, either of which may be empty. Example: an empty DNS and an
                        // empty gateway leave router true. If any check fails, nothing is written
                        // and the activity still finishes.
                        boolean ip = NVXUtils.isIpAddressValid(mIp);
                        boolean subnet = NVXUtils.isIpAddressValid(mSubnet);
                        boolean router = true;
                        if (mDNS.length() > 0)
                            router = NVXUtils.isIpAddressValid(mDNS);
                        if (mRouter.length() > 0)
                            router = router && NVXUtils.isIpAddressValid(mRouter);

                        if (ip && subnet && router) {
                            LemonDataExchange.getDefault().setParameter(":system:/netd/layers/ip/mode", "static");

                            LemonDataExchange.getDefault().setParameter(":system:/netd/layers/ip/address", mIp);
                            // Each value is also mirrored into the cached runtime preference, so
                            // the next onCreateView reads it.
                            IxoundApplication.storeInSharedPreference(":runtime:/netd/layers/ip/address", mIp);

                            // The mask is sent as a decimal prefix-length string built from
                            // bitLenFromMask.
                            String str = String.format("%d", NVXUtils.bitLenFromMask(mSubnet));
                            LemonDataExchange.getDefault().setParameter(":system:/netd/layers/ip/prefixlen", str);
                            IxoundApplication.storeInSharedPreference(":runtime:/netd/layers/ip/prefixlen", str);

                            LemonDataExchange.getDefault().setParameter(":system:/netd/layers/ip/gateway", mRouter);
                            IxoundApplication.storeInSharedPreference(":runtime:/netd/layers/ip/gateway", mRouter);

                            LemonDataExchange.getDefault().setParameter(":system:/netd/layers/ip/dns", mDNS);
                            IxoundApplication.storeInSharedPreference(":runtime:/netd/layers/ip/dns", mDNS);
                            LemonDataExchange.getDefault().networkStatus(R.string.pref_system_network_reboot);
                        }
                    }
                }
                if (didEditVlan) {
                    // The id must be numeric and below 4096 even when VLAN is being turned off; a
                    // failing id drops the whole VLAN update, parent change included.
                    if (NVXUtils.isNumberValid(mVlanId) && NVXUtils.safeParseInt(mVlanId) < 4096) {
                        String value;
                        if (mVlan)
                            value = "eth0_vlan";
                        else
                            value = "eth0";
                        LemonDataExchange.getDefault().setParameter(":system:/netd/layers/ip/parents", value);
                        IxoundApplication.storeInSharedPreference(":system:/netd/layers/ip/parents", value);

                        LemonDataExchange.getDefault().setParameter(":system:/netd/layers/eth0_vlan/id", mVlanId);
                        IxoundApplication.storeInSharedPreference(":system:/netd/layers/eth0_vlan/id", mVlanId);
                        LemonDataExchange.getDefault().networkStatus(R.string.pref_system_network_reboot);
                    }
                }
            } else {
                //Check data to commit
                boolean ip = NVXUtils.isIpAddressValid(mIp);
                boolean subnet = NVXUtils.isIpAddressValid(mSubnet);

                // A mode change always decides whether to send. Moving to DHCP always sends;
                // moving to static sends only with a valid address and mask, overriding the
                // earlier comparison. A switch refused that way keeps DHCP for a VLAN change.
                if (mDhcp != mPreviousDhcp) {
                    if (mDhcp) {
                        didEditIp = true;
                    } else {
                        didEditIp = ip && subnet;
                    }
                }
                // Example: DHCP at the start, then switched to static with an invalid address.
                // didEditIp becomes false, so dhcp = false || (true && true) = true, and any VLAN
                // change is sent in DHCP mode.
                boolean dhcp = mDhcp || (mPreviousDhcp && !didEditIp);

                // A single networkSet call carries both the VLAN and the address settings, so
                // either kind of change sends the full set.
                if (didEditIp || didEditVlan) {
                    SharedPreferences prefs = IxoundApplication.getPrefs();
                    String value;
                    ContentValues params = new ContentValues();
                    // An invalid id falls back to the stored parent and id (defaults "eth0" and
                    // "0"), so a VLAN toggle with a bad id is not applied.
                    if (NVXUtils.isNumberValid(mVlanId) && NVXUtils.safeParseInt(mVlanId) < 4096) {
                        if (mVlan)
                            value = "eth0_vlan";
                        else
                            value = "eth0";
                        params.put("ip_parent", value);
                        params.put("vlan_id", mVlanId);
                    } else {
                        params.put("ip_parent",
                                prefs.getString(":system:/netd/layers/ip/parents", "eth0"));
                        params.put("vlan_id",
                                prefs.getString(":system:/netd/layers/eth0_vlan/id", "0"));
                    }
                    // Static settings are sent only in static mode; in DHCP the params hold just
                    // the VLAN keys. An invalid field falls back to its stored system value, while
                    // an empty DNS or gateway is sent empty. Example: gateway "abc" sends the
                    // stored gateway, and gateway "" sends "".
                    if (!dhcp) {
                        if (ip) {
                            params.put("address", mIp);
                        } else {
                            params.put("address",
                                    prefs.getString(":system:/netd/layers/ip/address", ""));
                        }
                        if (subnet) {
                            value = String.format("%d", NVXUtils.bitLenFromMask(mSubnet));
                            params.put("prefixlen", value);
                        } else {
                            params.put("prefixlen",
                                    prefs.getString(":system:/netd/layers/ip/prefixlen", ""));
                        }
                        if (mDNS.length() > 0 && !NVXUtils.isIpAddressValid(mDNS)) {
                            params.put("dns",
                                    prefs.getString(":system:/netd/layers/ip/dns", ""));
                        } else {
                            params.put("dns", mDNS);
                        }
                        if (mRouter.length() > 0 && !NVXUtils.isIpAddressValid(mRouter)) {
                            params.put("gateway",
                                    prefs.getString(":system:/netd/layers/ip/gateway", ""));
                        } else {
                            params.put("gateway", mRouter);
                        }
                    }
                    LemonDataExchange.getDefault().networkSet(dhcp, params);
                }
            }
            // The activity closes after every Done click, whether or not anything was valid or
            // sent.
            getActivity().finish();
        }
    }

    @Override
    public void onParameter(String key, String value) {
        // Null keys or values are ignored without touching any state.
        if (key == null || value == null)
            return;

        // Stops the text watchers from copying device values into the edited fields, though they
        // still set didEditIp and didEditVlan.
        programmaticEdit = true;

        //Update the values and fields from the parameters received from the device
        if (key.equals(":runtime:/netd/layers/ip/address")) {
            mRuntimeIp = value;
            // Runtime values reach the editors only in DHCP mode; in static mode the editors keep
            // the user's values.
            if (mDhcp && editIp != null)
                editIp.setText(mRuntimeIp);
        }else if (key.equals(":runtime:/netd/layers/ip/prefixlen")) {
            int bitLen = NVXUtils.safeParseInt(value);
            mRuntimeSubnet = NVXUtils.networkMaskFromBitLen(bitLen);
            if (mDhcp && editSubnet != null)
                editSubnet.setText(mRuntimeSubnet);
        } else if (key.equals(":runtime:/netd/layers/ip/gateway")) {
            mRuntimeRouter = value;
            if (mDhcp && editRouter != null)
                editRouter.setText(mRuntimeRouter);
        } else if (key.equals(":runtime:/netd/layers/ip/dns")) {
            mRuntimeDNS = value;
            if (mDhcp && editDNS != null)
                editDNS.setText(mRuntimeDNS);
        } else if (key.equals(":system:/netd/layers/ip/parents")) {
            // Device-reported VLAN state also updates the snapshot so it is not counted as a user
            // change. If the checked state changes, the switch listener runs, setting didEditVlan
            // and the id editor's enabled state.
            mVlan = value.equals("eth0_vlan");
            mPreviousVlan = mVlan;
            Switch vlanSwitch = (Switch)mView.findViewById(R.id.net_vlan_switch);
            if (vlanSwitch != null)
                vlanSwitch.setChecked(mVlan);
        } else if (key.equals(":system:/netd/layers/eth0_vlan/id")) {
            // The snapshot follows the device value, so onClick clears didEditVlan when VLAN is on
            // at both points and the id still matches.
            mVlanId = value;
            mPreviousVlanId = value;
            if (editVlanId != null)
                editVlanId.setText(mVlanId);
        } else if (key.equals(":runtime:/netd/layers/ip/state")) {
            // In DHCP mode any state other than "RUNNING" blanks the editors, while the runtime
            // fields keep their last values.
            if (mDhcp && !value.equals("RUNNING")) {
                editIp.setText("");
                editSubnet.setText("");
                editRouter.setText("");
                editDNS.setText("");
            }
        }

        programmaticEdit = false;
    }
}
