/*
 * Send action carrying a GUI command string and returning a Boolean.
 */
package fr.m2m.commandtest.actions;

import fr.m2m.commandtest.interfaces.IAction;

public class ActionSendCommandGUI extends ActionBaseSend<Boolean, String> {
	
	/**
	 * On a failed answer, ProtocolServer prints this cause in place of the generic error
	 * description.
	 */
	private String cause;

	public ActionSendCommandGUI(final String parameter) {
		super(IAction.EActionType.SEND_COMMAND_GUI, parameter);
	}

	public void setCause(final String cause) {
		this.cause = cause;
	}
	
	public String getCause() {
		return this.cause;
	}
}
