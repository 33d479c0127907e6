/*
 * Result codes a handler returns for an action. ProtocolServer writes SUCCESS as "[OK]" and any
 * other code as "[KO <code> <description>]", so BAD_CHANNEL gives "[KO -5 Bad channel]".
 */
package fr.m2m.commandtest.actions;

public enum EnumActionErrCode {
	SUCCESS(0, "Action succeed"),
	OUT_OF_RANGE(-7, "Parameter value out of range"),
	UNSUPPORTED_VALUE(-6, "Parameter value not supported"),
	BAD_CHANNEL(-5, "Bad channel"),
	BAD_DATA_FORMAT(-4, "Wrong data type or format"),
	BAD_REQUEST(-3, "Bad request"),
	UNSUPPORTED(-2, "Action not supported"),
	FAILED(-1, "Action failed");
	
	private final int errCode;
	private final String description;
	
	EnumActionErrCode(final int errCode, final String description) {
		this.errCode = errCode;
		this.description = description;
	}

	public int getErrCode() {
		return this.errCode;
	}

	public String getDescription() {
		return this.description;
	}
}
