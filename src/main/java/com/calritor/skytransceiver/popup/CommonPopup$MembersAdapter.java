package com.calritor.skytransceiver.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter that shows each item of a list as the text of one row.
 */
public class CommonPopup$MembersAdapter extends BaseAdapter
{
    Context context;

    ArrayList items;

    private LayoutInflater inflater;
    TextView itemTextView;

    public CommonPopup$MembersAdapter(CommonPopup popup, Context _context, ArrayList _items)
    {
        this.context = _context;

        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = _items;
    }

    public int getCount()
    {
        return this.items.size();
    }

    public Object getItem(int position)
    {
        return this.items.get(position);
    }

    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0L;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row view is reused; a new one is inflated only when none is given.
        if (convertView == null)
            convertView = this.inflater.inflate(2130903059, parent, false);

        this.itemTextView = ((TextView)convertView.findViewById(2131361880));
        // Items must be Strings; any other type throws ClassCastException here.
        this.itemTextView.setText((String)getItem(position));

        return convertView;
    }
}
