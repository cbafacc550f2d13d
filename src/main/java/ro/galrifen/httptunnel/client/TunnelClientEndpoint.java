/*
 * Bridges one accepted local socket to an HTTP endpoint by carrying its bytes inside POST
 * requests. startup opens a session with an open request. It then starts a Worker that reads the
 * socket and hands each chunk to an OutWorker tagged with a rotating sequence number. It also
 * starts a PendingConnectionWorker that keeps up to six InWorker receive requests open; InWorkers
 * write returned data to the socket in sequence order, using nextSequence under seqLock. The
 * shared flag stop tells every loop to wind down, and failures in the worker threads call
 * shutdownInternal, which queues one shutdown that sends a close request and closes the socket.
 */
package ro.galrifen.httptunnel.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;

import ro.galrifen.httptunnel.Slf4jOptionalLogger;

/**
 * Used once per local connection: startup, then shutdown; the session cookie and id captured on
 * open are sent with every later request.
 */
class TunnelClientEndpoint {

    private final Slf4jOptionalLogger log = new Slf4jOptionalLogger(getClass());
    private Worker worker;
    private Thread workerThread;
    private PendingConnectionWorker pendingConnectionWorker;
    private Thread pendingConnectionWorkerThread;

    private Runnable shutdownWorker = new Runnable() {
        public void run() {
            shutdown();
        }
    };
    /**
     * Guards shuttingDown so that at most one shutdown task is queued on the thread pool.
     */
    private Object shutdownInternalLock = new int[0];

    private Socket socket;

    private InputStream socketIn;
    private OutputStream socketOut;

    private URL forwardURL;

    private String sessionCookie;
    /**
     * Zero until the open response supplies a TunnelSessionId header; getConnection sends it on
     * every request.
     */
    private int sessionId = 0;
    /**
     * Read and set by the Worker, the pool threads and shutdown; each wait loop checks it again
     * after waking.
     */
    private boolean stop;
    private boolean closed;
    /**
     * Stays true until an open request succeeds, so closeConnection sends a close message only for
     * a session that was actually opened.
     */
    private boolean tunnelClosed;

    private Object closeConnectionLock = new int[0];
    private boolean shuttingDown;

    private Object outReqLock = new Object();
    private int numOutReqs = 0;
    /**
     * Sequence numbers run 0 to 17 and then wrap; the same value is sent to the server in the open
     * request.
     */
    private static final int MAX_REQUEST_SEQUENCE = 18;
    /**
     * Entry seq is true while the OutWorker for that sequence number is still sending, so the
     * Worker never reuses a number whose send has not finished.
     */
    private boolean[] outRequests = new boolean[MAX_REQUEST_SEQUENCE];

    private Object inReqLock = new Object();
    private int numInReqs = 0;

    private Object seqLock = new Object();
    /**
     * Sequence number of the receive that may write to the socket next; wraps modulo
     * MAX_REQUEST_SEQUENCE.
     */
    private int nextSequence = 0;
    /**
     * Starts at 1 and is lowered to the server's version when the server reports a smaller one.
     */
    private int version = 1;
    private boolean debug = false;

    private ClientProxy clientProxy;

    public TunnelClientEndpoint(ClientProxy clientProxy, Socket socket, URL forwardURL) {
        this.clientProxy = clientProxy;
        this.socket = socket;
        this.forwardURL = forwardURL;
    }

    /**
     * Streams are fetched before openConnection because the workers use them; if the server
     * rejects the open, the IOException propagates before any thread is started.
     */
    public synchronized void startup() throws IOException {
        log.debug("TunnelServerEndpoint: startup");
        socketIn = socket.getInputStream();
        socketOut = socket.getOutputStream();
        stop = false;
        closed = false;
        tunnelClosed = true;
        shuttingDown = false;

        openConnection();
        worker = new Worker();
        workerThread = clientProxy.getThreadPool().run(worker);
        pendingConnectionWorker = new PendingConnectionWorker();
        pendingConnectionWorkerThread = clientProxy.getThreadPool().run(pendingConnectionWorker);
    }

    /**
     * The closed flag makes repeat calls do nothing. The close message is sent while the session
     * cookie and id are still set, and only then are they cleared. The workers are stopped before
     * the streams are closed, and seqLock waiters are woken last so pending receives exit.
     */
    public synchronized void shutdown() {
        if (!closed) {
            closed = true;
            stop = true;
            log.debug("TunnelServerEndpoint: shutdown started");
            try {
                closeConnection();
            } catch (IOException e) {
            }
            sessionCookie = null;
            sessionId = 0;

            shutdownWorker();
            shutdownPendingConnectionWorker();
            try {
                if (socketIn != null) {
                    socketIn.close();
                    socketIn = null;
                }
                socketOut.close();
                socketOut = null;
                socket.close();
                socket = null;
            } catch (IOException e) {
                log.debug("", e);
            }
            // wake the receives that wait for their turn, so they see stop
            synchronized (seqLock) {
                seqLock.notifyAll();
            }
            clientProxy.removeEndpoint(this);
            log.debug("TunnelServerEndpoint: shutdown finished");
        }
    }

    /**
     * Safe to call from worker threads: it sets stop at once but runs shutdown on a pool thread,
     * so the caller neither waits on the endpoint monitor nor ends up interrupting itself.
     */
    public void shutdownInternal() {
        synchronized (shutdownInternalLock) {
            stop = true;
            if (!shuttingDown && !closed) {
                log.debug("TunnelServerEndpoint: shutdownInternal");
                shuttingDown = true;
                clientProxy.getThreadPool().run(shutdownWorker);
            }
        }
    }

    /**
     * Closing socketIn unblocks the Worker's blocking read, which an interrupt alone would not
     * end; interrupt then wakes it if it waits on outReqLock.
     */
    private void shutdownWorker() {
        if (worker == null) {
            return;
        }
        if (!worker.isTerminated()) {
            stop = true;
            try {
                socketIn.close();
            } catch (IOException ioe) {
            }
            socketIn = null;
            workerThread.interrupt();
            worker.interrupt();
        }
        worker = null;
    }

    /**
     * Interrupting the worker wakes it from the inReqLock wait so it sees stop and exits its loop.
     */
    private void shutdownPendingConnectionWorker() {
        if (pendingConnectionWorker == null) {
            return;
        }
        if (!pendingConnectionWorker.isTerminated()) {
            stop = true;
            pendingConnectionWorkerThread.interrupt();
            pendingConnectionWorker.interrupt();
        }
        pendingConnectionWorker = null;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public void setDebug(boolean on) {
        debug = on;
    }

    /**
     * Every tunnel request is a binary POST to forwardURL, carrying the session cookie when one is
     * known and always the session id header.
     */
    private HttpURLConnection getConnection(boolean doInput) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) forwardURL.openConnection();
        urlConnection.setUseCaches(false);
        urlConnection.setDoInput(doInput);
        urlConnection.setDoOutput(true);

        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/octet-stream");

        if (sessionCookie != null) {
            urlConnection.setRequestProperty("Cookie", sessionCookie);
        }
        urlConnection.setRequestProperty("TunnelSessionId", String.valueOf(sessionId));
        return urlConnection;
    }

    /**
     * Closes both streams, ignoring errors (for example when a stream was never opened), then
     * drops the connection.
     */
    private void freeConnection(HttpURLConnection urlConnection) {
        if (urlConnection.getDoInput()) {
            try {
                urlConnection.getInputStream().close();
            } catch (Exception e) {
            }
        }
        try {
            urlConnection.getOutputStream().close();
        } catch (Exception e) {
        }
        urlConnection.disconnect();
    }

    /**
     * Request body is 9 bytes: the command byte, the client version and the window size. The
     * response body holds the server's version as an int; a short or missing body is ignored and
     * the current version is kept.
     */
    private void openConnection() throws IOException {

        log.debug("Opening connection to " + forwardURL + ", Cookie: " + (sessionCookie != null ? "<set>" : null) + ", ID: " + sessionId);
        HttpURLConnection urlConnection = getConnection(true);
        DataOutputStream forwardOut = new DataOutputStream(urlConnection.getOutputStream());

        // open request: command, protocol version, sequence window size
        forwardOut.writeByte(0);
        forwardOut.writeInt(version);
        forwardOut.writeInt(MAX_REQUEST_SEQUENCE);
        forwardOut.flush();
        forwardOut.close();

        // Reading the Set-Cookie header makes the request complete, so the cookie and id are
        // stored before the response code is checked.
        setSessionCookie(urlConnection);

        int responseCode = urlConnection.getResponseCode();
        String responseMessage = urlConnection.getResponseMessage();

        if (responseCode != HttpURLConnection.HTTP_OK) {

            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                log.error("Access is Unauthorized, Proxy may be Required: " + urlConnection.getHeaderField("WWW-Authenticate"));
                // Both 401 and 407 are reported to the proxy as an authentication failure; any
                // other non-200 code only logs.
                clientProxy.setAuthFailed(true);
            } else if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
                log.error("Proxy Authentication is Required: " + urlConnection.getHeaderField("Proxy-Authenticate"));
                clientProxy.setAuthFailed(true);
            } else {
                log.error("Failed to Connect: " + responseMessage);
            }
            freeConnection(urlConnection);
            throw new IOException("Http error: " + responseMessage);
        }
        try {
            DataInputStream dis = new DataInputStream(urlConnection.getInputStream());
            int ver = dis.readInt();
            // Keeps the lower of the two versions: a client at 1 stays at 1 against a server at 2,
            // and drops to 0 against a server at 0.
            if (ver < version) version = ver;
            dis.close();
        } catch (IOException e) {
        }

        freeConnection(urlConnection);
        // Set only after a successful open, which arms closeConnection.
        tunnelClosed = false;
        log.debug("Connection version: " + version);
    }

    /**
     * Keeps only the name=value part before the first ';', so "a=b; Path=/" is stored as "a=b". If
     * the header is absent, the previous cookie stays, and a missing or non-numeric id header
     * keeps the current sessionId.
     */
    private void setSessionCookie(HttpURLConnection urlConnection) {
        String cookie = urlConnection.getHeaderField("Set-Cookie");
        if (cookie != null) {
            int semiColonIndex = cookie.indexOf(';');
            if (semiColonIndex != -1) {
                cookie = cookie.substring(0, semiColonIndex).trim();
            }
            sessionCookie = cookie;
        }
        sessionId = urlConnection.getHeaderFieldInt("TunnelSessionId", sessionId);

        log.debug("Session Cookie: " + (sessionCookie != null ? "<set>" : null) + ", ID: " + sessionId);
    }

    private void closeConnection() throws IOException {
        synchronized (closeConnectionLock) {

            if (!tunnelClosed) {
                log.debug("TunnelServerEndpoint: sending close message");
                // Set before the request is sent, so a failed or concurrent close is never
                // attempted twice.
                tunnelClosed = true;

                HttpURLConnection urlConnection = getConnection(true);
                DataOutputStream forwardOut = new DataOutputStream(urlConnection.getOutputStream());
                // close request
                forwardOut.writeByte(1);
                forwardOut.flush();
                forwardOut.close();

                int responseCode = urlConnection.getResponseCode();
                String responseMessage = urlConnection.getResponseMessage();
                freeConnection(urlConnection);

                log.debug("TunnelServerEndpoint: close response: " + responseCode + " (" + responseMessage + ")");

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Http error: " + responseMessage);
                }
            }
        }
    }

    /**
     * The response is framed as an int length followed by that many bytes. The method returns null
     * when the length is zero or negative, or when the stream ends before the length. The stream
     * is closed in every case.
     */
    private byte[] readData(InputStream in) throws IOException {

        DataInputStream dataIn = new DataInputStream(in);
        int dataLength = 0;
        byte[] buffer = null;
        try {
            dataLength = dataIn.readInt();
        } catch (EOFException e) {
            log.debug("EOF reading data: " + e);
        }
        try {
            if (dataLength > 0) {
                buffer = readBytes(dataIn, dataLength);
            }
            return buffer;
        } catch (IOException e) {
            // any of these indicate a fatal error with stream
            if (!stop) {
                log.error("Exception reading " + dataLength + " bytes: " + e);
            }
            throw e;
        } finally {
            dataIn.close();
        }
    }

    /**
     * Reads in pieces of at most 8192 bytes until length bytes are collected; a 20000-byte payload
     * needs at least three reads. An early end of stream throws EOFException rather than returning
     * a short array.
     */
    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n == -1) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Reads up to 4096 bytes at a time from the local socket and dispatches each chunk as a
     * sequenced send.
     */
    private class Worker implements Runnable {
        private boolean terminated = false;

        /**
         * Wakes the run loop if it waits for a free slot so that it sees stop.
         */
        public synchronized void interrupt() {
            stop = true;
            synchronized (outReqLock) {
                outReqLock.notifyAll();
            }
        }

        public void run() {
            int outSequence = 0;
            try {
                while (!stop) {
                    // A new buffer is used on each pass because the dispatched OutWorker keeps a
                    // reference to it until its send completes.
                    byte[] buffer = new byte[4096];
                    int len;
                    if ((len = socketIn.read(buffer, 0, buffer.length)) != -1) {
                        synchronized (outReqLock) {
                            // wait until this sequence slot is free and fewer than 6 sends are in flight
                            while (outRequests[outSequence] || numOutReqs >= 6) {
                                try {
                                    outReqLock.wait();
                                } catch (InterruptedException ie) {
                                    stop = true;
                                }
                                if (stop) {
                                    break;
                                }
                            }
                            outRequests[outSequence] = true;
                            numOutReqs++;
                        }
                        // A chunk read while stopping is not dispatched.
                        if (!stop) {
                            OutWorker outw = new OutWorker(buffer, len, outSequence);
                            clientProxy.getThreadPool().run(outw);
                            // After sequence 17 the next chunk gets 0, which may only be used once
                            // outRequests[0] has been cleared.
                            outSequence = (outSequence + 1) % MAX_REQUEST_SEQUENCE;
                        }

                    } else { // len == -1

                        // The local client closed its side; after a one-second pause stop is set,
                        // the loop ends and the finally block requests shutdown.
                        log.debug("Worker[" + outSequence + "] read returned -1");
                        if (!stop) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                            }
                            stop = true;
                        }
                    }
                }
            } catch (Exception se) {
                // Exceptions are expected when shutdown closes socketIn, so they are logged only
                // if stop was not set or debug is on.
                if (!stop || debug) {
                    log.error("Worker[" + outSequence + "] Caught Exception ", se);
                }
            } finally {
                // Shutdown is requested however the loop ends, and terminated is set afterwards.
                shutdownInternal();
                terminated = true;
            }
        }

        public boolean isTerminated() {
            return terminated;
        }
    }

    /**
     * The send body is the command byte, an int length, the data and an int sequence number; 100
     * data bytes make a 109-byte body.
     */
    private class OutWorker implements Runnable {
        byte[] buffer;
        int len;
        int seq;

        public OutWorker(byte[] buffer, int len, int seq) {
            this.buffer = buffer;
            this.len = len;
            this.seq = seq;
        }

        public void run() {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = getConnection(true);
                DataOutputStream forwardOut;
                // Getting the output stream is retried once after a SocketException; a second
                // failure goes to the outer catch and shuts the tunnel down.
                try {
                    forwardOut = new DataOutputStream(urlConnection.getOutputStream());
                } catch (SocketException se) {
                    log.error("Send[" + seq + "] retry send after exception: " + se);
                    forwardOut = new DataOutputStream(urlConnection.getOutputStream());
                }
                // sequenced send request
                forwardOut.writeByte(2);
                forwardOut.writeInt(len);
                forwardOut.write(buffer, 0, len);
                forwardOut.writeInt(seq);
                forwardOut.flush();
                forwardOut.close();
                int responseCode = urlConnection.getResponseCode();
                // Any non-200 reply ends the whole tunnel, because the server has lost a chunk in
                // the byte stream.
                if (responseCode != HttpURLConnection.HTTP_OK && !stop) {
                    log.error("Send[" + seq + "] " + urlConnection.getResponseMessage());
                    shutdownInternal();
                }
                freeConnection(urlConnection);
            } catch (Exception ex) {
                if (!stop) {
                    log.error("Send[" + seq + "] ", ex);
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                shutdownInternal();
            } finally {
                // The slot is released on every path; the Worker is the only thread that waits on
                // outReqLock, so notify is enough.
                synchronized (outReqLock) {
                    outRequests[seq] = false;
                    numOutReqs--;
                    outReqLock.notify();
                }
            }
        }
    }

    /**
     * Keeps up to six receive requests open at once, numbering them with the same rotating
     * sequence the server uses for replies.
     */
    private class PendingConnectionWorker implements Runnable {
        private boolean terminated = false;

        public synchronized void interrupt() {
            stop = true;
            synchronized (inReqLock) {
                inReqLock.notifyAll();
            }
        }

        /**
         * Each loop pass reserves one of the six receive slots, waiting while all are taken, then
         * starts an InWorker for the next sequence number.
         */
        public void run() {
            int reqSequence = 0;
            while (!stop) {
                synchronized (inReqLock) {
                    // keep at most 6 pending receive requests open
                    while ((!stop) && numInReqs >= 6) {
                        try {
                            inReqLock.wait();
                        } catch (InterruptedException ie) {
                            stop = true;
                        }
                    }
                    numInReqs++;
                }
                if (!stop) {
                    InWorker inw = new InWorker(reqSequence);
                    clientProxy.getThreadPool().run(inw);
                    reqSequence = (reqSequence + 1) % MAX_REQUEST_SEQUENCE;
                }
            }
            // Reached only once stop is set, so shutdown is requested here too in case this worker
            // saw stop first.
            shutdownInternal();
            terminated = true;
        }

        public boolean isTerminated() {
            return terminated;
        }
    }

    /**
     * Sends a 5-byte receive request (command byte and sequence number). A 200 reply carries
     * framed data, a 304 reply carries none, and any other code ends the tunnel.
     */
    private class InWorker implements Runnable {
        private int seq;
        private HttpURLConnection urlConnection = null;
        private boolean shutdownFlag = false;

        public InWorker(int seq) {
            this.seq = seq;
        }

        public void run() {
            try {
                if (stop) {
                    return;
                }
                urlConnection = getConnection(true);
                DataOutputStream out;
                try {
                    out = new DataOutputStream(urlConnection.getOutputStream());
                } catch (SocketException se) {
                    log.error("InWorker[" + seq + "] retry pend request after exception: " + se);
                    out = new DataOutputStream(urlConnection.getOutputStream());
                }
                // pending receive request
                out.writeByte(3);
                out.writeInt(seq);
                out.flush();
                out.close();
                int code = urlConnection.getResponseCode();

                byte[] data = null;
                if (code == HttpURLConnection.HTTP_OK) {
                    data = readData(urlConnection.getInputStream());
                    // A 200 reply with no readable payload counts as a failure, but the turn is
                    // still taken so later sequences are not blocked.
                    if (data == null) {
                        if (!stop) {
                            log.error("InWorker[" + seq + "] Failed to read response data.");
                        }
                        shutdownFlag = true;
                    }
                } else if (code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    if (!stop) {
                        log.error("pend request[" + seq + "] " + urlConnection.getResponseMessage());
                    }
                    shutdownFlag = true;
                    return;
                }

                synchronized (seqLock) {
                    // If seq 3 finishes before seq 2, it waits here until seq 2 sets nextSequence
                    // to 3.
                    while (!stop && nextSequence != seq) {
                        try {
                            seqLock.wait();
                        } catch (InterruptedException ie) {
                            stop = true;
                        }
                    }
                    if (stop) {
                        shutdownFlag = true;
                        return;
                    }
                    // The write stays inside seqLock so that bytes reach the local socket in
                    // sequence order.
                    nextSequence = (seq + 1) % MAX_REQUEST_SEQUENCE;
                    seqLock.notifyAll();
                    if (data != null) {
                        try {
                            socketOut.write(data, 0, data.length);
                            socketOut.flush();
                        } catch (IOException ioe) {
                            if (!stop) {
                                log.error("InWorker[" + seq + "] Failed to send data to client: ", ioe);
                            }
                            shutdownFlag = true;
                        }
                    }
                }
            } catch (IOException e) {
                if (!stop) {
                    log.error("InWorker[" + seq + "] ", e);
                }
                shutdownFlag = true;
            } finally {
                // A slot is returned only on success; on failure the tunnel is shut down instead.
                if (shutdownFlag) {
                    shutdownInternal();
                } else {
                    synchronized (inReqLock) {
                        numInReqs--;
                        inReqLock.notify();
                    }
                }
                // The connection is freed on every path, including the early returns above.
                if (urlConnection != null) {
                    freeConnection(urlConnection);
                    urlConnection = null;
                }
            }
        }
    }
}
