/*
 * Binds DrawerItem rows to views for a list. Each row is inflated from the layout id given to the
 * constructor, or a recycled row is reused, and its icon and label are then set from the item at
 * that position.
 */
package com.elsario.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsario.amaliadart.R;

import java.util.List;

// Shows each DrawerItem's icon and name in the given row layout
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A null convertView means there is no row to reuse. A recycled row still shows its old
        // item, so both the icon and the name must be set again each time.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
        }
        DrawerItem item = getItem(position);
        ((ImageView) view.findViewById(R.id.drawer_icon)).setImageResource(item.imgResID);
        ((TextView) view.findViewById(R.id.drawer_itemName)).setText(item.itemName);
        return view;
    }
}
