// Stand-in for the indoor positioning engine (device-bound, not to be had here): an error it reports.
package com.norlavik.library;

public class IndoorsException extends Exception {
	private final ErrorCode errorCode;

	public IndoorsException(ErrorCode errorCode) {
		super(errorCode.name());
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
