/*
 * Base for actions that only pass a parameter and have no result (Void).
 */
package fr.m2m.commandtest.actions;

import fr.m2m.commandtest.interfaces.IAction;

public abstract class ActionBaseSet<Param> extends ActionBase<Void, Param> {

	protected ActionBaseSet(final IAction.EActionType type, final Param param) {
		super(type, param);
	}
	
}
