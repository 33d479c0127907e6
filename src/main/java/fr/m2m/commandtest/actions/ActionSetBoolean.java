/*
 * Set action carrying a Boolean parameter.
 */
package fr.m2m.commandtest.actions;

import fr.m2m.commandtest.interfaces.IAction;

public class ActionSetBoolean extends ActionBaseSet<Boolean> {

	public ActionSetBoolean(final IAction.EActionType type, final Boolean value) {
		super(type, value);
	}

	/**
	 * parseBoolean gives true only for "true" in any letter case; null or any other text gives
	 * false.
	 */
	public ActionSetBoolean(final IAction.EActionType actionType, final String str) {
		this(actionType, Boolean.parseBoolean(str));
	}

	/**
	 * ProtocolServer answers set actions without reading a result.
	 */
	@Override
	public Void getResult() {
		throw new UnsupportedOperationException();
	}

}
