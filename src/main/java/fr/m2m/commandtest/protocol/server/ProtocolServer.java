/*
 * Concrete SDT server that turns each parsed request into an action, lets the injected handler
 * execute it, and writes one answer line. The keyword is looked up among EActionType command ids.
 * PROTOCOL is answered directly with the version; every other known type is wrapped in its action
 * class and passed to processAction. The returned code and the action's result make up the answer
 * header and content. A DISCONNECT answer is written before the connection is closed.
 */
package fr.m2m.commandtest.protocol.server;

import fr.m2m.commandtest.actions.ActionBaseGet;
import fr.m2m.commandtest.actions.ActionBaseSend;
import fr.m2m.commandtest.actions.ActionBaseSet;
import fr.m2m.commandtest.actions.ActionBaseVoid;
import fr.m2m.commandtest.actions.ActionDisconnect;
import fr.m2m.commandtest.actions.ActionGetInt;
import fr.m2m.commandtest.actions.ActionGetString;
import fr.m2m.commandtest.actions.ActionSendCommandGUI;
import fr.m2m.commandtest.actions.ActionSetBoolean;
import fr.m2m.commandtest.actions.EnumActionErrCode;
import fr.m2m.commandtest.interfaces.IAction;
import fr.m2m.commandtest.interfaces.IProtocolCommandGuiServerEvents;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProtocolServer extends AProtocolServer {

	private final IProtocolCommandGuiServerEvents				pse;
	
	/**
	 * Filled once in the constructor with every EActionType, keyed by its command id.
	 */
	private final Map<String, IAction.EActionType> 	 			stringToActionTypeMap = new HashMap<String, IAction.EActionType>();
    
	public ProtocolServer(final IProtocolCommandGuiServerEvents pse) {
		super("SDT");
		
		this.pse = pse;
		initializeMapActionType();
		
		logger = Logger.getLogger("SDT");
	}
	
	private final Logger logger; 
	
	@Override
	protected final void log(final String msg) {
		// Every request and answer line is logged at INFO on the "SDT" logger.
		logger.log(Level.INFO, msg);
	}
	
	// Maps a command keyword to its action type
	private IAction.EActionType getActionType(final String sActionType) {
		// Returns null for unknown keywords; matching is case-sensitive, so "protocol" is unknown.
		return stringToActionTypeMap.get(sActionType);
	}
	
	private void initializeMapActionType() {
		for (IAction.EActionType action : IAction.EActionType.values()) {
			stringToActionTypeMap.put(action.GetCmdId(), action);
		}
	}
	
	@Override
	protected void connexionClosedByClient() {
		// The connection is closed first, then the handler is notified.
		disconnect();
		pse.connexionClosedByClient();
	}

	/**
	 * Answers "ANS_" + keyword + header + content + CRLF; GET_CAPTURE_PID with SUCCESS and result
	 * 1234 gives "ANS_GET_CAPTURE_PID[OK] : 1234".
	 */
	@Override
	protected void processRequest(final List<String> request, final OutputStream os) {

		final String commandKeyword = request.get(0);
		
		final StringBuilder sb = new StringBuilder();
		
		boolean clientDisconnectionRequested = false;
		
		// The keyword is echoed even when unknown: "REQ_FOO()" gives "ANS_FOO[KO -2 Action not
		// supported]".
		sb.append(commandKeyword);
		
		final IAction.EActionType actionType = getActionType(commandKeyword);
		
		if (actionType == null) {
			sb.append(buildMessageHeader(EnumActionErrCode.UNSUPPORTED));			
		} else {
		
			switch(actionType) {
				case DISCONNECT: 
					sb.append(processCommand(new ActionDisconnect()));
					// The flag delays closing until after the answer is written.
					clientDisconnectionRequested = true;
					break;
				
				case PROTOCOL:
					// Needs no handler: the answer is "ANS_PROTOCOL[OK] : 0.1".
					sb.append( String.format("%s : %s", buildMessageHeader(EnumActionErrCode.SUCCESS), ProtocolCommon.VERSION ) );
					break;
					
				case SEND_COMMAND_GUI: {
					// Index 1 exists only if the request had a ")"; otherwise get throws, and the
					// base class treats that as a processing failure.
					final String commandGui = request.get(1);
					sb.append(processCommand(new ActionSendCommandGUI(commandGui)));
				}	
				break;
				case SET_SIGNAL_FROZEN_MODE:
				case SET_AUTO_CLOSE_ON_ERROR: {
					final String enabled = request.get(1);
					// "true" in any letter case enables the mode; any other text disables it.
					sb.append(processCommand(new ActionSetBoolean(actionType, enabled)));
				}
				break;
				
				case GET_CAPTURE_PID: 
					sb.append(processCommand(new ActionGetInt(actionType)));
					break;
				
				
				case GET_CAPTURE_SOFTWARE_VERSION:
				case GET_CAPTURE_SOFTWARE_DATE:
				case GET_CAPTURE_PLATFORM_ID:
				case GET_CAPTURE_HOME:
				case GET_CAPTURE_RESULT_EXEC_FILE:
				case GET_CAPTURE_RESULT_ERROR_FILE:
					sb.append(processCommand(new ActionGetString(actionType)));
					break;
					
				// Each current EActionType has a case, so this is reached only by an entry without
				// one.
				default:
					sb.append(buildMessageHeader(EnumActionErrCode.UNSUPPORTED));
					break;
			}
    	}
        
		final String answer = formatAnswerString(sb.toString());
		
		// A new writer over the same stream is flushed but never closed, so the socket stays open.
		final PrintWriter out = new PrintWriter(os);
		out.write(answer);
		out.flush();
		
		log(answer);

		if(clientDisconnectionRequested) disconnect();
		
	}
	
	/**
	 * The handler runs first so the result and the cause are set before the header and content are
	 * built.
	 */
	private String processCommand(IAction<?,?> action) {
		final EnumActionErrCode actionErrCode = pse.processAction(action);
		
		final String messageContent = buildMessageContent(action);
		
		return String.format("%s%s", buildMessageHeader(actionErrCode,action), messageContent);
	}
	
	/**
	 * Without an action, the header always uses the generic description.
	 */
	private String buildMessageHeader(final EnumActionErrCode enumActionErrCode) {
		return buildMessageHeader(enumActionErrCode, null);
	}
	
	// A failed GUI command reports its own cause instead of the generic description
	private String buildMessageHeader(final EnumActionErrCode enumActionErrCode, final IAction<?,?> action) {
		
		if(enumActionErrCode == EnumActionErrCode.SUCCESS)
			return "[OK]";
		
		// FAILED for a GUI command with cause "no window" gives "[KO -1 no window]"; for any other
		// action it gives "[KO -1 Action failed]".
		return String.format("[KO %d %s]", enumActionErrCode.getErrCode(),
				action instanceof ActionSendCommandGUI ? ((ActionSendCommandGUI) action).getCause()
						: enumActionErrCode.getDescription());
	}
	
	/**
	 * Picks the content by action family; each family gets its own format.
	 */
	private String buildMessageContent(final IAction<?,?> action) {
		
		if(action instanceof ActionBaseVoid) {
			// ActionBaseVoid always passes a null parameter, so the content is empty.
			if(action.getParameter() == null) return "";
			return String.format(" : %s", action.getParameter());
		}
		
		if(action instanceof ActionBaseGet) {
			final Object value = action.getResult();
			
			// The result's runtime class picks the format: Integer 42 gives " : 42", Double
			// 2.71828 gives " : 2.718", and true gives " : OK". The decimal separator follows the
			// default locale, and other types throw.
			if(value.getClass().isArray())
				return String.format(" : %s", resultArrayToString((Number[]) value));
			if(value.getClass() == Integer.class)
				return String.format(" : %d", value);
			if(value.getClass() == Double.class)
				return String.format(" : %.3f", value);
			if(value.getClass() == Boolean.class)
				return String.format(" : %s", ((Boolean) value) ? "OK" : "KO");
			if(value.getClass() == String.class)
				return String.format(" : %s", value);
			
			throw new UnsupportedOperationException();
		}
		
		// Set actions answer with the header alone.
		if(action instanceof ActionBaseSet)
			return "";
		
		if(action instanceof ActionBaseSend) {
			if(action instanceof ActionSendCommandGUI) {
				final ActionSendCommandGUI actionSendCommandGui = (ActionSendCommandGUI) action;
				// The Boolean result becomes "OK" or "KO".
				return String.format(" : %s", actionSendCommandGui.getResult().booleanValue() ? "OK" : "KO");
			}
			return String.format(" : %s", "OK");
		}
		
		throw new UnsupportedOperationException();
	}
	
	// Formats an array as "<length> {v1;v2;...}"
	private String resultArrayToString(final Number[] array) {
		// Integer[]{1,2,3} gives "3 {1;2;3}" and Double[]{1.26,2.0} gives "2 {1.3;2.0}"; an empty
		// array gives "0}".
		final StringBuilder sb = new StringBuilder(String.format("%d", array.length));
		
		final String substitutionMotif;
		if(array instanceof Integer[])
			substitutionMotif = "%d";
		else if(array instanceof Double[])
			substitutionMotif = "%.1f";
		else
			throw new UnsupportedOperationException();
		
		String delimiter = " {";
		for(final Number value : array) {
			sb.append(delimiter).append(String.format(substitutionMotif, value));
			// Only the first value gets " {"; each later value is preceded by ";".
			delimiter = ";";
		}
		sb.append("}");
		
		return sb.toString();
	}
	
	/**
	 * Uses the same "ANS_" plus CRLF framing as the base class.
	 */
	private String formatAnswerString(final String answer) {
		return String.format("%s%s\r\n", ProtocolCommon.ANSWER_PREFIX, answer);
	}
}
