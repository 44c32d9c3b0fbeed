/*
 * Holds one list row's title, subtitle and progress-bar views for reuse.
 */
package com.lanladex.android.view;

import android.widget.ProgressBar;
import android.widget.TextView;

final class ItemViewHolder  {
    
    TextView titleView;
    TextView subtitleView;
    ProgressBar progressBar;
}
