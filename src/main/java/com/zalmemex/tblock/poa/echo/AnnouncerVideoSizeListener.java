/*
 * Records the announcer's current video size into the controller's shared announcerVideoInfo, but
 * only while the controller reports the channel as locked or locked by me. For rotations of 90 or
 * 270 it stores the width and height swapped. It also refreshes the codec info from the SDP codec
 * string. It notifies the track-info listener, with flag 0, only when the stored size actually
 * changed, so repeated callbacks with the same size stay silent.
 */
package com.zalmemex.tblock.poa.echo;

import com.zalmemex.tblock.poa.core.PoaConst;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.core.VideoSizeListener;

class AnnouncerVideoSizeListener implements VideoSizeListener {

    /**
     * Handler whose controller holds the lock status, the announcer and audio info, and the
     * track-info listener; every read and write here goes through it.
     */
    final RtcpMessageHandler session;
    private final int rotation;
    private final String sdpCodec;

    AnnouncerVideoSizeListener(RtcpMessageHandler session, int rotation, String sdpCodec) {
        this.session = session;
        this.rotation = rotation;
        this.sdpCodec = sdpCodec;
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        int vWidth = 0;
        int vHeight = 0;

        if((session.controller.getChannelLockStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED)
                || (session.controller.getChannelLockStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME)) {

            vWidth = width;
            vHeight = height;

            Logger.debug(this.getClass().getSimpleName(), "controller.announcerVideoInfo.width : "+session.controller.announcerVideoInfo.width+" controller.announcerVideoInfo.height : "+session.controller.announcerVideoInfo.height);
            Logger.debug(this.getClass().getSimpleName(), "vWidth : "+vWidth+" vHeight : "+vHeight);

            // The size is compared with the stored one, swapped first when rotation is 90 or 270
            // to match how it is stored.
            boolean swapped = (rotation == 90) || (rotation == 270);
            // With rotation 90, a 640x480 callback is stored as width 480 and height 640, so a
            // second 640x480 callback compares equal and skips the update and notification.
            if((session.controller.announcerVideoInfo.width != (swapped ? vHeight : vWidth))
                    || (session.controller.announcerVideoInfo.height != (swapped ? vWidth : vHeight))
                    ) {

                if( (rotation == 90)
                        || (rotation == 270) ) {
                    session.controller.announcerVideoInfo.width = vHeight;
                    session.controller.announcerVideoInfo.height = vWidth;
                } else {
                    session.controller.announcerVideoInfo.width = vWidth;
                    session.controller.announcerVideoInfo.height = vHeight;
                }

                // Codec info is rewritten only on a size change, from the SDP codec string fixed
                // at construction.
                session.controller.announcerVideoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(this.sdpCodec);

                if (session.controller.getOnTrackInfoUpdatedListener() != null) {
                    session.controller.getOnTrackInfoUpdatedListener().onTrackInfoUpdated(session.controller.announcerVideoInfo, session.controller.announcerAudioInfo, 0);
                }
            }
        }
    }
}
