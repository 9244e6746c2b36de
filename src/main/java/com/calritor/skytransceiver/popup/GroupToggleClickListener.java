/*
 * Expands or collapses one group of CommonPopup's expandable list from the row's right icon, based
 * on the expanded state captured when the row was bound. When the row is bound again it gets a new
 * listener holding the new state.
 */
package com.calritor.skytransceiver.popup;

import android.view.View;

class GroupToggleClickListener implements View.OnClickListener
{
    private final boolean expanded;
    private final int groupPosition;
    final CommonPopupListAdapter adapter;

    GroupToggleClickListener(CommonPopupListAdapter adapter, boolean expanded, int groupPosition)
    {
        this.adapter = adapter;
        this.expanded = expanded;
        this.groupPosition = groupPosition;
    }

    public void onClick(View v)
    {
        if (expanded)
        {
            adapter.popup.expandableServerList.collapseGroup(groupPosition);
        } else
        {
            adapter.popup.expandableServerList.expandGroup(groupPosition);
        }
    }
}
