/*
 * Extends actions with a channel index reported by getChannelIndex.
 */
package fr.m2m.commandtest.interfaces;

public interface IActionChannel<Result,Param> extends IAction<Result, Param> {
	
	int getChannelIndex();
	
}
