/*
 * Drives the Swing client BartClientSimulator end to end. Each test writes a .bart command file
 * into a temporary folder and answers the client's folder chooser from a background thread. It
 * then presses Connect, Run and Disconnect on the event thread and checks the console text. The
 * peer is either a ProtocolServer with a small host or a ServerSocket scripted in the test, which
 * controls timing and sends binary float payloads.
 */
package fr.m2m.commandtest.testclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.m2m.commandtest.actions.ActionGetInt;
import fr.m2m.commandtest.actions.EnumActionErrCode;
import fr.m2m.commandtest.interfaces.IAction;
import fr.m2m.commandtest.interfaces.IProtocolCommandGuiServerEvents;
import fr.m2m.commandtest.protocol.server.ProtocolServer;

public class BartClientSimulatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private UiBartClientSimulator ui;

    @After
    public void tearDown() {
        executor.shutdownNow();
        if (ui != null) {
            ui.dispose();
        }
    }

    // Starts the client as main does, answering its folder chooser with the test's folder
    private BartClientSimulator startClient(String bartContent) throws Exception {
        // The chooser is given the folder, not the file, so the client sees test.bart as the
        // folder's only file.
        Files.write(folder.newFile("test.bart").toPath(), bartContent.getBytes("UTF-8"));
        // Polls every 50 ms for a showing window holding a JFileChooser, approves it on the event
        // thread and stops after the first, so later choosers are left open.
        executor.submit(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    JFileChooser chooser = find(window, JFileChooser.class);
                    if (window.isShowing() && chooser != null) {
                        SwingUtilities.invokeLater(() -> {
                            chooser.setSelectedFile(folder.getRoot());
                            chooser.approveSelection();
                        });
                        return null;
                    }
                }
                Thread.sleep(50);
            }
        });
        BartClientSimulator client = new BartClientSimulator();
        client.install();
        // Looked up among showing top-level windows once install returns; null if none is showing.
        ui = (UiBartClientSimulator) find(null, UiBartClientSimulator.class);
        return client;
    }

    /**
     * With a null component the search covers only showing top-level windows; otherwise it goes
     * depth first through the children and returns the first match, the component itself included.
     */
    private static <T> T find(Component component, Class<T> type) {
        if (component == null) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            return null;
        }
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void connectAndRun(int port) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ui.getTfTCPport().setText(String.valueOf(port));
            ui.getJbConnect().doClick();
            // The file tree is the view of the scroll pane that is the file panel's first child;
            // selecting the root's first child picks test.bart.
            JTree tree = (JTree) ((JScrollPane) ui.getFtTestFile().getComponent(0)).getViewport().getView();
            Object root = tree.getModel().getRoot();
            tree.setSelectionPath(new TreePath(new Object[]{root, tree.getModel().getChild(root, 0)}));
            ui.getJbRunTest().doClick();
        });
    }

    private String waitForConsole(String last) throws Exception {
        // Polls up to 200 times every 50 ms, about 10 seconds; the assertion message is the
        // console, so a failure shows what was printed.
        for (int i = 0; i < 200 && !ui.getJtaConsole().getText().contains(last); i++) {
            Thread.sleep(50);
        }
        String console = ui.getJtaConsole().getText();
        assertTrue(console, console.contains(last));
        return console;
    }

    @Test
    public void runsACommandFileAgainstTheServer() throws Exception {
        // This host only fills GET_CAPTURE_PID, with 4321, and returns SUCCESS otherwise, so the
        // KO -2 for UNKNOWN comes from the server itself.
        ProtocolServer server = new ProtocolServer(new IProtocolCommandGuiServerEvents() {
            @Override
            public EnumActionErrCode processAction(IAction<?, ?> action) {
                if (action instanceof ActionGetInt) {
                    ((ActionGetInt) action).setResult(4321);
                }
                return EnumActionErrCode.SUCCESS;
            }

            @Override
            public void connexionClosedByClient() {
            }
        });
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Future<Boolean> connected = executor.submit(() -> server.connect(port, () -> true));
        // In the console a # line is dropped, blank and % lines are copied, SLEEP is printed as
        // read, and each other line is sent with REQ_ prefixed, shown after < with its answer
        // after >.
        startClient("# comment\n\n% Section\nPROTOCOL()\nSLEEP(10)\nGET_CAPTURE_PID()\nUNKNOWN()\n");
        assertEquals("Bart Client Simulator (protocol v0.3)", ui.getTitle());

        connectAndRun(port);
        assertTrue(connected.get(5, TimeUnit.SECONDS));
        String console = waitForConsole("> ANS_UNKNOWN[KO -2 Action not supported]");
        assertEquals("Connected\n\n% Section\n"
                + "< REQ_PROTOCOL()\n> ANS_PROTOCOL[OK] : 0.1\n"
                + "SLEEP(10)\n"
                + "< REQ_GET_CAPTURE_PID()\n> ANS_GET_CAPTURE_PID[OK] : 4321\n"
                + "< REQ_UNKNOWN()\n> ANS_UNKNOWN[KO -2 Action not supported]\n", console);

        SwingUtilities.invokeAndWait(() -> ui.getJbDisconnect().doClick());
        assertTrue(waitForConsole("> ANS_DISCONNECT[OK]").endsWith("< REQ_DISCONNECT()\n> ANS_DISCONNECT[OK]\n"));
        assertTrue(ui.getJbConnect().isEnabled());
    }

    @Test
    public void readsTheFloatPayloadsThatFollowSomeAnswers() throws Exception {
        // A backlog of one on loopback is enough for the single client; closing it in finally
        // frees the port whatever the script asserts.
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        executor.submit(() -> {
            try (Socket socket = peer.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                OutputStream out = socket.getOutputStream();
                // A failed request carries no payload
                assertEquals("REQ_GET_ASCAN_F(9)", in.readLine());
                // After a KO answer the client must read no floats, or it would take bytes of the
                // next answer.
                out.write("ANS_GET_ASCAN_F[KO -2 Action not supported]\r\n".getBytes("US-ASCII"));
                assertEquals("REQ_GET_ASCAN_F(0)", in.readLine());
                out.write("ANS_GET_ASCAN_F[OK] : 3\r\n".getBytes("US-ASCII"));
                // Three little-endian floats, 12 bytes, follow the count of 3; the console prints
                // them on one line with trailing spaces, whole values without decimals.
                out.write(floats(1.5f, -2f, 0.5f));
                assertEquals("REQ_GET_ALL_ASCAN_F()", in.readLine());
                out.write("ANS_GET_ALL_ASCAN_F[OK] : 2 2\r\n".getBytes("US-ASCII"));
                // Dimensions 2 2 announce four floats, printed as two rows of two followed by an
                // empty line.
                out.write(floats(1f, 2f, 3f, 4f));
                assertEquals("REQ_PROTOCOL()", in.readLine());
                out.write("ANS_PROTOCOL[OK] : 0.1\r\n".getBytes("US-ASCII"));
                return null;
            } finally {
                peer.close();
            }
        });
        startClient("GET_ASCAN_F(9)\nGET_ASCAN_F(0)\nGET_ALL_ASCAN_F()\nPROTOCOL()\n");

        connectAndRun(peer.getLocalPort());
        String console = waitForConsole("> ANS_PROTOCOL[OK] : 0.1");
        assertTrue(console, console.contains("> ANS_GET_ASCAN_F[OK] : 3\n> 1.5 -2 0.5 \n"
                + "< REQ_GET_ALL_ASCAN_F()\n> ANS_GET_ALL_ASCAN_F[OK] : 2 2\n> 1 2 \n3 4 \n\n"
                + "< REQ_PROTOCOL()\n> ANS_PROTOCOL[OK] : 0.1\n"));
    }

    @Test
    public void oneFileAndOneExchangeAtATime() throws Exception {
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The Future lets the test wait for the whole scripted exchange and rethrows its assertion
        // failures.
        Future<?> peerDone = executor.submit(() -> {
            try (Socket socket = peer.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                OutputStream out = socket.getOutputStream();
                assertEquals("REQ_FIRST()", in.readLine());
                out.write("ANS_FIRST[OK]\r\n".getBytes("US-ASCII"));
                // Run was pressed twice, yet the file runs once
                assertEquals("REQ_SECOND()", in.readLine());
                // Disconnect waits for the answer the runner is reading
                SwingUtilities.invokeLater(() -> ui.getJbDisconnect().doClick());
                // After 300 ms nothing more has arrived, so Disconnect has not sent its request
                // while ANS_SECOND is awaited.
                Thread.sleep(300);
                assertFalse(in.ready());
                out.write("ANS_SECOND[OK]\r\n".getBytes("US-ASCII"));
                assertEquals("REQ_DISCONNECT()", in.readLine());
                out.write("ANS_DISCONNECT[OK]\r\n".getBytes("US-ASCII"));
                assertNull(in.readLine());
                return null;
            } finally {
                peer.close();
            }
        });
        // The SLEEP lines leave time for the second Run click and for Disconnect to be pressed
        // mid-run.
        startClient("FIRST()\nSLEEP(300)\nSECOND()\nSLEEP(300)\nTHIRD()\n");

        connectAndRun(peer.getLocalPort());
        // This second Run comes while the first run is going; had REQ_FIRST been sent again, the
        // peer's check for REQ_SECOND would fail.
        SwingUtilities.invokeAndWait(() -> ui.getJbRunTest().doClick());
        peerDone.get(10, TimeUnit.SECONDS);
        // Waits past the last SLEEP(300), so THIRD would be in the console had the run gone on
        // after Disconnect.
        Thread.sleep(600);
        String console = ui.getJtaConsole().getText();
        assertTrue(console, console.startsWith("Connected\n< REQ_FIRST()\n> ANS_FIRST[OK]\nSLEEP(300)\n"
                + "< REQ_SECOND()\n> ANS_SECOND[OK]\n"));
        assertTrue(console, console.contains("> ANS_DISCONNECT[OK]\n"));
        // The rest of the file is not sent after Disconnect
        assertFalse(console, console.contains("THIRD"));
        assertFalse(ui.getJbRunTest().isEnabled());
    }

    private static byte[] floats(float... values) {
        // Four bytes per float in little-endian order, so floats(1f, 2f, 3f, 4f) gives 16 bytes.
        ByteBuffer bb = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            bb.putFloat(value);
        }
        return bb.array();
    }
}
