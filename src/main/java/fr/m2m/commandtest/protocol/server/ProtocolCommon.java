package fr.m2m.commandtest.protocol.server;

/**
 * Every request line must start with REQUEST_PREFIX, and every answer line starts with
 * ANSWER_PREFIX.
 */
public class ProtocolCommon {

	public static final long 	 TIMEOUT = 3000000000L;
	public static final String   REQUEST_PREFIX = "REQ_";
	public static final String   ANSWER_PREFIX = "ANS_";
	public static final String   VERSION = "0.1";

}
