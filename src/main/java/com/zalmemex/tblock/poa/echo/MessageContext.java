/*
 * Pairs a PlaybackParams source with its own extras map, which starts empty.
 */
package com.zalmemex.tblock.poa.echo;

import java.util.HashMap;
import java.util.Map;

public class MessageContext {
    public Map extras;
    public PlaybackParams source;

    public MessageContext(PlaybackParams source) {
        this.source = source;
        this.extras = new HashMap();
    }
}
