/*
 * Removes one favorite from CommonPopup when its remove icon is tapped, then refreshes the list
 * and saves the remaining favorites. It acts only while the adapter's listType is 3.
 */
package com.calritor.skytransceiver.popup;

import android.view.View;

import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.packet.FavoriteInfoPacket;

class FavoriteRemoveClickListener implements View.OnClickListener
{
    private final int position;
    final CommonPopupListAdapter adapter;

    FavoriteRemoveClickListener(CommonPopupListAdapter adapter, int position)
    {
        this.adapter = adapter;
        this.position = position;
    }

    public void onClick(View v)
    {
        switch (adapter.listType)
        {
        case 3: // favorites
            // position was fixed at bind time and indexes popup.favoriteChannels; an entry without
            // a channel packet throws here.
            String chUrl = ((FavoriteInfoPacket)adapter.popup.favoriteChannels.get(position)).channelPacket.chUrl;
            // If the removed favorite is the channel that is currently open, the add button is
            // re-enabled and the channel's flag is cleared so it can be added back.
            if (adapter.popup.currentChannel != null && chUrl.equals(adapter.popup.currentChannel.chUrl))
            {
                adapter.popup.btnAddFavorite.setEnabled(true);
                adapter.popup.currentChannel.isFavorite = false;
            }
            adapter.popup.favoriteChannels.remove(position);
            adapter.popup.listAdapter.notifyDataSetChanged();
            // Saved after the removal so the stored favorites match the list on screen.
            CommonPopup.saveFavoriteChannel(WalkieTalkie.instance, adapter.popup.favoriteChannels);
            break;
        }
    }
}
