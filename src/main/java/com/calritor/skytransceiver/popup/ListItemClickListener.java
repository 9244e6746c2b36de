/*
 * Handles a tap on a row of CommonPopup's list and ends the selection according to the adapter's
 * listType. A server is checked against the app's major version before it goes to
 * returnServerResult. A channel finishes the popup with its index from pttContext3, and a favorite
 * finishes it with its FavoriteInfoPacket in a Bundle. Both finishing cases return -1, the value
 * of Activity.RESULT_OK.
 */
package com.calritor.skytransceiver.popup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.ServerInfoPacket;

class ListItemClickListener implements View.OnClickListener
{
    private final int position;
    final CommonPopupListAdapter adapter;

    ListItemClickListener(CommonPopupListAdapter adapter, int position)
    {
        this.adapter = adapter;
        this.position = position;
    }

    public void onClick(View v)
    {
        Logger.debug(wtConst.TAGS, (new StringBuilder()).append("listType = ").append(adapter.listType).toString());
        switch (adapter.listType)
        {
        case 0: // servers
            Logger.debug(wtConst.TAGS, "POPUP_SERVER_SEARCH");
            String appVerStr = adapter.popup.getResources().getString(R.string.app_version);
            // The version check runs only when app_version contains a dot; otherwise the server is
            // accepted.
            if (appVerStr.contains("."))
            {
                // Only the part before the first dot is compared. With app_version 3.2, a server
                // with nMinVersion 4 opens the error popup while one with 3 proceeds; a
                // non-numeric first part makes parseInt throw.
                String appVer[] = appVerStr.split("\\.");
                // the server requires a newer major app version
                if (((ServerInfoPacket)adapter.popup.serverInfoList.get(position)).nMinVersion > Integer.parseInt(appVer[0]))
                {
                    Intent intent = new Intent(adapter.popup, com.calritor.skytransceiver.popup.OneButtonAlertPopup.class);
                    intent.putExtra("message", adapter.popup.getString(R.string.error_version));
                    // This branch opens the alert for a result with request code 8 and returns no
                    // server.
                    adapter.popup.startActivityForResult(intent, 8);
                    adapter.popup.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else
                {
                    // Reads popup.serverInfoList rather than adapter.serverList, so both must hold
                    // the servers in the same order.
                    adapter.popup.returnServerResult((ServerInfoPacket)adapter.popup.serverInfoList.get(position));
                }
            } else
            {
                adapter.popup.returnServerResult((ServerInfoPacket)adapter.popup.serverInfoList.get(position));
            }
            break;

        case 2: // channels
        {
            ChannelInfoPacket channelInfo = (ChannelInfoPacket)adapter.channelList.get(position);
            if (channelInfo != null)
            {
                // The result is the channel's index as found by its URL in pttContext3, not its
                // row position.
                int favoritePosition = adapter.popup.pttContext3.findChannelIndexFromChUrl(channelInfo.chUrl);
                Intent intent = new Intent();
                intent.putExtra(wtConst.RESULT, favoritePosition);
                adapter.popup.setResult(-1, intent);
                adapter.popup.finish();
            }
            break;
        }

        case 3: // favorites
        {
            Bundle bundle = new Bundle();
            // The favorite is cast to Parcelable and passed under FAVORITE_INFO, so an entry that
            // is not Parcelable throws here.
            bundle.putParcelable("FAVORITE_INFO", (Parcelable)adapter.popup.favoriteChannels.get(position));
            Intent intent = new Intent();
            intent.putExtra(wtConst.RESULT, bundle);
            adapter.popup.setResult(-1, intent);
            adapter.popup.finish();
            break;
        }
        }
    }
}
