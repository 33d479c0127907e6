/*
 * Base for get actions, which take no parameter: setResult stores the value that getResult
 * returns, which is null until set.
 */
package fr.m2m.commandtest.actions;

import fr.m2m.commandtest.interfaces.IAction;

public abstract class ActionBaseGet<Result> extends ActionBase<Result, Void> {

	private Result			result = null;

	protected ActionBaseGet(final IAction.EActionType type) {
		super(type, null);
	}

	@Override
	public Result getResult() {
		return this.result;
	}

	public void setResult(final Result result) {
		this.result = result;
	}

}
