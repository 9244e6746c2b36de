package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the gateway's UDP service discovery. It takes the client's probe (4-byte header F1 01 00 00,
 * then a ServiceDiscovery XML with ServiceCode 10000021) and answers with 4 header bytes and the Services XML
 * of the gateway (no envelope), sent to the probe's address on the client's fixed receive port (41022;
 * the client sends from another socket and listens only there).
 */
public class DiscoveryServer implements Runnable {

    final DatagramSocket socket;
    final GatewayHandler gateway;
    final int replyPort;
    private final Thread thread;

    public DiscoveryServer(InetAddress bind, int port, int replyPort, GatewayHandler gateway) throws SocketException {
        this.socket = new DatagramSocket(new InetSocketAddress(bind, port));
        this.gateway = gateway;
        this.replyPort = replyPort;
        this.thread = new Thread(this, "stub-udp-discovery");
        this.thread.setDaemon(true);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void start() {
        thread.start();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] reply = answer(p.getData(), p.getLength());
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, p.getAddress(), replyPort));
                }
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /** The reply datagram for a probe, or null when it is no service discovery probe. */
    byte[] answer(byte[] d, int len) {
        if (len < 5 || (d[0] & 0xff) != 0xF1 || d[1] != 1) return null;
        try {
            String xml = new String(d, 4, len - 4, StandardCharsets.UTF_8);
            org.w3c.dom.Element root = Xml.parse(xml).getDocumentElement();
            if (!"ServiceDiscovery".equals(root.getTagName())) return null;
            if (!GatewayHandler.SERVICE_CODE.equals(Xml.text(Xml.child(root, "ServiceCode")))) return null;
            String name = Xml.text(Xml.child(root, "Name"));
            String services = gateway.servicesXml(gateway.data.gatewayServices(), name);
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + services).getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[4 + body.length];
            out[0] = (byte) 0xF1;
            out[1] = 2;
            System.arraycopy(body, 0, out, 4, body.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }
}
