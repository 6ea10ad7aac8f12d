/*
 * Binds each ImageItem to a cell inflated from the layout passed in, which must hold views with
 * the ids title and image. Cells are reused when the grid passes one back, so each call sets both
 * the title and the picture again.
 */
package com.seltenia.PDDSVM;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each ImageItem's picture and title in a grid cell.
 */
public class GridViewAdapter extends ArrayAdapter<ImageItem> {
    private Context context;
    private int layoutResourceId;

    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated only when no recycled view is passed in.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
        }
        ImageItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
        ((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(item.getImage());
        return convertView;
    }
}
