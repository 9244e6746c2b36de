/*
 * Records the player's current video size into the controller's playerVideoInfo. It runs either
 * unconditionally or, when built with requireLock, only while the controller reports the channel
 * as locked or locked by me. Rotations of 90 or 270 store the width and height swapped. The codec
 * info is refreshed from the SDP codec string, and the track-info listener is notified only when
 * the stored size changed. How the listener is called depends on requireLock: without a lock
 * requirement it gets the two-argument call, with one it gets flag 1.
 */
package com.zalmemex.tblock.poa.echo;

import com.zalmemex.tblock.poa.core.PoaConst;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.core.VideoSizeListener;

class PlayerVideoSizeListener implements VideoSizeListener {

    final RtcpMessageHandler session;
    /**
     * When false, the lock status is ignored entirely, both when deciding to update and when
     * choosing which listener overload to call.
     */
    private final boolean requireLock;
    private final int rotation;
    private final String sdpCodec;

    PlayerVideoSizeListener(RtcpMessageHandler session, boolean requireLock, int rotation, String sdpCodec) {
        this.session = session;
        this.requireLock = requireLock;
        this.rotation = rotation;
        this.sdpCodec = sdpCodec;
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        int vWidth = 0;
        int vHeight = 0;

        if((!this.requireLock)
                || (this.session.controller.getChannelLockStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED)
                || (this.session.controller.getChannelLockStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME)) {

            vWidth = width;
            vHeight = height;

            Logger.debug(this.getClass().getSimpleName(), "controller.announcerVideoInfo.width : "+this.session.controller.announcerVideoInfo.width+" controller.announcerVideoInfo.height : "+this.session.controller.announcerVideoInfo.height);
            Logger.debug(this.getClass().getSimpleName(), "vWidth : "+vWidth+" vHeight : "+vHeight);

            // The size is compared with the stored one, swapped first when rotation is 90 or 270
            // to match how it is stored.
            boolean swapped = (rotation == 90) || (rotation == 270);
            // With rotation 270, a 1280x720 callback is stored as 720x1280; a repeat 1280x720 then
            // matches and nothing is notified.
            if((this.session.controller.playerVideoInfo.width != (swapped ? vHeight : vWidth))
                    || (this.session.controller.playerVideoInfo.height != (swapped ? vWidth : vHeight))
                    ) {

                if( (rotation == 90)
                        || (rotation == 270) ) {
                    this.session.controller.playerVideoInfo.width = vHeight;
                    this.session.controller.playerVideoInfo.height = vWidth;
                } else {
                    this.session.controller.playerVideoInfo.width = vWidth;
                    this.session.controller.playerVideoInfo.height = vHeight;
                }

                this.session.controller.playerVideoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(this.sdpCodec);

                if( this.session.controller.getOnTrackInfoUpdatedListener() != null ) {
                    // The no-lock path uses the two-argument overload, while the lock path passes
                    // flag 1, versus 0 used for the announcer.
                    if( !this.requireLock ) {
                        session.controller.getOnTrackInfoUpdatedListener().onTrackInfoUpdated(session.controller.playerVideoInfo, session.controller.playerAudioInfo);
                    }
                    else {
                        session.controller.getOnTrackInfoUpdatedListener().onTrackInfoUpdated(session.controller.playerVideoInfo, session.controller.playerAudioInfo, 1);
                    }
                }
            }
        }
    }
}
