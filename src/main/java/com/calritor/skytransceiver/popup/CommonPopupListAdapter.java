/*
 * Backs an expandable list in CommonPopup that shows one of three kinds of entry, fixed by
 * listType: servers (0), channels (2) or favorites (3). Each group row shows an entry's name and
 * icons, and its single child row shows the entry's description. Both rows prefer the text
 * localized for PlayerService.lang and fall back to the default field when that is null or empty.
 * The owner must call the matching setter before the list is shown, because the count and view
 * methods read only the current type's list and throw on null. Row taps go to small listener
 * classes that hold this adapter and a position and act on the popup's fields.
 */
package com.calritor.skytransceiver.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.FavoriteInfoPacket;
import com.calritor.skytransceiver.packet.ServerInfoPacket;
import com.calritor.skytransceiver.service.PlayerService;

import java.util.List;

class CommonPopupListAdapter extends BaseExpandableListAdapter {
    /**
     * Owner popup; the click listeners reach its fields and methods through this reference.
     */
    final CommonPopup popup;

    Context context;
    List serverList;
    List channelList;
    List favoriteList;
    /**
     * Shared across calls and overwritten by every getGroupView and getChildView, so it only
     * refers to the row bound most recently.
     */
    PopupItemViewHolder holder;
    /**
     * Any value other than 0, 2 or 3 gives zero groups and leaves rows unfilled.
     */
    int listType;
    private LayoutInflater inflater;

    public CommonPopupListAdapter(CommonPopup popup1, Context context1,
            int type) {
        super();

        popup = popup1;

        channelList = null;
        favoriteList = null;
        serverList = null;

        holder = null;
        // The -1 is replaced by type a few lines down.
        listType = -1;

        context = context1;
        listType = type;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Empties the lists in place, and each null list is skipped. The setters store the caller's
     * reference, so the caller's lists are emptied too.
     */
    public void clearLists() {
        if (channelList != null)
            channelList.clear();
        if (favoriteList != null)
            favoriteList.clear();
        if (serverList != null)
            serverList.clear();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Child rows are built straight from the group's entry in getChildView, so no child object
        // or id is exposed.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        String descriptionString = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.popup_item_description, parent, false);
            holder = new PopupItemViewHolder(popup, convertView);
            holder.valueText();
            convertView.setTag(holder);
        } else {
            holder = (PopupItemViewHolder) convertView.getTag();
        }

        // The description is read from the group's own entry, since each group has exactly one
        // child.
        switch (listType) {
        case 0: // servers
            descriptionString = ((ServerInfoPacket) serverList.get(groupPosition)).serverDescriptionLocal
                    .get(PlayerService.lang);
            if (descriptionString == null || descriptionString.length() == 0)
                descriptionString = ((ServerInfoPacket) serverList.get(groupPosition)).server_description;

            holder.valueText.setText(descriptionString);

            break;
        case 2: // channels
            descriptionString = ((ChannelInfoPacket) channelList.get(groupPosition)).descriptionLocal
                    .get(PlayerService.lang);
            if (descriptionString == null || descriptionString.length() == 0)
                descriptionString = ((ChannelInfoPacket) channelList.get(groupPosition)).description;

            holder.valueText.setText(descriptionString);

            break;
        case 3: // favorites
            // A favorite with no channel packet leaves descriptionString null, which blanks the
            // row text.
            ChannelInfoPacket favChannel = ((FavoriteInfoPacket) favoriteList.get(groupPosition)).channelPacket;
            if (favChannel != null) {
                descriptionString = favChannel.descriptionLocal.get(PlayerService.lang);
                if (descriptionString == null || descriptionString.length() == 0)
                    descriptionString = favChannel.description;
            }

            holder.valueText.setText(descriptionString);

            break;

        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child, the description row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        int ret = 0;

        switch (listType) {
        case 0: // servers
            ret = serverList.size();
            break;
        case 2: // channels
            ret = channelList.size();
            break;
        case 3: // favorites
            ret = favoriteList.size();
            break;

        }

        return ret;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        // The view lookups cached here match what each type binds below: favorites use leftIcon,
        // label and subLabel, and the other types use nameText.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.popup_item_name, parent, false);
            holder = new PopupItemViewHolder(popup, convertView);

            holder.rightIcon();
            holder.actionIcon();

            if (listType == 3) {
                holder.leftIcon();
                holder.label();
                holder.subLabel();
            } else {
                holder.nameText();
            }

            holder.iconView();
            holder.statusIcon();

            convertView.setTag(holder);
        } else {
            holder = (PopupItemViewHolder) convertView.getTag();
        }

        // Listeners are replaced on every bind; otherwise a recycled view would keep the position
        // of the row it was first bound to.
        convertView.setOnClickListener(new ListItemClickListener(this, groupPosition));
        holder.leftIcon().setOnClickListener(new FavoriteRemoveClickListener(this, groupPosition));
        // Captures the current isExpanded so the toggle collapses an open group and expands a
        // closed one.
        holder.rightIcon().setOnClickListener(
                new GroupToggleClickListener(this, isExpanded, groupPosition));

        String serverName = null;
        switch (listType) {
        case 0: // servers
            ServerInfoPacket serverInfo = (ServerInfoPacket) serverList.get(groupPosition);

            // iconView is shown only for servers whose authType equals AUTH_TYPE_9.
            if (serverInfo.authType.equals(wtConst.AUTH_TYPE_9)) {
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.INVISIBLE);
            }

            // The expand arrow is hidden when there is no description for the child row to show.
            if (serverInfo.server_description.length() == 0) {
                holder.rightIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.rightIcon.setVisibility(View.VISIBLE);
            }

            // The action icon appears only when the server has notification text, and its image
            // depends on whether the popup has marked that notification index as read for this
            // server.
            if (serverInfo.notification != null && serverInfo.notification.length() != 0) {
                if (!popup.isServerNotiRead(serverInfo.serverId, serverInfo.notificationIndex)) {
                    holder.actionIcon.setImageResource(R.drawable.icon_noti_01);
                } else {
                    holder.actionIcon.setImageResource(R.drawable.icon_noti_02);
                }
                holder.actionIcon.setVisibility(View.VISIBLE);
            } else {
                holder.actionIcon.setVisibility(View.INVISIBLE);
            }

            Logger.debug(CommonPopup.class.getSimpleName(),
                    (new StringBuilder()).append("POPUP_SERVER_SEARCH packet.isLicensed=").append(
                            serverInfo.isLicensed).append(", packet.server_name=").append(
                            serverInfo.server_name).toString());
            // Unlicensed servers with a name get a "* " prefix that is kept in front of whichever
            // name follows. For example, isLicensed 0, name Alpha and no localized name show "*
            // Alpha".
            if (serverInfo.isLicensed == 0 && serverInfo.server_name.length() != 0) {
                serverName = "* ";
            } else {
                serverName = "";
            }

            String tempServerName = serverInfo.serverNameLocal.get(PlayerService.lang);
            if ((tempServerName != null) && (tempServerName.length() != 0)) {
                serverName = (new StringBuilder()).append(serverName).append(tempServerName)
                        .toString();
            } else {
                serverName = (new StringBuilder()).append(serverName).append(
                        serverInfo.server_name).toString();
            }

            holder.nameText.setText(serverName);
            holder.actionIcon.setOnClickListener(new ServerInfoClickListener(this, serverInfo));

            break;
        case 2: // channels
            String channelName = null;
            ChannelInfoPacket channelInfo = (ChannelInfoPacket) channelList.get(groupPosition);

            if (channelInfo.isPrivate == true) {
                holder.iconView.setVisibility(View.VISIBLE);

            } else {
                holder.iconView.setVisibility(View.INVISIBLE);
            }

            if (channelInfo.description.length() == 0) {
                holder.rightIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.rightIcon.setVisibility(View.VISIBLE);
            }

            channelName = channelInfo.chNameLocal.get(PlayerService.lang);
            if (channelName == null || channelName.length() == 0) {
                channelName = channelInfo.chName;
            }

            // Rows read "number. name", with chNo when it is non-empty and chId otherwise; for
            // example, an empty chNo and chId 7 give "7. name".
            if (channelInfo.chNo != null && channelInfo.chNo.length() > 0) {
                holder.nameText.setText((new StringBuilder()).append(channelInfo.chNo).append(
                        ". ").append(channelName).toString());
            } else {
                holder.nameText.setText(
                        (new StringBuilder()).append(channelInfo.chId).append(". ").append(
                                channelName).toString());
            }
            break;
        case 3: // favorites
            // leftIcon is made visible only in this branch, which gives favorites their remove
            // button.
            holder.leftIcon.setVisibility(View.VISIBLE);

            String favServerName = null;
            ServerInfoPacket favServerInfo = ((FavoriteInfoPacket) favoriteList.get(groupPosition)).serverPacket;
            ChannelInfoPacket favChannelInfo = ((FavoriteInfoPacket) favoriteList.get(groupPosition)).channelPacket;

            if (favServerInfo != null) {
                favServerName = favServerInfo.serverNameLocal.get(PlayerService.lang);
                if (favServerName == null || favServerName.length() == 0) {
                    favServerName = favServerInfo.server_name;
                }
                holder.label.setText(favServerName);
            } else {
                holder.label.setText("");
            }

            if (favChannelInfo != null) {
                String favChannelName = favChannelInfo.chNameLocal.get(PlayerService.lang);
                if (favChannelName == null || favChannelName.length() == 0) {
                    favChannelName = favChannelInfo.chName;
                }

                // The channel name appears under the server label with a "- " prefix; a missing
                // packet blanks the line.
                holder.subLabel.setText("- " + favChannelName);
            } else {
                holder.subLabel.setText("");
            }

            break;
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because every group and child id is 0.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    /**
     * Keeps the caller's list by reference, so outside changes show up after notifyDataSetChanged.
     */
    public void setServerList(List serverList) {
        this.serverList = serverList;
    }

    public void setChannelList(List channelList) {
        this.channelList = channelList;
    }

    public void setFavoriteList(List favoriteList) {
        this.favoriteList = favoriteList;
    }
}
