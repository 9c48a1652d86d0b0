package harness;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import standin.GameServer;

/**
 * The stand-in game server (stubs/standin) for the job tests: started once per test JVM, in this JVM, on a free
 * loopback port, exactly as the README's command starts it (GameServer.main with the port). Its state lives as long
 * as the JVM, so it survives a restart of the MIDlet.
 */
public final class StandIn {
    private static StandIn running;

    private final int port;

    private StandIn(int port) {
        this.port = port;
    }

    /** Starts the stand-in on a free loopback port, or returns the one this JVM already runs. */
    public static synchronized StandIn start() {
        if (running != null) return running;
        final int port;
        try {
            ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            port = probe.getLocalPort();
            probe.close();
        } catch (IOException e) {
            throw new IllegalStateException("no free loopback port", e);
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    GameServer.main(new String[] {String.valueOf(port)});
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "stand-in");
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                new Socket(InetAddress.getLoopbackAddress(), port).close();
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !t.isAlive()) throw new IllegalStateException("the stand-in did not start on " + port);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    throw new IllegalStateException(ie);
                }
            }
        }
        running = new StandIn(port);
        return running;
    }

    public int port() {
        return port;
    }

    /**
     * Sends a question to the stand-in as an HTTP GET of "/" + question (straight to it, not through the proxy) and
     * returns the body of its answer as text. What it answers is the stand-in's own business (stubs/standin).
     */
    public String ask(String question) {
        try {
            URL url = new URL("http://127.0.0.1:" + port + "/" + question);
            HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("the stand-in did not answer " + question, e);
        }
    }
}
