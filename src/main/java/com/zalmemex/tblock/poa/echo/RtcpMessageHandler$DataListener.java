package com.zalmemex.tblock.poa.echo;

import java.util.Map;

public interface RtcpMessageHandler$DataListener {
    int NONE = 0;

    /**
     * Callback taking a numeric event id and an untyped parameter map.
     */
    void onEvent(int id, Map params);
}
