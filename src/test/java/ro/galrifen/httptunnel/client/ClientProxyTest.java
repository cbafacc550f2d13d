/*
 * Builds one shared environment in @BeforeClass and tears it down in @AfterClass: an echo server
 * on loopback, the tunnel servlet child process relaying to it, and a tinyproxy that requires
 * basic auth. The in-process tests start a ClientProxy on a free port and talk to it over plain
 * sockets; some replace the servlet with an HttpServer that scripts each reply. The main() tests
 * run ClientProxy in another JVM, wait for text in its merged output file and check its exit
 * status. targetEnds counts ended echo connections across all tests.
 */
package ro.galrifen.httptunnel.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tunnel through stubs/TunnelServlet.java, started as a child process, to an echo target;
 * main() in a child JVM, also through a tinyproxy that asks for authorization.
 */
public class ClientProxyTest {

    /**
     * Launcher of the JVM running the tests, so every child process uses the same Java.
     */
    private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    private static ServerSocket echoTarget;
    /**
     * Each echo connection thread releases one permit when its connection ends; a test drains it
     * first and then waits for the permits of its own connections.
     */
    private static final Semaphore targetEnds = new Semaphore(0);
    private static Process stub;
    /**
     * Points at the servlet process's /tunnel context on the port handed to startStub.
     */
    private static URL stubURL;
    private static Process tinyproxy;
    private static int tinyproxyPort;
    private static File tinyproxyLog;

    @BeforeClass
    public static void startServers() throws Exception {
        echoTarget = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The accept loop ends only when stop() closes echoTarget, which makes accept() throw.
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        echo(echoTarget.accept());
                    }
                } catch (IOException closed) {
                }
            }
        }.start();
        // freePort has already closed its socket, so the child process can bind this port.
        int port = freePort();
        stub = startStub(port, echoTarget.getLocalPort());
        stubURL = new URL("http://127.0.0.1:" + port + "/tunnel");

        // The temp directory holds the generated config and the log that the authorization test
        // reads back.
        File dir = Files.createTempDirectory("tinyproxy").toFile();
        tinyproxyPort = freePort();
        tinyproxyLog = new File(dir, "tinyproxy.log");
        File config = new File(dir, "tinyproxy.conf");
        // BasicAuth user secret makes tinyproxy demand proxy credentials, matching the -a
        // user:secret given to main() in one test.
        Files.write(config.toPath(), Arrays.asList("Port " + tinyproxyPort, "Listen 127.0.0.1", "Allow 127.0.0.1",
                "BasicAuth user secret", "LogFile \"" + tinyproxyLog + "\"", "LogLevel Info"));
        // -d keeps tinyproxy in the foreground, so destroy() can end it; inheritIO sends its
        // output to the test console.
        tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.getPath()).inheritIO().start();
        // Polls every 100 ms until tinyproxy accepts; after the 100th refused try, about ten
        // seconds, the ConnectException fails the setup.
        for (int tries = 1; ; tries++) {
            try {
                new Socket("127.0.0.1", tinyproxyPort).close();
                break;
            } catch (ConnectException notYet) {
                if (tries == 100) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stop() throws IOException {
        tinyproxy.destroy();
        stub.destroy();
        echoTarget.close();
    }

    /**
     * Each connection gets its own thread, which writes each chunk back as soon as it is read
     * until the peer ends its output or an IOException occurs. Either way it then releases one
     * targetEnds permit.
     */
    private static void echo(final Socket socket) {
        new Thread() {
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    InputStream in = socket.getInputStream();
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        socket.getOutputStream().write(buffer, 0, n);
                    }
                    socket.close();
                } catch (IOException ignored) {
                }
                targetEnds.release();
            }
        }.start();
    }

    private static Process startStub(int port, int targetPort) throws IOException {
        // Runs the servlet source file directly in the java launcher's single-file mode, relative
        // to the working directory. Its stderr goes to the console and its stdout is piped back
        // here.
        Process process = new ProcessBuilder(JAVA, "stubs/TunnelServlet.java", String.valueOf(port), "127.0.0.1:" + targetPort)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // its first line says that it listens
        assertTrue(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().startsWith("Tunnel servlet stand-in"));
        return process;
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; getLocalPort still reports it after close, so the
        // caller can bind it.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    private static ClientProxy startProxy(int port, URL forwardURL) {
        // Callers connect right after this returns, so the test relies on startup() listening by
        // then.
        ClientProxy proxy = new ClientProxy("127.0.0.1", port, forwardURL);
        proxy.startup();
        return proxy;
    }

    private static void assertEchoed(Socket socket, byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        byte[] back = new byte[data.length];
        // readFully blocks until data.length bytes arrive, or throws EOFException if the stream
        // ends first, so a short echo fails rather than passing in part.
        new DataInputStream(socket.getInputStream()).readFully(back);
        assertArrayEquals(back, data);
    }

    private static void assertClosedByProxy(Socket socket) throws IOException {
        // read() returning -1 means the proxy closed the connection. The 20 s timeout turns a
        // connection left open into a SocketTimeoutException instead of a wait until the test
        // timeout.
        socket.setSoTimeout(20000);
        assertEquals(-1, socket.getInputStream().read());
    }

    @Test(timeout = 60000)
    public void tunnelsConnectionsBothWaysInOrderAndClosesTheTarget() throws Exception {
        int port = freePort();
        ClientProxy proxy = startProxy(port, stubURL);
        // Drops permits left by earlier tests, so the two acquired below come from this test's two
        // connections.
        targetEnds.drainPermits();
        byte[] large = new byte[50000];
        // Seed 7 gives the same 50000 bytes on every run. That is more than one 8192-byte echo
        // read, so the order is checked across several chunks.
        new Random(7).nextBytes(large);
        Socket first = new Socket("127.0.0.1", port);
        Socket second = new Socket("127.0.0.1", port);
        // Interleaving the two sockets checks that each tunnel session keeps its own data.
        assertEchoed(first, "hello".getBytes("US-ASCII"));
        assertEchoed(second, "world".getBytes("US-ASCII"));
        assertEchoed(first, large);
        first.close();
        second.close();
        // Closing both local sockets must end both target connections, each releasing one permit
        // within 20 s.
        assertTrue(targetEnds.tryAcquire(2, 20, TimeUnit.SECONDS));

        // After shutdown a connect must be refused, and startup() on the same object must listen
        // again on the same port.
        proxy.shutdown();
        try {
            new Socket("127.0.0.1", port).close();
            fail("still listening after shutdown()");
        } catch (ConnectException expected) {
        }
        proxy.startup();
        Socket again = new Socket("127.0.0.1", port);
        assertEchoed(again, large);
        again.close();
        proxy.shutdown();
    }

    @Test(timeout = 60000)
    public void refusedOpenClosesLocalConnectionAndSetsAuthFailed() throws Exception {
        // A one-element array lets the handler lambda read a code that the loop below changes.
        final int[] code = new int[1];
        HttpServer servlet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servlet.createContext("/tunnel", exchange -> {
            // Length -1 sends no body, so every request gets only the chosen status.
            exchange.sendResponseHeaders(code[0], -1);
            exchange.close();
        });
        servlet.start();
        int port = freePort();
        ClientProxy proxy = startProxy(port, new URL("http://127.0.0.1:" + servlet.getAddress().getPort() + "/tunnel"));
        for (int refusal : new int[] {401, 407}) {
            code[0] = refusal;
            Socket local = new Socket("127.0.0.1", port);
            assertClosedByProxy(local);
            assertTrue(proxy.getAuthFailed());
            local.close();
        }
        proxy.shutdown();
        servlet.stop(0);
    }

    @Test(timeout = 60000)
    public void targetEndOrUnreachableTargetClosesLocalConnection() throws Exception {
        // A target of its own lets this test end and then close it without touching the shared
        // echo server.
        ServerSocket target = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        int stubPort = freePort();
        Process endingStub = startStub(stubPort, target.getLocalPort());
        int port = freePort();
        ClientProxy proxy = startProxy(port, new URL("http://127.0.0.1:" + stubPort + "/tunnel"));
        try {
            Socket local = new Socket("127.0.0.1", port);
            // The servlet process connects to the target when the tunnel opens, so this accept
            // pairs with local.
            Socket targetSide = target.accept();
            targetSide.getOutputStream().write("bye".getBytes("US-ASCII"));
            // The target sends bye and then closes; those bytes must still reach local before the
            // proxy closes it.
            targetSide.close();
            byte[] bye = new byte[3];
            new DataInputStream(local.getInputStream()).readFully(bye);
            assertEquals("bye", new String(bye, "US-ASCII"));
            assertClosedByProxy(local);

            // With the target closed, the servlet process cannot connect and refuses the open with
            // 502. The new local connection must then be closed without setting the auth flag.
            target.close();
            Socket unreachable = new Socket("127.0.0.1", port);
            assertClosedByProxy(unreachable);
            assertFalse(proxy.getAuthFailed());
        } finally {
            proxy.shutdown();
            endingStub.destroy();
        }
    }

    @Test(timeout = 60000)
    public void servletErrorOnPendingReceiveClosesLocalConnectionAndEndsLaterReceives() throws Exception {
        HttpServer servlet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the held first receive sleep without blocking the other requests; the
        // default executor would serve them one at a time.
        servlet.setExecutor(Executors.newCachedThreadPool());
        servlet.createContext("/tunnel", exchange -> {
            DataInputStream request = new DataInputStream(exchange.getRequestBody());
            int code = 200;
            // pending receives: nothing yet for the later ones, then an error for the first
            if (request.readByte() == 3) {
                code = 304;
                // Sequence 0 is held for a second, so later receives are already pending when it
                // fails with 500.
                if (request.readInt() == 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                    code = 500;
                }
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        servlet.start();
        int port = freePort();
        ClientProxy proxy = startProxy(port, new URL("http://127.0.0.1:" + servlet.getAddress().getPort() + "/tunnel"));
        try {
            // The local connection must be closed once the first receive fails.
            assertClosedByProxy(new Socket("127.0.0.1", port));
            // the later receives, waiting for their turn, must end too
            Thread waiting;
            // Allows about ten seconds, 100 tries at 100 ms each, for the waiting threads to end.
            for (int tries = 1; (waiting = waitingInWorker()) != null; tries++) {
                assertTrue(waiting + " still waits", tries < 100);
                Thread.sleep(100);
            }
        } finally {
            proxy.shutdown();
            servlet.stop(0);
        }
    }

    /**
     * Scans every live thread's stack. A WAITING thread with a frame of a class whose name ends in
     * $InWorker counts as a receive still waiting.
     */
    private static Thread waitingInWorker() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getState() != Thread.State.WAITING) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().endsWith("$InWorker")) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    private static Process startMain(File output, String classpath, String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-Dhttp.nonProxyHosts=",
                "-Dorg.slf4j.simpleLogger.defaultLogLevel=debug", "-cp", classpath, ClientProxy.class.getName()));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, and both go to the file that waitForOutput polls;
        // redirecting to a File truncates it first.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    private static String waitForOutput(File output, String text) throws Exception {
        String printed;
        // Rereads the whole file every 100 ms; only the JUnit timeout bounds this wait.
        while (!(printed = new String(Files.readAllBytes(output.toPath()), "UTF-8")).contains(text)) {
            Thread.sleep(100);
        }
        return printed;
    }

    @Test(timeout = 60000)
    public void mainTunnelsThroughHttpProxyWithAuthorization() throws Exception {
        File output = File.createTempFile("clientproxy", ".out");
        int port = freePort();
        // without SLF4J on the classpath, logging falls back to java.util.logging
        Process main = startMain(output, "target/classes", "-p", "127.0.0.1:" + tinyproxyPort, "-a", "user:secret",
                "127.0.0.1:" + port, stubURL.toString());
        try {
            // Waiting for the start line first ensures that the listener exists before the
            // connect.
            waitForOutput(output, "Started clientproxy on 127.0.0.1:" + port);
            Socket local = new Socket("127.0.0.1", port);
            assertEchoed(local, "through the proxy".getBytes("US-ASCII"));
            local.close();
            // This line may be printed only after the echo, so it is awaited rather than read
            // once.
            waitForOutput(output, "Providing proxy authorization for user: user");
            // tinyproxy logging a POST for the servlet URL shows that the tunnel traffic went
            // through it.
            assertTrue(new String(Files.readAllBytes(tinyproxyLog.toPath()), "UTF-8").contains("POST " + stubURL));
        } finally {
            main.destroy();
        }
    }

    @Test(timeout = 60000)
    public void mainWithoutProxyAuthorizationClosesLocalConnection() throws Exception {
        File output = File.createTempFile("clientproxy", ".out");
        int port = freePort();
        // Uses the test JVM's own classpath rather than target/classes, and passes -p without -a,
        // so tinyproxy gets no credentials.
        Process main = startMain(output, System.getProperty("java.class.path"), "-d", "-p", "127.0.0.1:" + tinyproxyPort,
                "127.0.0.1:" + port, stubURL.toString());
        try {
            waitForOutput(output, "Started clientproxy");
            // Without credentials the tunnel cannot open, so the local connection must be closed.
            assertClosedByProxy(new Socket("127.0.0.1", port));
            String printed = waitForOutput(output, "Proxy Authentication is Required");
            // -d must make main print its proxy debug line.
            assertTrue(printed.contains("Proxy Debug is Enabled."));
        } finally {
            main.destroy();
        }
    }

    @Test(timeout = 60000)
    public void mainExitsWithStatusOneOnBadCommandLineOrBusyPort() throws Exception {
        File output = File.createTempFile("clientproxy", ".out");
        Process main = startMain(output, "target/classes", "127.0.0.1:port", stubURL.toString());
        assertEquals(1, main.waitFor());
        String printed = waitForOutput(output, "Usage: ClientProxy");
        assertTrue(printed.contains("Invalid port specified: 127.0.0.1:port"));

        // Holding this port open makes main's listener fail to bind, which must also give status
        // 1.
        ServerSocket busy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        main = startMain(output, "target/classes", "127.0.0.1:" + busy.getLocalPort(), stubURL.toString());
        assertEquals(1, main.waitFor());
        busy.close();
        // The second run truncated the output file, so the missing start message refers to that
        // run alone.
        printed = waitForOutput(output, "Failed to start clientproxy on 127.0.0.1:" + busy.getLocalPort());
        assertFalse(printed.contains("Started clientproxy"));
    }
}
