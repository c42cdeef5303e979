package com.dorvodex.carkit.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * A list adapter whose rows are grouped under headers: rows with the same header id share one.
 */
public interface StickyGridHeadersSimpleAdapter {
    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
