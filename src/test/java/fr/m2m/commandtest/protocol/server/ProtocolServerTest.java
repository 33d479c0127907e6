/*
 * Tests ProtocolServer over a real loopback socket. Each test takes a free port and runs
 * server.connect on an executor thread while the test thread opens the client socket. It then
 * sends CRLF-ended request lines and reads one answer line for each. Host fills results from fixed
 * values, records the last parameter and lets a test wait for the server's close report. JUnit
 * makes a new instance for each test, so server, host and executor are fresh each time.
 */
package fr.m2m.commandtest.protocol.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import fr.m2m.commandtest.actions.ActionGetInt;
import fr.m2m.commandtest.actions.ActionGetString;
import fr.m2m.commandtest.actions.ActionSendCommandGUI;
import fr.m2m.commandtest.actions.EnumActionErrCode;
import fr.m2m.commandtest.interfaces.IAction;
import fr.m2m.commandtest.interfaces.IProtocolCommandGuiServerEvents;
import fr.m2m.commandtest.interfaces.IProtocolServer.IConnectionFinalizer;

public class ProtocolServerTest {

	// The test's own host: answers from fixed values and records what the server hands it
	private static class Host implements IProtocolCommandGuiServerEvents {
		/**
		 * Volatile because the server's thread writes it and the test thread reads it after each
		 * answer.
		 */
		volatile Object				lastParameter;
		final CountDownLatch		closedByClient = new CountDownLatch(1);

		@Override
		public EnumActionErrCode processAction(final IAction<?, ?> action) {
			lastParameter = action.getParameter();
			if (action instanceof ActionGetInt) ((ActionGetInt) action).setResult(1234);
			if (action instanceof ActionGetString) ((ActionGetString) action).setResult("/capture/home");
			// An empty command sets result false and a cause and returns FAILED, which the server
			// answers as KO -1 with that cause; a non-empty one sets result true.
			if (action instanceof ActionSendCommandGUI) {
				final ActionSendCommandGUI command = (ActionSendCommandGUI) action;
				command.setResult(!command.getParameter().isEmpty());
				if (command.getParameter().isEmpty()) {
					command.setCause("Empty command");
					return EnumActionErrCode.FAILED;
				}
			}
			return EnumActionErrCode.SUCCESS;
		}

		@Override
		public void connexionClosedByClient() {
			closedByClient.countDown();
		}
	}

	private final ExecutorService	executor = Executors.newCachedThreadPool();
	private final Host				host = new Host();
	private final ProtocolServer	server = new ProtocolServer(host);
	private Socket					socket;
	private BufferedReader			in;
	private PrintWriter				out;

	@After
	public void tearDown() throws IOException {
		if (socket != null) socket.close();
		executor.shutdownNow();
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the system pick a free port, which is released when the probe closes
		// so the server can bind it.
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	// Runs connect as the host does, then opens the client's socket once the server listens
	private boolean connect(final int first, final int last, final int clientPort, final IConnectionFinalizer finalizer) throws Exception {
		// Submitted first, so the test thread stays free to open the client socket while connect
		// runs.
		final Future<Boolean> connected = executor.submit(() -> server.connect(first, last, finalizer));
		// Retries every 50 ms while the server is not yet listening; after 100 sleeps, about 5
		// seconds, the next failure is thrown.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("127.0.0.1", clientPort);
			} catch (final IOException notYetListening) {
				if (i == 100) throw notYetListening;
				Thread.sleep(50);
			}
		}
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		// Autoflush acts only on println, so ask flushes by itself after print.
		out = new PrintWriter(socket.getOutputStream(), true);
		return connected.get(5, TimeUnit.SECONDS);
	}

	private String ask(final String line) throws IOException {
		out.print(line + "\r\n");
		out.flush();
		return in.readLine();
	}

	@Test
	public void answersEachRequestWithOneLine() throws Exception {
		final int port = freePort();
		assertTrue(connect(port, port, port, () -> true));

		// Each answer swaps REQ_ for ANS_, adds a bracketed status and, when a value is returned,
		// the value after a colon.
		assertEquals("ANS_PROTOCOL[OK] : " + ProtocolCommon.VERSION, ask("REQ_PROTOCOL()"));
		assertEquals("ANS_GET_CAPTURE_PID[OK] : 1234", ask("REQ_GET_CAPTURE_PID()"));
		assertEquals("ANS_GET_CAPTURE_HOME[OK] : /capture/home", ask("REQ_GET_CAPTURE_HOME()"));
		assertEquals("ANS_SET_AUTO_CLOSE_ON_ERROR[OK]", ask("REQ_SET_AUTO_CLOSE_ON_ERROR(true)"));
		assertEquals(Boolean.TRUE, host.lastParameter);
		assertEquals("ANS_SEND_COMMAND_GUI[OK] : OK", ask("REQ_SEND_COMMAND_GUI(start)"));
		assertEquals("start", host.lastParameter);
		assertEquals("ANS_SEND_COMMAND_GUI[KO -1 Empty command] : KO", ask("REQ_SEND_COMMAND_GUI()"));
		// Codes by case: the host's FAILED gives -1, an unsupported name -2, and a line without
		// REQ_ or parentheses -3, echoing the line.
		assertEquals("ANS_UNKNOWN[KO -2 Action not supported]", ask("REQ_UNKNOWN()"));
		assertEquals("ANS_REQ_???[KO -3 Bad request] : PROTOCOL", ask("PROTOCOL"));
		assertEquals("ANS_REQ_???[KO -3 Bad request] : REQ_PROTOCOL", ask("REQ_PROTOCOL"));
	}

	@Test
	public void disconnectEndsTheConnectionAndTheNextClientIsServed() throws Exception {
		final int port = freePort();
		assertTrue(connect(port, port, port, () -> true));

		assertEquals("ANS_DISCONNECT[OK]", ask("REQ_DISCONNECT()"));
		assertNull(in.readLine());
		// the server closes the socket before it marks itself disconnected
		for (int i = 0; server.isConnected() && i < 100; i++) Thread.sleep(50);
		assertFalse(server.isConnected());

		socket.close();
		// Clearing the socket makes connect open a fresh one on the same port for the second
		// client.
		socket = null;
		assertTrue(connect(port, port, port, () -> true));
		assertTrue(server.isConnected());
		assertEquals("ANS_PROTOCOL[OK] : " + ProtocolCommon.VERSION, ask("REQ_PROTOCOL()"));
	}

	@Test
	public void aClientClosingItsSocketReachesTheHost() throws Exception {
		final int port = freePort();
		assertTrue(connect(port, port, port, () -> true));

		socket.close();
		assertTrue(host.closedByClient.await(5, TimeUnit.SECONDS));
		assertFalse(server.isConnected());
	}

	@Test
	public void aRequestThatFailsEndsTheConnectionAndReachesTheHost() throws Exception {
		final int port = freePort();
		assertTrue(connect(port, port, port, () -> true));

		// the parameter is missing, so processRequest fails
		assertNull(ask("REQ_SET_AUTO_CLOSE_ON_ERROR("));
		assertTrue(host.closedByClient.await(5, TimeUnit.SECONDS));
		assertFalse(server.isConnected());
	}

	@Test
	public void aFinalizerReturningFalseFailsTheConnection() throws Exception {
		final int port = freePort();
		// The client socket still opens here, yet a finalizer returning false makes connect return
		// false and leaves the server disconnected.
		assertFalse(connect(port, port, port, () -> false));
		assertFalse(server.isConnected());
	}

	@Test
	public void aTakenPortIsSkippedOrFailsTheConnection() throws Exception {
		// Holding this socket keeps the port taken for the whole test; the probe on the next port
		// only checks that it is free.
		try (ServerSocket taken = new ServerSocket(0)) {
			final int port = taken.getLocalPort();
			try (ServerSocket next = new ServerSocket(port + 1)) {
				// the next port is free once this probe is closed
			}

			// With its one port taken, the single-port connect returns false on the test thread
			// without any client.
			assertFalse(server.connect(port, () -> true));
			// With the range port to port + 1, the taken port is skipped and the server listens on
			// the next one.
			assertTrue(connect(port, port + 1, port + 1, () -> true));
			assertEquals("ANS_PROTOCOL[OK] : " + ProtocolCommon.VERSION, ask("REQ_PROTOCOL()"));
		}
	}

}
