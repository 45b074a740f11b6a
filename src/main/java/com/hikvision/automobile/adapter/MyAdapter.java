/*
 * Turns a list of OptionsModel into item_option rows, each showing the option name and a check
 * mark only where the option's status is true. The list is held by reference, not copied, so the
 * caller's later changes to it appear on the next redraw.
 */
package com.hikvision.automobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.model.OptionsModel;

import java.util.List;

/**
 * Options of a camera setting (ParamsListActivity): each row shows the option and marks the one
 * whose status is set.
 */
public class MyAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<OptionsModel> list;

    public MyAdapter(Context context, List<OptionsModel> list) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old content, but both the name and the mark are set below on
        // every call, so nothing from its previous option is left.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_option, parent, false);
        }
        OptionsModel option = list.get(position);
        ((TextView) convertView.findViewById(R.id.tv_option_name)).setText(option.getOptionName());
        // INVISIBLE instead of GONE keeps the mark's space, so names stay aligned whether chosen
        // or not.
        convertView.findViewById(R.id.iv_option_chosen)
                .setVisibility(option.isStatus() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
