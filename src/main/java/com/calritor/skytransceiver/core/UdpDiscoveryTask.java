/*
 * Looks for a server on the local network with one UDP round trip. It builds a packet from a
 * 4-byte header followed by the body from PTTRequestData.requestUDPBody. The packet is sent once
 * to a multicast group from the socket bound to port 41022, and once to a broadcast address on
 * 41023. It then waits up to 3 seconds on the 41022 socket for a single reply. The reply, minus
 * its first 4 bytes, goes to the client's handler as what 2 with the sender's address in the
 * IPAddr extra. Any failure, including no reply in time, sends what -1 instead; arg1 is 2 either
 * way, and both sockets are closed on every path.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;
import android.os.Message;
import android.os.Process;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class UdpDiscoveryTask implements Runnable {
    final PTTHttpClient client;

    UdpDiscoveryTask(PTTHttpClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Used only when the client reports no broadcast address; otherwise the first reported
        // address is used. A set discovery host takes the place of both and of the multicast
        // group; as the client itself holds port 41022 there, both probes then go to 41023.
        String discoveryHost = System.getProperty(PTTHttpClient.DISCOVERY_HOST_PROPERTY);
        String host = discoveryHost != null ? discoveryHost : "192.168.0.255";
        ArrayList<String> arr = client.getBroadcastAddress();
        if(arr.size()>0 && discoveryHost == null)
        {
            host = arr.get(0);
        }
        // Only the first two header bytes are set; the other two stay 0.
        byte[] buf = new byte[4];
        /* UDP Header 시작 */
        buf[0] = (byte)-15;
        buf[1] = (byte)1;

        Logger.debug(wtConst.TAGS, "UDPStart");
        DatagramSocket sock = null;
        DatagramSocket receivesock = null;
        try {
            String data = PTTRequestData.requestUDPBody("");
            byte[] s = data.getBytes();

            // 2048 bytes bounds both the outgoing payload and the reply. A body longer than 2044
            // bytes makes put throw, which ends in the failure message.
            ByteBuffer b = ByteBuffer.allocate(2048);

            sock = new DatagramSocket();
            sock.setBroadcast(true);

            sock.setSoTimeout(3000);

            // Binding to 41022 means this socket both sends the multicast probe and receives the
            // reply, so the reply port matches the probe's source port.
            receivesock = new DatagramSocket(41022);
            receivesock.setSoTimeout(3000);

            b.put(buf);
            b.put(s);
            DatagramPacket packet = new DatagramPacket(b.array(), buf.length + s.length, InetAddress.getByName(discoveryHost != null ? discoveryHost : "224.0.22.222"), discoveryHost != null ? 41023 : 41022);
            DatagramPacket packet2 = new DatagramPacket(b.array(), buf.length + s.length, InetAddress.getByName(host), 41023);
            receivesock.send(packet);

            sock.send(packet2);

            ((Buffer) b).clear();
            packet = new DatagramPacket(b.array(), b.array().length);
            receivesock.receive(packet);

            // Skips the 4-byte header of the reply. A reply shorter than 4 bytes makes the length
            // negative, throws, and is reported as a failure.
            String str = new String(packet.getData(), 4, packet.getLength() - 4);
            if (this.client.httpHandler.getHander() != null) {
                Message dbgmsg = Message.obtain();
                dbgmsg.what = 2;
                dbgmsg.arg1 = 2;

                dbgmsg.obj = str;
                Bundle bundle = new Bundle();
                // InetAddress.toString() yields "hostname/address", or "/address" when no name is
                // known, so the value includes a slash.
                bundle.putString("IPAddr", packet.getAddress().toString());
                dbgmsg.setData(bundle);
                this.client.httpHandler.getHander().sendMessage(dbgmsg);
            }
        } catch (Exception e) {
            Logger.error(this.getClass().getSimpleName(), "UDPStart Exception", e);

            if (this.client.httpHandler.getHander() != null) {
                Message dbgmsg = Message.obtain();
                dbgmsg.what = -1;
                dbgmsg.arg1 = 2;
                this.client.httpHandler.getHander().sendMessage(dbgmsg);
            }
        } finally {
            if (sock != null) {
                sock.close();
            }
            if (receivesock != null) {
                receivesock.close();
            }
        }
    }
}
