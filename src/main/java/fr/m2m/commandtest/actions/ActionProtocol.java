/*
 * Get action whose result is always ProtocolCommon.VERSION.
 */
package fr.m2m.commandtest.actions;

import fr.m2m.commandtest.interfaces.IAction;
import fr.m2m.commandtest.protocol.server.ProtocolCommon;

public class ActionProtocol extends ActionBaseGet<String> {

	public ActionProtocol() {
		super(IAction.EActionType.PROTOCOL);
	}

	/**
	 * Returns the constant rather than any stored value, so it needs no handler.
	 */
	@Override
	public String getResult() {
		return ProtocolCommon.VERSION;
	}

}
