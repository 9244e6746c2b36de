/*
 * Calls popup.showNotification for the server packet captured when its row was bound. It is
 * attached to the server row's action icon, which is visible only when that server has
 * notification text.
 */
package com.calritor.skytransceiver.popup;

import android.view.View;

import com.calritor.skytransceiver.packet.ServerInfoPacket;

class ServerInfoClickListener implements View.OnClickListener
{
    private final ServerInfoPacket packet;
    final CommonPopupListAdapter adapter;

    ServerInfoClickListener(CommonPopupListAdapter adapter, ServerInfoPacket packet)
    {
        this.adapter = adapter;
        this.packet = packet;
    }

    public void onClick(View v)
    {
        adapter.popup.showNotification(packet);
    }
}
