/*
 * Sorts ChannelInfoPacket objects for a raw Comparator. When both channel numbers are positive,
 * they decide the order; otherwise the names decide it.
 */
package com.calritor.skytransceiver.core;

import com.calritor.skytransceiver.packet.ChannelInfoPacket;

import java.util.Comparator;

/**
 * Orders channels by channel number, falling back to the channel name.
 */
class ChannelNoComparator implements Comparator {

	final PTTParserManager parserManager;
    ChannelNoComparator(PTTParserManager parserManager){
        this.parserManager = parserManager;
    }

    /**
     * A null or unparseable chNo stays 0. Example: "12" against "7" gives 12.compareTo(7) > 0.
     * "12" against "abc" falls back to the names. If either name is null the result is 0, so the
     * pair counts as equal.
     */
    public int compareChannels(ChannelInfoPacket lhs, ChannelInfoPacket rhs) {

        int result = 0;
        Integer lChNo = 0;
        Integer rChNo = 0;
        try {
            if (lhs.chNo != null) {
                lChNo = Integer.parseInt(lhs.chNo);
            }
        } catch (Exception e) {}
        try {
            if (rhs.chNo != null) {
                rChNo = Integer.parseInt(rhs.chNo);
            }
        } catch (Exception e) {}

        if (lChNo > 0 && rChNo > 0) {
            result = lChNo.compareTo(rChNo);
        } else {
            if (lhs.chName != null && rhs.chName != null) {
                result = lhs.chName.compareTo(rhs.chName);
            }
        }

        return result;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareChannels((ChannelInfoPacket) o1, (ChannelInfoPacket) o2);
    }

}
