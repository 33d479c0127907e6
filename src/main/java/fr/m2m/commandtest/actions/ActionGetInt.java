/*
 * Get action with an Integer result, built for GET_CAPTURE_PID requests.
 */
package fr.m2m.commandtest.actions;

import fr.m2m.commandtest.interfaces.IAction;

public class ActionGetInt extends ActionBaseGet<Integer> {

	public ActionGetInt(final IAction.EActionType type) {
		super(type);
	}

}
