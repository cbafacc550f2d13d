/*
 * Listens on a loopback address and port for local TCP connections and hands each accepted socket
 * to a new TunnelClientEndpoint built with the forward URL. startup runs an acceptor task on the
 * thread pool and polls until that task has bound the server socket. shutdown closes that socket,
 * shuts down the registered endpoints, stops the pool and waits for the acceptor to finish.
 * Endpoints live in a shared list that is locked on itself: the acceptor adds to it and
 * removeEndpoint takes from it. main parses the command line, can set a JVM-wide HTTP proxy and
 * authenticator, and then starts the proxy.
 */
package ro.galrifen.httptunnel.client;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import ro.galrifen.httptunnel.Slf4jOptionalLogger;
import ro.galrifen.httptunnel.ThreadPool;

public class ClientProxy {

    private final Slf4jOptionalLogger log = new Slf4jOptionalLogger(getClass());
    private int port;
    private String loopback;
    private URL forwardURL;
    private ConnectionAcceptorThread connectionAcceptorThread;
    /**
     * Written by the acceptor thread and polled by startup and main, hence volatile; null means
     * not yet bound or already closed.
     */
    private volatile ServerSocket serverSocket;
    /**
     * The acceptor resets this to false before starting each new endpoint; other code can read or
     * set it through the accessors.
     */
    private boolean authFailed = false;
    /**
     * Set by shutdown and read by both the acceptor loop and the wait loop in startup.
     */
    private volatile boolean stop;
    private boolean debug = false;
    private ThreadPool threadPool = new ThreadPool();
    /**
     * Holds TunnelClientEndpoint instances; every access locks on the list itself.
     */
    private List endpList = new ArrayList();
    private static final String LOCALHOST_IPV4 = "127.0.0.1";

    /**
     * Binds to the IPv4 loopback address.
     */
    public ClientProxy(int port, URL forwardURL) {
        loopback = LOCALHOST_IPV4;
        this.port = port;
        this.forwardURL = forwardURL;
    }

    public ClientProxy(String loopback, int port, URL forwardURL) {
        this.loopback = loopback;
        this.port = port;
        this.forwardURL = forwardURL;
    }

    ThreadPool getThreadPool() {
        return threadPool;
    }

    /**
     * Returns once the socket is bound, once stop is set, or after ten half-second sleeps; if no
     * socket was bound by then it calls shutdown, so callers can test serverSocket for null.
     */
    public void startup() {
        stop = false;
        connectionAcceptorThread = new ConnectionAcceptorThread();
        threadPool.run(connectionAcceptorThread);

        // wait up to five seconds for the acceptor to bind the server socket
        for (int i = 10; i > 0; i--) {
            // Ends the wait early when shutdown has already run, for example from another thread.
            if (stop) {
                break;
            }
            if (serverSocket != null) {
                break;
            }
            try {
                Thread.sleep(500L);
            }
            catch (InterruptedException ignored) {
            }
        }
        // If the bind fails, for example because the port is taken, the acceptor's finally block
        // leaves the socket null, and the loop runs out its full wait before reaching this point.
        if (serverSocket == null) {
            shutdown();
        }
    }

    /**
     * The stop flag makes repeat calls return at once. Closing the server socket makes the blocked
     * accept throw, which ends the acceptor loop that join then waits for.
     */
    public void shutdown() {
        if (stop) {
            return;
        }
        stop = true;
        log.debug("Shutdown started.");
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        // Each endpoint is shut down while the list lock is held, so the acceptor cannot add to
        // the list during the pass.
        synchronized (endpList) {
            for (int i = 0; i < endpList.size(); i++) {
                TunnelClientEndpoint tunnelClientEndpoint = (TunnelClientEndpoint) endpList.get(i);
                tunnelClientEndpoint.shutdownInternal();
            }
        }
        serverSocket = null;
        threadPool.shutdown();
        try {
            // This waits on the acceptor's terminated flag through wait and notify rather than a
            // Thread join.
            connectionAcceptorThread.join();
        }
        catch (InterruptedException ignored) {
        }
        log.debug("Shutdown complete.");
    }

    private class ConnectionAcceptorThread implements Runnable {

        /**
         * Starts true so that join returns at once if run never began.
         */
        private boolean terminated = true;

        public void run() {
            log.debug("ConnectionAcceptorThread: started");
            try {
                // Sets terminated and binds under the same monitor that join and setTerminated
                // use.
                synchronized (this) {
                    terminated = false;
                    // A backlog of 0 makes ServerSocket use its default backlog.
                    serverSocket = new ServerSocket(port, 0, InetAddress.getByName(loopback));
                }
                // A timeout of zero means accept blocks until a connection arrives or the socket
                // is closed.
                serverSocket.setSoTimeout(0);
                stop = false;
                while (!stop) {
                    Socket socket = null;
                    try {
                        socket = serverSocket.accept();
                    }
                    catch (SocketException se) {
                        if (!stop) {
                            log.error("", se);
                        }
                        return;
                    }

                    if (socket != null) {
                        TunnelClientEndpoint tunnelClientEndpoint = new TunnelClientEndpoint(ClientProxy.this, socket, forwardURL);
                        tunnelClientEndpoint.setDebug(debug);
                        synchronized (endpList) {
                            endpList.add(tunnelClientEndpoint);
                        }
                        try {
                            authFailed = false;
                            tunnelClientEndpoint.startup();
                        } catch (IOException e) {
                            log.error("", e);
                            tunnelClientEndpoint.shutdown();
                        }
                    }
                }
            } catch (Throwable th) {
                log.error("", th);
            } finally {
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    }
                    catch (Exception ignored) {
                    }
                }
                serverSocket = null;
                setTerminated();
                log.debug("ConnectionAcceptorThread: finished");
            }
        }

        private synchronized void setTerminated() {
            terminated = true;
            notifyAll();
        }

        public synchronized void join()
                throws InterruptedException {
            while (!terminated)
                wait();
        }
    }

    /**
     * Removes by equals; an endpoint that is not in the list leaves it unchanged.
     */
    public void removeEndpoint(TunnelClientEndpoint tunnelClientEndpoint) {
        synchronized (endpList) {
            endpList.remove(tunnelClientEndpoint);
        }
    }

    public boolean getAuthFailed() {
        return authFailed;
    }

    public void setAuthFailed(boolean authFailed) {
        this.authFailed = authFailed;
    }

    public boolean getDebug() {
        return debug;
    }

    /**
     * Acts only when the value changes, and pushes the new value to the pool and to every current
     * endpoint; endpoints accepted later get it from the acceptor when they are created. The
     * version comes from the package manifest.
     */
    public void setDebug(boolean debug) {
        if (this.debug != debug) {
            this.debug = debug;
            threadPool.setDebug(debug);
            synchronized (endpList) {
                for (int i = 0; i < endpList.size(); i++) {
                    TunnelClientEndpoint tunnelClientEndpoint = (TunnelClientEndpoint) endpList.get(i);
                    tunnelClientEndpoint.setDebug(debug);
                }
            }
            log.debug("Proxy Debug is Enabled.");
            log.debug("Version: " + getClass().getPackage().getImplementationVersion());
        }
    }


    /**
     * Flags -d, -p and -a are matched case-insensitively. The first other argument is read as
     * [loopback:]port and the next as the forward URL.
     */
    public static void main(String args[]) {
        int port = -1;
        String loopback = null;
        URL forwardURL = null;
        boolean debug = false;
        String proxyHost = null;
        int proxyPort = -1;
        String proxyUser = null;
        String proxyPassword = null;
        int idx;

        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-d")) {
                debug = true;
            }
            else if (args[i].equalsIgnoreCase("-p")) {
                i++;
                // A missing value, or a colon at position 0 or absent, stops parsing and ignores
                // all later arguments; for example "-p :8080" ends the loop here.
                if (i >= args.length || (idx = args[i].indexOf(":")) <= 0) {
                    break;
                }
                proxyHost = args[i].substring(0, idx);
                try {
                    // A bad port leaves proxyPort at -1, which the check below rejects.
                    proxyPort = Integer.parseInt(args[i].substring(idx + 1));
                } catch (Exception ignored) {
                    System.err.println("Invalid proxy port specified: " + args[i]);
                }
            }
            else if (args[i].equalsIgnoreCase("-a")) {
                i++;
                if (i >= args.length || (idx = args[i].indexOf(":")) <= 0) {
                    break;
                }
                proxyUser = args[i].substring(0, idx);
                proxyPassword = args[i].substring(idx + 1);
            }
            else if (port < 0) {
                try {
                    String hostport = args[i];
                    if (hostport.indexOf(":") > 0) {
                        // Splits at the last colon, so "localhost:9000" gives loopback "localhost"
                        // and port 9000.
                        loopback = hostport.substring(0, hostport.lastIndexOf(":"));
                        if (!isLoopback(loopback)) {
                            System.err.println("Invalid loopback specified: " + loopback);
                            // The port is still parsed, but the null loopback makes the check
                            // below fail.
                            loopback = null;
                        }
                        port = Integer.parseInt(hostport.substring(hostport.lastIndexOf(":") + 1));
                    } else {
                        loopback = LOCALHOST_IPV4;
                        port = Integer.parseInt(args[i]);
                    }
                } catch (NumberFormatException nfe) {
                    System.err.println("Invalid port specified: " + args[i]);
                }
            }
            else if (forwardURL == null) {
                try {
                    forwardURL = new URL(args[i]);
                }
                catch (MalformedURLException me) {
                    System.err.println("Invalid forward URL: " + args[i]);
                }
            } else {
                System.err.println("Unknown extra argument: " + args[i]);
            }
        }

        // All four conditions lead to the usage text and exit code 1.
        if (port < 0 || forwardURL == null || loopback == null || (proxyHost != null && proxyPort < 0)) {
            usage();
            System.exit(1);
        }

        if (proxyHost != null) {
            // Sets the standard system properties that the JDK's http URL handling reads for its
            // proxy.
            Properties prop = System.getProperties();
            prop.put("http.proxyHost", proxyHost);
            prop.put("http.proxyPort", String.valueOf(proxyPort));
            if (proxyUser != null) {
                // Installs a process-wide default authenticator, which the JDK asks for
                // credentials when the proxy demands them.
                Authenticator.setDefault(new TunnelAuthenticator(proxyUser, proxyPassword));
            }
        }

        ClientProxy client = new ClientProxy(loopback, port, forwardURL);
        if (debug) {
            client.setDebug(debug);
        }
        client.startup();
        // A null socket here means the bind failed or did not finish within startup's wait.
        if (client.serverSocket == null) {
            System.err.println("Failed to start clientproxy on "+loopback+":"+port);
            System.exit(1);
        }
        System.out.println("Started clientproxy on "+loopback+":"+port);
        System.out.println("Incoming connections will be forwarded to " + forwardURL);
        System.out.println("Proxy: " + ((proxyHost == null) ? "None" : ((proxyUser != null) ? proxyUser+"@" : "")+proxyHost+":"+proxyPort));
    }

    /**
     * Accepts "::1" or "localhost" in any case, or four dot-separated groups that begin with 127
     * and have one to three digits in each later group, such as 127.0.0.5.
     */
    private static boolean isLoopback(String lo) {
        if (lo == null) return false;
        if (lo.equalsIgnoreCase("::1") || lo.equalsIgnoreCase("localhost"))
            return true;
        return Pattern.matches("^127(?:\\.\\d{1,3}){3}$", lo);
    }

    private static void usage() {
        System.out.println("Usage: ClientProxy [-d] [-p host:port [-a user:pword]] [loopback:]port forwardURL");
        System.out.println();
        System.out.println("\t-d  \t\t- enable diagnostics mode");
        System.out.println("\t-p host:port\t- set proxy host & port");
        System.out.println("\t-a user:pword\t- set proxy authorization user & password");
        System.out.println("\tport\t\t- local port on which incoming connections will be forwarded");
        System.out.println("\tforwardURL\t- URL to the Tunneling Servlet");
    }

    /**
     * Supplies the same user and password for every authentication request; a null password is
     * sent as empty.
     */
    private static class TunnelAuthenticator extends Authenticator {
        final Slf4jOptionalLogger log = new Slf4jOptionalLogger(getClass());
        final String proxyUser;
        final String proxyPassword;

        public TunnelAuthenticator(String user, String password) {
            this.proxyUser = user;
            this.proxyPassword = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            log.info("Providing proxy authorization for user: " + proxyUser);
            return new PasswordAuthentication(proxyUser, (proxyPassword == null ? "" : proxyPassword).toCharArray());
        }
    }

}
