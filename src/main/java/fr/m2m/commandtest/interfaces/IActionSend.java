/*
 * Adds no methods; ActionBaseSend implements it for send actions.
 */
package fr.m2m.commandtest.interfaces;

public interface IActionSend<Result, Param> extends IAction<Result, Param> {
	
}
