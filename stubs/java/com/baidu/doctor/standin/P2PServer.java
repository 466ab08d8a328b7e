/*
 * Stand-in for the P2P server that the native core's P2P lookup talks to: none can be had here.
 * Own code over UDP, one request a datagram:
 *   REGISTER <hash> <ip> <port>  ->  REGISTERED <ip> <port>  (the address the request came from)
 *   PEERS <hash>                 ->  PEERS <n>, then a line a peer:
 *                                    ip port exterip exterport serverip serverport
 * It keeps, for each hash, the peers registered for it, and lists a peer to all but itself.
 */
package com.baidu.doctor.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class P2PServer implements Runnable {
    private final DatagramSocket socket;
    private final Map<String, Map<String, String>> peers = new ConcurrentHashMap<>();

    public P2PServer(InetSocketAddress address) throws IOException {
        socket = new DatagramSocket(address);
        Thread thread = new Thread(this, "p2p-server");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        byte[] buf = new byte[2048];
        String server = socket.getLocalAddress().getHostAddress() + " " + socket.getLocalPort();
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                String[] words = new String(buf, 0, in.getLength(), StandardCharsets.UTF_8).trim().split(" +");
                String seen = in.getAddress().getHostAddress() + " " + in.getPort();
                String answer = "ERROR " + words[0];
                if (words.length == 4 && words[0].equals("REGISTER")) {
                    peers.computeIfAbsent(words[1], k -> new ConcurrentHashMap<>())
                            .put(seen, words[2] + " " + words[3] + " " + seen + " " + server);
                    answer = "REGISTERED " + seen;
                } else if (words.length == 2 && words[0].equals("PEERS")) {
                    StringBuilder lines = new StringBuilder();
                    int count = 0;
                    for (Map.Entry<String, String> peer : peers.getOrDefault(words[1], Collections.emptyMap()).entrySet()) {
                        if (!peer.getKey().equals(seen)) {
                            lines.append('\n').append(peer.getValue());
                            count++;
                        }
                    }
                    answer = "PEERS " + count + lines;
                }
                byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Registers a peer that serves the hash at ip:port, and waits for the server's answer. */
    public static void register(InetSocketAddress server, String hash, String ip, int port) throws IOException {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(2000);
            byte[] out = ("REGISTER " + hash + " " + ip + " " + port).getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(out, out.length, server));
            s.receive(new DatagramPacket(new byte[256], 256));
        }
    }
}
