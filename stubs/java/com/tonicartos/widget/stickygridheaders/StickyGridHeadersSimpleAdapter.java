/*
 * Stand-in for StickyGridHeadersSimpleAdapter of the StickyGridHeaders library: an adapter whose
 * consecutive items with the same header id form a section under one header view.
 */
package com.tonicartos.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersSimpleAdapter extends ListAdapter {
    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
