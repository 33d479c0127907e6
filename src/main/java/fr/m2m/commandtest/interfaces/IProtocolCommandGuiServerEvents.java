/*
 * Callbacks ProtocolServer calls: executing an action, and notice of disconnection.
 */
package fr.m2m.commandtest.interfaces;

import fr.m2m.commandtest.actions.EnumActionErrCode;

public interface IProtocolCommandGuiServerEvents {
	EnumActionErrCode processAction(IAction<?,?> action);
	
	void connexionClosedByClient();
}
