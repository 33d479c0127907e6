/*
 * Line-based TCP request server. connect binds a ServerSocket once, blocks in accept for one
 * client, runs the caller's finalizer, then starts a reception thread. That thread reads UTF-8
 * lines and parses each "REQ_name(args)" into a list. It answers malformed lines itself with
 * BAD_REQUEST and hands parsed requests to the subclass's processRequest, together with the
 * socket's output stream. bStop, written by connect, disconnect and the thread, ends the read
 * loop; end of stream or a read error calls connexionClosedByClient.
 */
package fr.m2m.commandtest.protocol.server;

import fr.cea.impact.core.LogSettings;
import fr.m2m.commandtest.actions.EnumActionErrCode;
import fr.m2m.commandtest.interfaces.IProtocolServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AProtocolServer implements IProtocolServer {
	private ServerSocket 		serverSocket;
	/**
	 * out and os both wrap the current client's socket output and are replaced on each accepted
	 * connection.
	 */
	private PrintWriter  		out;
	private OutputStream 		os;
	
	// Reception thread
	private class ThreadRX extends Thread implements Runnable {
		
		private final Socket    socket;
		
		public ThreadRX(final Socket socket) { this.socket = socket; }
		
		/**
		 * Reads one request per line until bStop is set or the stream ends; the finally block
		 * closes the reader on every exit path.
		 */
		public void run() {

			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String 				currentLine = null;
				
				// bStop is checked only between lines; a blocked readLine returns only on data,
				// end of stream or an error.
				while(!bStop) {
					List<String> request = null;
					
					try {
						currentLine = br.readLine();
						
						// end of stream: the client closed the connection
						if(currentLine == null) {
							connexionClosedByClient();
							bStop = true;
							return;
						}
						
						log(currentLine);
						
						request = parseRequest(currentLine);
					} catch (final SocketException sockEx) {
						// Wrapped read errors fall to the Throwable handler below, which prints,
						// notifies and ends the thread without rethrowing.
						throw new RuntimeException(sockEx);
					} catch (final IOException ioEx) {
						throw new RuntimeException(ioEx);
					}
					
					final StringBuilder sb = new StringBuilder();
					
					// Bad request
					if(null == request) {
						// A line "REQ_foo" has no "(", so the client gets "ANS_REQ_???[KO -3 Bad
						// request] : REQ_foo" plus CRLF.
						sb.append(String.format("%s???%s : %s", ProtocolCommon.REQUEST_PREFIX, buildMessageHeader(EnumActionErrCode.BAD_REQUEST), currentLine));
						writeAnswer(formatAnswerString(sb.toString()));
						// The connection stays open after a malformed line.
						continue;
					}
					
					// Any failure while processing is wrapped in ExecutionException so the outer
					// handler can tell it apart from read errors.
					try { processRequest(request, os);  os.flush(); } catch (final Throwable th) {
						throw new ExecutionException(th);	
					}
				}
				
			} catch (ExecutionException tEx) {
				// Processing failures notify the subclass and then rethrow, so the thread ends
				// with an uncaught exception.
				connexionClosedByClient();
				throw tEx;
			} catch (final Throwable ex) { 
				ex.printStackTrace();
				connexionClosedByClient();
				bStop = true;
				return;
			} finally {
				try {
					if (br != null) {
						br.close();
					}	
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				
			}
		}
	}

	/**
	 * volatile because caller threads write it while the reception thread reads it.
	 */
	private volatile boolean 	bStop = false;
	/**
	 * Set only after a full successful connect; disconnect clears it.
	 */
	private boolean				connected = false;
	private Thread      		thRx;
	private final String 		protocolName;
	
	protected abstract void log(String string);
	
	
	public AProtocolServer(final String protocolName) {
		this.protocolName = protocolName;
	}
	
	public boolean connect(final int port, final IConnectionFinalizer connectionFinalizer) {
		return connect(port, port, connectionFinalizer);
	}
	/**
	 * Returns true once a client is accepted and the finalizer agrees; returns false if every port
	 * in the range is busy or the finalizer refuses. Other I/O errors are thrown as
	 * RuntimeException.
	 */
	public boolean connect(final int portFirst, final int portLast, final IConnectionFinalizer connectionFinalizer) {
		
		try {
			// SDT Server (just once)
			if (serverSocket == null) {
				
				// Ports are tried in ascending order, so with 5000..5002 and 5000 busy the server
				// binds 5001; only the last port's BindException is rethrown.
				for(int port = portFirst; port <= portLast; port++) {
					try {
						LogSettings.printLn("Start SDT Server on port ".concat(String.valueOf(port)));
						serverSocket = new ServerSocket(port);
						break;
					} catch (final BindException e1) {
						LogSettings.printLn("Port ".concat(String.valueOf(port).concat(" already used !")));
						if (port == portLast) throw e1;
					}
				}
			}
			
			log("[INFO]: Waiting connection...");
			// Blocks until a client connects; the server socket stays open and is reused by later
			// calls.
			final Socket socket = serverSocket.accept();
			log("[INFO]: Client connected.");
			
			// run a connection finalizer
			if(!connectionFinalizer.run()) { socket.close(); return false; }
			
			// Disables Nagle's algorithm so each short answer line is sent at once.
			socket.setTcpNoDelay(true);
			os = socket.getOutputStream();
			out = new PrintWriter(os);
			
			// Reset so that a newly started reception thread enters its loop.
			bStop = false;

			// Start thread RX (just once)
			if (thRx == null || !thRx.isAlive()) {
				// A new thread is started only when none is alive; a thread still running keeps
				// reading its own earlier socket.
				thRx = new ThreadRX(socket);
				thRx.setName(this.protocolName + " protocol RX");
				thRx.start();
			}
			
		} catch (BindException e1) {
			// Reached only when the last port of the range is busy.
			bStop = true;
			LogSettings.printLn(e1.getMessage());
			return false;
		} catch (IOException e) {
			bStop = true;
			throw new RuntimeException(e);
		}
		
		connected = true;
		
		return true;
	}
	
	@Override
	public boolean isConnected() {
		return connected;
	}

	private static class ExecutionException extends RuntimeException {
		public ExecutionException(Throwable cause) { super(cause); }
	}
	
	protected abstract void connexionClosedByClient();
	
	/**
	 * The implementation writes the whole answer to os; the reception thread flushes it
	 * afterwards.
	 */
	protected abstract void processRequest(final List<String> request, final OutputStream os);
	
	/**
	 * Build message header according to SDT's protocol
	 * 
	 * @param enumActionErrCode
	 * @return "[OK]" on success, otherwise the error code and its description
	 */
	private String buildMessageHeader(final EnumActionErrCode enumActionErrCode) {
		
		if(enumActionErrCode == EnumActionErrCode.SUCCESS)
			return "[OK]";
		
		return String.format("[KO %d %s]", enumActionErrCode.getErrCode(), enumActionErrCode.getDescription());
	}
	
	/**
	 * Returns null without the prefix or a "(", otherwise the name followed by the text between
	 * the parentheses. For example, "REQ_SEND_COMMAND_GUI(open)" gives ["SEND_COMMAND_GUI",
	 * "open"], and "REQ_GET_CAPTURE_PID()" gives ["GET_CAPTURE_PID", ""].
	 */
	private List<String> parseRequest(final String request) {
		
		// check request protocol syntax
		if(request == null || !request.startsWith(ProtocolCommon.REQUEST_PREFIX) || request.indexOf("(", 0) == -1)
			return null;
		
		// Splitting on the prefix leaves an empty first piece, so index 1 holds the text after
		// "REQ_".
		final String       re_request_prefix = String.format("(%s){1}", ProtocolCommon.REQUEST_PREFIX);
		final List<String> subparts = new ArrayList<String>();
		
		// get request name
		String requestWithoutPrefix = request.split(re_request_prefix)[1];
		subparts.add( requestWithoutPrefix.substring( 0, requestWithoutPrefix.indexOf('(') ) );
		
		// get subparts between parenthesis (request parameters)
		Pattern p = Pattern.compile("\\(.*\\)");
		Matcher m = p.matcher(requestWithoutPrefix);
		
		// The greedy match spans from the first "(" to the last ")", so at most one argument is
		// added and inner parentheses stay: "(a(b))" gives "a(b)". Without a ")" only the name is
		// returned.
		while (m.find()) { subparts.add(m.group().substring(1, m.group().length() - 1)); }
		
		return subparts;
	}
	
	/**
	 * Frames an answer as "ANS_" plus the text plus CRLF.
	 */
	private String formatAnswerString(final String answer) {
		return String.format("%s%s\r\n", ProtocolCommon.ANSWER_PREFIX, answer);
	}
	
	private void writeAnswer(final String answer) {
		out.write(answer);
		out.flush();
		log(answer);
	}
	
	/**
	 * Closing out also closes the socket output stream and so the socket, which makes a blocked
	 * readLine fail with a SocketException.
	 */
	public void disconnect() {
		bStop = true;
		out.close();
		connected = false;
	}

}
