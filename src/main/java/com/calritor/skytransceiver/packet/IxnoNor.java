/*
 * Groups one channel configuration into a single object that can be serialized and cloned: an auth
 * packet, a profile packet, a provision packet, a list of channel info packets and an auto-connect
 * flag.
 */
package com.calritor.skytransceiver.packet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 채널 설정 정보.
 *
 * protocol
        package IxnoNor
        {
           AuthPacket auth_packet;
           ProfileInfoPacket profileInfo_packet;
           ProvisionInfoPacket provisionInfo_packet;
           List<ChannelInfoPacket> channel_info;
        };
 */

public class IxnoNor implements Serializable, Cloneable
{
    public AuthPacket authPacket;
    public ProfileInfoPacket profileInfoPacket;
    public ProvisionInfoPacket provisionInfoPacket;
    public List<ChannelInfoPacket> channelInfoList;
    public boolean isAutoConnect;

    /**
     * Every field starts with a fresh object or an empty list, so readers need no null checks
     * unless a field is reassigned later; auto-connect starts off.
     */
    public IxnoNor()
    {
        authPacket = new AuthPacket();
        profileInfoPacket = new ProfileInfoPacket();
        provisionInfoPacket = new ProvisionInfoPacket();
        channelInfoList = new ArrayList<ChannelInfoPacket>();
        isAutoConnect = false;
    }
    @Override
    public IxnoNor clone() throws CloneNotSupportedException
    {
        // Object.clone copies field references only, so the clone shares the same packet objects
        // and list with the source.
        return (IxnoNor)super.clone();
    }
}
