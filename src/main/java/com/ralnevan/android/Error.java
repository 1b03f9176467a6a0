package com.ralnevan.android;

import com.ralnevan.android.utils.ErrorMap;

/**
 * An SDK error: a code from ErrorMap, a description and, optionally, the cause. Error() has code 0
 * and an empty description, which the caller sets.
 */
public class Error {

	private int code;
	private String description;
	private Throwable cause;

	public Error() {
		this.code = 0;
		this.description = "";
	}

	/**
	 * The description is the one ErrorMap gives for the code.
	 */
	public Error(int code) {
		this(code, null);
	}

	public Error(int code, Throwable cause) {
		this.code = code;
		this.description = ErrorMap.getDescription(code);
		this.cause = cause;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Error(code=").append(code).append(", description=").append(description);
		if (cause != null) {
			sb.append(", cause=").append(cause);
		}
		sb.append(")");
		return sb.toString();
	}
}
