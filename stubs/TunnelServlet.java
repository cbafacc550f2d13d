/*
 * Stand-in for the Tunneling Servlet that ClientProxy forwards to: not the real servlet, whose
 * source this project does not have. It speaks the protocol as TunnelClientEndpoint does and relays
 * the bytes of each tunnel session to and from a target TCP service.
 *
 * Run: java stubs/TunnelServlet.java <port> <targetHost:targetPort>   (listens on 127.0.0.1:<port>/tunnel)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class TunnelServlet {

    private static final int RECEIVE_WAIT_MILLIS = 3000;
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final String targetHost;
    private final int targetPort;
    private int lastSessionId = 0;

    TunnelServlet(String targetHost, int targetPort) {
        this.targetHost = targetHost;
        this.targetPort = targetPort;
    }

    public static void main(String[] args) throws IOException {
        int idx = args[1].lastIndexOf(':');
        TunnelServlet servlet = new TunnelServlet(args[1].substring(0, idx), Integer.parseInt(args[1].substring(idx + 1)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/tunnel", servlet::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Tunnel servlet stand-in on http://127.0.0.1:" + args[0] + "/tunnel -> " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int command = in.readByte();
        if (command == 0) {
            in.readInt(); // the client's protocol version
            int window = in.readInt();
            Socket target;
            try {
                target = new Socket(targetHost, targetPort);
            } catch (IOException e) {
                respond(exchange, 502, null);
                return;
            }
            target.setSoTimeout(RECEIVE_WAIT_MILLIS);
            synchronized (this) {
                sessions.put(++lastSessionId, new Session(target, window));
                exchange.getResponseHeaders().set("TunnelSessionId", String.valueOf(lastSessionId));
            }
            new DataOutputStream(body).writeInt(1);
        } else {
            Integer id = Integer.valueOf(exchange.getRequestHeaders().getFirst("TunnelSessionId"));
            Session session = sessions.get(id);
            if (session == null) {
                respond(exchange, 404, null);
                return;
            }
            if (command == 1) {
                sessions.remove(id);
                session.close();
            } else if (command == 2) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                session.send(data, in.readInt());
            } else if (command == 3 && !session.receive(in.readInt(), new DataOutputStream(body))) {
                respond(exchange, 304, null);
                return;
            }
        }
        respond(exchange, 200, body.toByteArray());
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static class Session {
        private final Socket target;
        private final int window;
        private final Map<Integer, byte[]> pendingSends = new HashMap<>();
        private int nextSend = 0;
        private int nextReceive = 0;
        private boolean ended;
        private volatile boolean closed;

        Session(Socket target, int window) {
            this.target = target;
            this.window = window;
        }

        // writes the sends to the target in sequence order, whatever order they arrive in
        synchronized void send(byte[] data, int seq) throws IOException {
            pendingSends.put(seq, data);
            for (byte[] next; (next = pendingSends.remove(nextSend)) != null; nextSend = (nextSend + 1) % window) {
                target.getOutputStream().write(next);
            }
        }

        // answers the receives in sequence order; false when the target sent nothing in time
        boolean receive(int seq, DataOutputStream body) throws IOException {
            synchronized (target) {
                // after the target's end, the receives wait for the client's close
                while (!closed && (ended || nextReceive != seq)) {
                    try {
                        target.wait(1000);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                nextReceive = (seq + 1) % window;
                target.notifyAll();
                if (closed) {
                    return true; // an empty answer ends the client's connection
                }
                byte[] buffer = new byte[16384];
                int n;
                try {
                    n = target.getInputStream().read(buffer);
                } catch (SocketTimeoutException e) {
                    return false;
                } catch (IOException e) {
                    n = -1;
                }
                if (n < 0) {
                    ended = true;
                    return true;
                }
                body.writeInt(n);
                body.write(buffer, 0, n);
                return true;
            }
        }

        void close() throws IOException {
            closed = true;
            target.close();
            synchronized (target) {
                target.notifyAll();
            }
        }
    }
}
