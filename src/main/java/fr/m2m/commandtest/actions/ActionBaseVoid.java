/*
 * Base for actions with neither parameter nor result: the parameter is always null and getResult
 * throws.
 */
package fr.m2m.commandtest.actions;

import fr.m2m.commandtest.interfaces.IAction;

public abstract class ActionBaseVoid extends ActionBase<Void, Void> {
	
	protected ActionBaseVoid(final IAction.EActionType type) {
		super(type, null);
	}

	@Override
	public Void getResult() {
		throw new UnsupportedOperationException();
	}	
}
