/*
 * Holds a list row's icon and two text views so lookups happen once.
 */
package ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {
    ImageView thumb;
    TextView firstLine;
    TextView secondLine;

    private ViewHolder() {}

    ViewHolder(byte unused) {
        this();
    }
}
