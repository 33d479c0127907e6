/*
 * Actions carry a type, an optional parameter and a result; ProtocolServer maps each request
 * keyword to an EActionType through GetCmdId.
 */
package fr.m2m.commandtest.interfaces;

public interface IAction<Result,Param> {
	
	enum EActionType {
		DISCONNECT, 
		PROTOCOL,
		
		SEND_COMMAND_GUI,
		
		SET_SIGNAL_FROZEN_MODE,
		
		SET_AUTO_CLOSE_ON_ERROR,
		
		GET_CAPTURE_PID,

		GET_CAPTURE_SOFTWARE_VERSION,
		GET_CAPTURE_SOFTWARE_DATE,
		GET_CAPTURE_PLATFORM_ID,
		GET_CAPTURE_HOME,
		GET_CAPTURE_RESULT_EXEC_FILE,
		GET_CAPTURE_RESULT_ERROR_FILE;
		
		private final String cmdId;
		
		/**
		 * Every entry here uses this constructor, so each command id equals the entry's name, such
		 * as "GET_CAPTURE_PID".
		 */
		EActionType() {
			this.cmdId = this.name();
		}
		EActionType(final String cmdId) {
			this.cmdId = cmdId;
		}
		public String GetCmdId() {
			return cmdId;
		}
	}
	
	EActionType getActionType();
	
	Param getParameter();
	
	Result getResult();
	
}
