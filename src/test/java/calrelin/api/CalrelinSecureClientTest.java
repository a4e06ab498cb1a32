/*
 * Runs the secure client against a server started once in this JVM, which answers each segment
 * with the language pair in brackets and the segment's words reversed, so "Hello world" under
 * en-fr becomes "[en-fr] world Hello". Each test opens its own connection, and the tests check
 * segment order, the internal client's header flags and locking, and errors from the constructor
 * and from bad input.
 */
package calrelin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

import calrelin.server.CalrelinSecureServer;

public class CalrelinSecureClientTest {
    private static CalrelinSecureServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reports it to each client.
        server = new CalrelinSecureServer(0, "acme", "secret");
        Thread thread = new Thread(server);
        // A daemon thread, so the endless accept loop does not keep the JVM running once the tests
        // end.
        thread.setDaemon(true);
        thread.start();
    }

    private static CalrelinSecureClient connect() {
        return new CalrelinSecureClient("localhost", server.getPort(), "acme", "secret", 5000);
    }

    @Test
    public void translatesSegmentsInOrderAndOneText() throws Exception {
        CalrelinSecureClient client = new CalrelinSecureClient("localhost", server.getPort(), "acme", "secret");
        assertEquals(Arrays.asList("[en-fr] world Hello", "[en-fr] morning Good"),
                client.translate("tests", "en-fr", Arrays.asList("Hello world", "Good morning")));
        assertEquals("[de-en] Tag Guten", client.translate("tests", "de-en", "Guten Tag"));
    }

    @Test
    public void internalClientSendsItsFlagsInTheHeader() throws Exception {
        CalrelinInternalSecureClient client =
                new CalrelinInternalSecureClient("localhost", server.getPort(), "acme", "secret", 5000);
        assertEquals("[en-fr] world Hello", client.translate("internal", "en-fr", "Hello world", false, true));
        // The server stores the accepted header in lastHeader, so the flags passed as false and
        // true must close it in that order.
        assertTrue(server.lastHeader, server.lastHeader.endsWith("useTMem=false testingMode=true"));
    }

    @Test
    public void internalTranslateTakesTheClientsLock() throws Exception {
        CalrelinInternalSecureClient client =
                new CalrelinInternalSecureClient("localhost", server.getPort(), "acme", "secret", 5000);
        AtomicReference<String> translation = new AtomicReference<String>();
        Thread thread = new Thread(() -> {
            try {
                translation.set(client.translate("internal", "en-fr", "Hello world", true, false));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // While the test holds the client's monitor, a translate that synchronizes on the client
        // must wait, so the thread is still alive after one second and finishes only after the
        // block ends.
        synchronized (client) {
            thread.start();
            thread.join(1000);
            assertTrue("translated while another document held the client", thread.isAlive());
        }
        thread.join();
        assertEquals("[en-fr] world Hello", translation.get());
    }

    @Test(expected = RuntimeException.class)
    public void certificateForAnotherHostFailsInTheConstructor() {
        // The numeric loopback address is used in place of the name localhost, and the constructor
        // is expected to throw.
        new CalrelinSecureClient(InetAddress.getLoopbackAddress().getHostAddress(), server.getPort(), "acme", "secret");
    }

    @Test(expected = RuntimeException.class)
    public void wrongPasswordFailsInTheConstructor() {
        new CalrelinSecureClient("localhost", server.getPort(), "acme", "wrong");
    }

    @Test(expected = TranslatorFormatException.class)
    public void emptyLanguagePairIsRejected() throws Exception {
        connect().translate("tests", "", "Hello world");
    }

    @Test(expected = TranslatorFormatException.class)
    public void segmentHoldingTheDelimiterIsRejected() throws Exception {
        // The segment holds the same delimiter the server splits a line's fields on.
        connect().translate("tests", "en-fr", "Hello_#!_world");
    }
}
