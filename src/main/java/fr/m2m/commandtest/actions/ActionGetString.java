/*
 * Get action with a String result, built for the GET_CAPTURE_* string queries.
 */
package fr.m2m.commandtest.actions;

import fr.m2m.commandtest.interfaces.IAction;

public class ActionGetString extends ActionBaseGet<String> {

	public ActionGetString(final IAction.EActionType type) {
		super(type);
	}

}
