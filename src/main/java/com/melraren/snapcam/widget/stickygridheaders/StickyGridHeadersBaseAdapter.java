/*
 * Adapter contract for a grid with explicit sections: the header count, each header's item count,
 * and each header's view.
 */
package com.melraren.snapcam.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter {

    int getNumHeaders();

    int getCountForHeader(int header);

    View getHeaderView(int position, View convertView, ViewGroup parent);

}
