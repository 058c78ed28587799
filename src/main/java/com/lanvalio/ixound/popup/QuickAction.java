/*
 * Builds a focusable popup whose content is a LinearLayout track of TextView rows, one per added
 * item, laid out in the orientation given at construction. Each row's click handler captures its
 * insertion position and action id, calls the item listener if one is set, then dismisses the
 * window. show records the anchor so GetBaseView can return it later, and dismiss listeners are
 * handed straight to the PopupWindow, so they run however the popup closes.
 */
package com.lanvalio.ixound.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup anchored to a view, listing action items. Tapping an item tells the listener, then
 * closes the popup; the dismiss listener runs on every close.
 */
public class QuickAction {

    private final Context mContext;
    private final PopupWindow mWindow;
    private final LinearLayout mTrack;
    private OnActionItemClickListener mItemClickListener;
    private View mAnchor;
    /**
     * Next row position, incremented on each add and never reset: the first item added gets 0, the
     * third gets 2, whatever their action ids.
     */
    private int mChildPos;

    /**
     * @param orientation LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL (1)
     */
    public QuickAction(Context context, int orientation) {
        mContext = context;
        mTrack = new LinearLayout(context);
        mTrack.setOrientation(orientation);
        // The final true makes the window focusable, so it takes key events such as back.
        mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside close the popup.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        mWindow.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem action) {
        // Copied into finals so the anonymous listener keeps this row's own position and id rather
        // than later values.
        final int pos = mChildPos++;
        final int actionId = action.mActionId;
        TextView item = new TextView(mContext);
        item.setText(action.mTitle);
        item.setTextColor(Color.WHITE);
        item.setTextSize(18);
        item.setPadding(32, 24, 32, 24);
        item.setCompoundDrawablesWithIntrinsicBounds(action.mIcon, null, null, null);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dismiss, while the caller still holds this popup.
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
                }
                dismiss();
            }
        });
        // Rows appear in the order added, so a row's on-screen index equals its pos.
        mTrack.addView(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    /**
     * @param style 0 for no animation, any other value for the platform's grow/fade animation
     */
    public void setAnimStyle(int style) {
        mWindow.setAnimationStyle(style == 0 ? 0 : android.R.style.Animation_Dialog);
    }

    public void show(View anchor) {
        mAnchor = anchor;
        // The anchor is stored before showing, so GetBaseView returns null only until the first
        // show.
        mWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    /**
     * @return the view the popup was last shown on
     */
    public View GetBaseView() {
        return mAnchor;
    }

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }
}
