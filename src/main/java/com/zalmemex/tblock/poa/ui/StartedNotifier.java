/*
 * Start callback for a ChannelSession. It stores the reported audio info on the session's parent,
 * posts a message with what set to 1105 to the session's handler, and then sets the session's
 * locked flag. The base timestamps and the video info are only logged.
 */
package com.zalmemex.tblock.poa.ui;

import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.core.listener.OnStartedListener;

class StartedNotifier implements OnStartedListener
{
    final ChannelSession owner;

    StartedNotifier(ChannelSession owner)
    {
        this.owner = owner;
    }

    @Override
    public void onStarted(long videoBaseTS, long audioBaseTS, long metaBaseTS, VideoInfo videoInfo, AudioInfo audioInfo)
    {
        if(Logger.isDebugEnabled()){
            Logger.debug("onStarted", "videoBaseTS="+videoBaseTS+", audioBaseTS="+audioBaseTS+", metaBaseTS="+metaBaseTS);
        }

        Logger.debug("onStarted", "videoInfo="+videoInfo+", audioInfo="+audioInfo);

        owner.parent.audioInfo = audioInfo;

        // Message.obtain takes a message from the global pool, and the handler processes it on its
        // looper's thread.
        Message message = Message.obtain();
        message.what = 1105;
        owner.handler.sendMessage(message);
        owner.locked = true;
    }
}
