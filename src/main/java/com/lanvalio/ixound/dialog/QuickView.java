/*
 * Builds and shows a quick-contact dialog with a row of call-track buttons (SIP, Skype, cellular)
 * and a list of the contact's phone numbers; tapping a number places a call over the selected
 * track and closes the dialog. rematch() can load a de-duplicated number list from a contacts
 * cursor, and recent() then inflates the dialog, picks the starting track and binds the list to
 * that shared state. Track clicks update mVoip and move the selection rectangle through
 * trackScroll(), and a list click reads mVoip to choose how to call, so recent() must run before
 * any click is handled.
 */
package com.lanvalio.ixound.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvalio.ixound.Configurator;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXPhoneUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom quick contact dialog builder.
 */
public class QuickView implements View.OnClickListener
{
   /**
    * Which tracks the dialog offers, set in the constructor; recent() may clear mHasCellular.
    */
   private boolean mHasSkype;
   private boolean mHasSip;
   private boolean mHasCellular;
   private AlertDialog mQuickDialog;
   private Context mContext;
   private String mUsername;
   private String mDisplayName;

   /**
    * The selected track, one of "sip", "skype" or "gsm"; onQuickListItemClick() uses it to choose
    * the call method.
    */
   private String mVoip;
   /**
    * Side length in pixels of each track button and of the selection rectangle; it stays 0 until
    * the first recent() call computes it.
    */
   private int mDimension;
   private FrameLayout mSipView;
   private FrameLayout mSkypeView;
   private FrameLayout mCellularView;
   /**
    * Position of each track button in the row, used as the multiplier for the rectangle's left
    * margin; the SIP and Skype indexes are -1 when that track is absent.
    */
   private int mSipIndex;
   private int mSkypeIndex;
   private int mCellularIndex;
   private View mSelectedTabRectangle;
   /**
    * Numbers shown in the list. rematch() fills it, or recent() creates a single entry if it is
    * still null.
    */
   private List<PhoneNumber> mNumbers;
   /**
    * Forwards list item clicks to onQuickListItemClick(), which requires the ListView cast to
    * succeed.
    */
   private final AdapterView.OnItemClickListener mOnQuickClickListener = 
                                                new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
         onQuickListItemClick((ListView) parent, v, position, id);
      }
   };

   /**
    * Track button size in density-independent pixels, converted to pixels in recent().
    */
   private static final int DIMENSION_DP = 52;

   /**
    * Default constructor.
    * 
    * @param context the context
    * @param sip true if SIP track is needed
    * @param skype true if Skype track is needed
    * @param cellular true if Cellular track is needed
    */
   public QuickView(final Context context, final boolean sip, final boolean skype,
                                                             final boolean cellular)
   {
      this.mHasSip = sip;
      this.mHasSkype = skype;
      this.mHasCellular = cellular;
      this.mContext = context;
   }

   /**
    * (Re)Initializes phone numbers list from cursor.
    * 
    * @param cursor the matching cursor
    */
   public void rematch(final Cursor cursor)
   {
      // Check if something came back
      if (cursor.moveToFirst()) {
         // Column indexes are looked up once, before the loop, and reused for every row.
         int phoneNumberIndex = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
         int phoneTypeIndex = cursor.getColumnIndex(CommonDataKinds.Phone.TYPE);
         int phoneLabelIndex = cursor.getColumnIndex(CommonDataKinds.Phone.LABEL);
         
         // The list is replaced only when the cursor has rows, so an empty cursor leaves the
         // previous list, or null, in place.
         mNumbers = new ArrayList<PhoneNumber>();
         while (!cursor.isAfterLast()) {
            String phoneNumber = cursor.getString(phoneNumberIndex);
            String phoneType;
            int type = cursor.getInt(phoneTypeIndex);
            // TYPE_CUSTOM rows carry their own text in LABEL; other types map to a standard
            // localized label resource.
            if (type == Phone.TYPE_CUSTOM) {
               // Get the custom label
               phoneType = cursor.getString(phoneLabelIndex);
            }
            else {
               // Get the label based on the type
               phoneType = mContext.getResources().getString(
                  CommonDataKinds.Phone.getTypeLabelResource(type));
            }
            PhoneNumber pn = new PhoneNumber(phoneNumber, phoneType);
            
            // Check if this item is unique
            boolean dup = false;
            // Linear scan, so building the list costs O(n²) in the row count. A row counts as a
            // duplicate only if its number matches an earlier one under NVXPhoneUtils.match and
            // its type label is equal, so the same number stored as both "Home" and "Work" is kept
            // twice.
            for (PhoneNumber store : mNumbers) {
               if (NVXPhoneUtils.getDefault().match(store.number, pn.number) &&
                                                    store.type.equals(pn.type)) {
                  dup = true;
                  break;
               }
            }
            if (!dup) {
               mNumbers.add(pn);
            }
            cursor.moveToNext();
         }
      }
   }
   
   /**
    * Shows the quick contact dialog for a recent call.
    */
   public void recent(final String username, final String displayname, final String voip,
                      final Uri contactPhotoUri)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
      LayoutInflater inflater = LayoutInflater.from(mContext);
      View layout = inflater.inflate(R.layout.quick_contact_dialog, null);
      if (layout != null) {

         mDisplayName = displayname;
         mUsername = username;

         // Contact photo
         if (contactPhotoUri != null) {
            ImageView photoView = (ImageView) layout.findViewById(R.id.contact_photo);
            // Passing true requests the high-resolution photo where available. The stream may be
            // null, which is why the close below is guarded.
            InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(
               mContext.getContentResolver(), contactPhotoUri, true);
            Bitmap photoImage = BitmapFactory.decodeStream(photoStream);
            photoView.setImageBitmap(photoImage);
            if (photoStream != null) {
               try {
                  photoStream.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         }
         
         // Contact name
         TextView displayNameView = (TextView) layout.findViewById(R.id.contact_displayname);
         displayNameView.setText(mDisplayName);
         
         // Tracks
         ViewGroup track = (ViewGroup) layout.findViewById(R.id.track);
         mSelectedTabRectangle = layout.findViewById(R.id.selected_tab_rectangle);
         int index = 0;
         // Reset to -1 on each call so a track that is now disabled cannot keep an index from an
         // earlier show.
         mSipIndex = -1;
         mSkypeIndex = -1;
         // Buttons are added in a fixed order (SIP, then Skype, then cellular), and index counts
         // only the tracks that are enabled. For example, with Skype and cellular only, Skype is 0
         // and cellular is 1.
         if (mHasSip) {
            mSipView = (FrameLayout) inflater.inflate(R.layout.quick_contact_track_button, null);
            if (mSipView != null) {
               ImageView icon = (ImageView) mSipView.findViewById(R.id.icon);
               icon.setImageResource(R.drawable.ic_track_ixound);
               mSipView.setOnClickListener(this);
               track.addView(mSipView);
            }
            mSipIndex = index;
            index++;
         }
         if (mHasSkype) {
            mSkypeView = (FrameLayout) inflater.inflate(R.layout.quick_contact_track_button, null);
            if (mSkypeView != null) {
               ImageView icon = (ImageView) mSkypeView.findViewById(R.id.icon);
               icon.setImageResource(R.drawable.ic_track_skype);
               mSkypeView.setOnClickListener(this);
               track.addView(mSkypeView);
            }
            mSkypeIndex = index;
            index++;
         }

         // Preference for cellular minimization
         if (Configurator.isMinimalCellular() && LemonDataExchange.getDefault().isConnected()) {
            // Minimal cellular: hide the cellular track while connected
            mHasCellular = false;
         }
         if (mHasCellular) {
            mCellularView = (FrameLayout) inflater.inflate(R.layout.quick_contact_track_button,
                                                           null);
            if (mCellularView != null) {
               ImageView icon = (ImageView) mCellularView.findViewById(R.id.icon);
               // The context is cast to Activity, so the cellular track needs the dialog to be
               // built from an Activity.
               PackageManager pckgMngr = ((Activity) mContext).getPackageManager();
               if (pckgMngr != null) {
                  icon.setImageDrawable(
                     LemonDataExchange.getDefault().telephoneAppInfo.loadIcon(pckgMngr));
               }
               mCellularView.setOnClickListener(this);
               track.addView(mCellularView);
            }
            mCellularIndex = index;
         }
         
         // Size adaptation
         if (mDimension == 0) {
            Configuration config = mContext.getResources().getConfiguration();
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            // Converts dp to pixels using the screen's height ratio. For example, with
            // heightPixels 1920 and screenHeightDp 640, the result is 52 × 1920 / 640 = 156 px.
            // Multiplying before dividing keeps the integer precision.
            mDimension = DIMENSION_DP * metrics.heightPixels / config.screenHeightDp;
         }
         if (mHasSip && mSipView != null) {
            LinearLayout.LayoutParams pars = 
               (LinearLayout.LayoutParams)mSipView.getLayoutParams();
            if (pars != null) {
               pars.height = mDimension;
               pars.width = mDimension;
               mSipView.setLayoutParams(pars);
            }
         }
         if (mHasSkype && mSkypeView != null) {
            LinearLayout.LayoutParams pars = 
               (LinearLayout.LayoutParams)mSkypeView.getLayoutParams();
            if (pars != null) {
               pars.height = mDimension;
               pars.width = mDimension;
               mSkypeView.setLayoutParams(pars);
            }
         }
         if (mHasCellular && mCellularView != null) {
            LinearLayout.LayoutParams pars = 
               (LinearLayout.LayoutParams)mCellularView.getLayoutParams();
            if (pars != null) {
               pars.height = mDimension;
               pars.width = mDimension;
               mCellularView.setLayoutParams(pars);
            }
         }

         this.mVoip = voip;
         
         // Tab scrolling
         if (voip.equals("sip") && mHasSip) {
            trackScroll(mSipIndex);
         }
         else if (voip.equals("skype") && mHasSkype) {
            trackScroll(mSkypeIndex);
         }
         else if (voip.equals("gsm") && mHasCellular) {
            trackScroll(mCellularIndex);
         }
         else {
            trackScroll(0); // Priority is given to the first track
            if (mSipIndex == 0) {
               this.mVoip = "sip";
            }
            else if (mSkypeIndex == 0) {
               this.mVoip = "skype";
            }
            else {
               this.mVoip = "gsm";
            }
         }

         // List of numbers
         if (mNumbers == null) {
            // Manually add the clicked number
            mNumbers = new ArrayList<PhoneNumber>();
            // The clicked username becomes the only entry. Its type is null, so the row shows no
            // type label.
            mNumbers.add(new PhoneNumber(username, null));
         }
         
         ListView quickListView = (ListView) layout.findViewById(R.id.list);
         // Lets focusable views inside a row receive focus instead of the row taking it.
         quickListView.setItemsCanFocus(true);
         quickListView.setAdapter(new BaseAdapter() {
            public int getCount() {
               return mNumbers.size();
            }
            public Object getItem(int position) {
               return mNumbers.get(position);
            }
            public long getItemId(int position) {
               return position;
            }
            // Reuses convertView when the list recycles a row, inflating a new row only when none
            // is given.
            public View getView(int position, View convertView, ViewGroup parent) {
               final PhoneNumber number = mNumbers.get(position);
               LayoutInflater inflater = LayoutInflater.from(mContext);
               final View resultView;
               
               if (convertView != null) {
                  resultView = convertView;
               }
               else {
                  resultView = inflater.inflate(R.layout.quickcontact_list_row, null);
               }
               if (resultView != null) {
                  // Number
                  TextView text1 = (TextView)resultView.findViewById(R.id.text1);
                  if (text1 != null) {
                     // The number that matches the clicked username is shown in bold and the
                     // others in normal weight. When mUsername is null the typeface is left as it
                     // is.
                     if (mUsername != null) {
                        if (NVXPhoneUtils.getDefault().match(number.number, mUsername)) {
                           text1.setTypeface(null, Typeface.BOLD);
                        }
                        else {
                           text1.setTypeface(null, Typeface.NORMAL);
                        }
                     }
                     text1.setText(NVXPhoneUtils.getDefault().format(number.number));
                     // The second text line is set only for entries with a type label.
                     if (number.type != null) {
                        TextView text2 = (TextView)resultView.findViewById(R.id.text2);
                        text2.setText(number.type);
                     }
                  }
               }
               return resultView;
            }
         });
         quickListView.setOnItemClickListener(mOnQuickClickListener);
         
         builder.setView(layout);
         
         mQuickDialog = builder.create();
         // Touching outside the dialog dismisses it without placing a call.
         mQuickDialog.setCanceledOnTouchOutside(true);
         mQuickDialog.show();
      }
   }
   
   /**
    * Moves the selection rectangle under the button at the given position. For example, with index
    * 2 and a 156 px size, the left margin becomes 312 px. It relies on mDimension having been
    * computed in recent().
    */
   private void trackScroll(final int index) {
      RelativeLayout.LayoutParams pars = 
         (RelativeLayout.LayoutParams)mSelectedTabRectangle.getLayoutParams();
      if (pars != null) {
         pars.leftMargin = mDimension * index;
         pars.width = mDimension;
         mSelectedTabRectangle.setLayoutParams(pars);
      }
   }

   @Override
   public void onClick(View view)
   {
      // Buttons are matched by reference against the views created in the latest recent() call.
      if (view == mSipView) {
         mVoip = "sip";
         trackScroll(mSipIndex);
      }
      else if (view == mSkypeView) {
         mVoip = "skype";
         trackScroll(mSkypeIndex);
      }
      else if (view == mCellularView) {
         mVoip = "gsm";
         trackScroll(mCellularIndex);
      }
   }
   
   /**
    * Quick list item click event.
    */
   public void onQuickListItemClick(ListView l, View v, int position, long id)
   {
      // Uses the position directly as an index into mNumbers, which backs the adapter one-to-one.
      PhoneNumber number = mNumbers.get(position);
      if (mVoip.equals("sip")) {
         // During an active call, the SIP and Skype tracks go through makeInCallAction, with the
         // flag pair true/false for SIP and false/true for Skype. The cellular track always places
         // a cellular call.
         if (CallManager.callActive()) {
            LemonDataExchange.getDefault().makeInCallAction(number.number, mDisplayName, true, false);
         }
         else {
            LemonDataExchange.getDefault().makeSipCall(number.number, mDisplayName);
         }
      }
      else if (mVoip.equals("skype")) {
         if (CallManager.callActive()) {
            LemonDataExchange.getDefault().makeInCallAction(number.number, mDisplayName, false, true);
         }
         else {
            LemonDataExchange.getDefault().makeSkypeCall(number.number, mDisplayName);
          }
      }
      else if (mVoip.equals("gsm")) {
         LemonDataExchange.getDefault().makeCellularCall(number.number);
      }
      // The dialog closes after every item click, whichever track handled it.
      mQuickDialog.cancel();
   }
   
   /**
    * One list entry. The type holds the display label, and is null for the manually added username
    * entry.
    */
   private class PhoneNumber
   {
      public String number;
      public String type;
      
      public PhoneNumber(final String number, final String type)
      {
         this.number = number;
         this.type = type;
      }
   }
}
