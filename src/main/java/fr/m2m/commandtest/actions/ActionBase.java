/*
 * Shared base for actions: it stores the action type and parameter, both fixed at construction,
 * and leaves the result type and getResult to subclasses.
 */
package fr.m2m.commandtest.actions;

import fr.m2m.commandtest.interfaces.IAction;

public abstract class ActionBase<Result,Param> implements IAction<Result,Param> {
	
	private final EActionType		type;
	private final Param				parameter;
	
	protected ActionBase(final EActionType type, final Param parameter) {
		this.type = type;
		this.parameter = parameter;
	}
	
	@Override
	public final EActionType getActionType() {
		return this.type;
	}
	
	@Override
	public Param getParameter() {
		return this.parameter;
	}

}
