/*
 * Action whose result is filled in after construction through setResult and read back with
 * getResult; the result stays null until it is set.
 */
package fr.m2m.commandtest.actions;

import fr.m2m.commandtest.interfaces.IAction;
import fr.m2m.commandtest.interfaces.IActionSend;

public class ActionBaseSend<Result, Param> extends ActionBase<Result,Param> implements IActionSend<Result, Param> {

	/**
	 * ProtocolServer unboxes an ActionSendCommandGUI result right after processAction returns, so
	 * it is set by then.
	 */
	private Result			result = null;

	protected ActionBaseSend(final IAction.EActionType type, final Param parameter) {
		super(type, parameter);
	}

	@Override
	public Result getResult() {
		return this.result;
	}

	public void setResult(final Result result) {
		this.result = result;
	}

}
