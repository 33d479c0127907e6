/*
 * Server contract: connect on one port or on the first free port in a range, query state,
 * disconnect.
 */
package fr.m2m.commandtest.interfaces;

public interface IProtocolServer {

	/**
	 * Returning false makes connect close the accepted socket and return false.
	 */
	public interface IConnectionFinalizer { boolean run(); }
	
	boolean connect(int port, IConnectionFinalizer connectionFinalizer);
	boolean connect(int portFirst, int portLast, IConnectionFinalizer connectionFinalizer);

	boolean isConnected();
	void disconnect();
}
