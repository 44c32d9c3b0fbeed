/*
 * Holds a single row's title view so it can be reused.
 */
package com.lanladex.android.view;

import android.widget.TextView;

final class TitleHolder {
    TextView titleView;
}
