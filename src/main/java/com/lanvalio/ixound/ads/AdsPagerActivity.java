/*
 * Pages through the ViewFlipper's children with the Next button. The activity closes after the
 * last page, on DismissConnectionEvent, or on resume if LemonDataExchange already reports a
 * connection. onEventMainThread follows the EventBus naming convention, so once this object is
 * registered the bus calls it on the main thread.
 */
package com.lanvalio.ixound.ads;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.lanvalio.ixound.NVXBaseActivity;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;

/**
 * The connection view shown at start while the base is not connected: helper pages telling how to
 * connect the phone, paged with Next. It closes after the last page, on Back, or as soon as the
 * base connects.
 */
public class AdsPagerActivity extends NVXBaseActivity {

    private ViewFlipper mPages;
    private Button mNext;

    public void onEventMainThread(NVXEvent.DismissConnectionEvent event) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ads_pager);
        mPages = (ViewFlipper) findViewById(R.id.ads_pages);
        mNext = (Button) findViewById(R.id.ads_next);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The base may have connected while this screen was away.
        if (LemonDataExchange.getDefault().isConnected()) {
            finish();
        }
    }

    /**
     * Called from the layout's Next button. With 3 pages: a tap on page 0 shows page 1; a tap on
     * page 1 shows page 2 and relabels the button OK; a tap on page 2 finishes.
     */
    public void onNext(View view) {
        int last = mPages.getChildCount() - 1;
        if (mPages.getDisplayedChild() < last) {
            mPages.showNext();
            if (mPages.getDisplayedChild() == last) {
                mNext.setText(android.R.string.ok);
            }
        } else {
            finish();
        }
    }
}
