/*
 * Void action that the server builds for a DISCONNECT request before closing.
 */
package fr.m2m.commandtest.actions;

import fr.m2m.commandtest.interfaces.IAction;

public class ActionDisconnect extends ActionBaseVoid {
	
	public ActionDisconnect() {
		super(IAction.EActionType.DISCONNECT);
	}
	
}
