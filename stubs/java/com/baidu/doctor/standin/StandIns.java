/*
 * Starts the stand-ins that the native core talks to, at the addresses its settings name:
 * Debian's dnsmasq with stubs/dns at DOCTOR_DNS_SERVER, the P2P server at DOCTOR_P2P_SERVER
 * and the music server at http_proxy. The tests and the start command call it.
 */
package com.baidu.doctor.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;

public final class StandIns {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        InetSocketAddress p2p = address(System.getenv("DOCTOR_P2P_SERVER"));
        new P2PServer(p2p);
        new MusicServer(new File("stubs/music"), URI.create(System.getenv("http_proxy")).getPort(), p2p);
        InetSocketAddress dns = address(System.getenv("DOCTOR_DNS_SERVER"));
        File conf = new File("stubs/dns").getAbsoluteFile();
        Process dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--log-facility=-",
                "--user=" + System.getProperty("user.name"),
                "--conf-file=" + new File(conf, "dnsmasq.conf"), "--addn-hosts=" + new File(conf, "hosts"),
                "--listen-address=" + dns.getHostString(), "--port=" + dns.getPort())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(dnsmasq::destroy));
        BufferedReader log = new BufferedReader(new InputStreamReader(dnsmasq.getInputStream()));
        String line;
        while ((line = log.readLine()) != null && !line.contains("started")) {
            System.out.println(line);
        }
        if (line == null) {
            throw new IOException("dnsmasq did not start");
        }
        Thread drain = new Thread(() -> {
            try {
                while (log.readLine() != null) {
                    // dnsmasq's later lines are not needed
                }
            } catch (IOException ended) {
                // dnsmasq was stopped
            }
        });
        drain.setDaemon(true);
        drain.start();
        started = true;
    }

    private static InetSocketAddress address(String hostAndPort) {
        int colon = hostAndPort.lastIndexOf(':');
        return new InetSocketAddress(hostAndPort.substring(0, colon), Integer.parseInt(hostAndPort.substring(colon + 1)));
    }
}
