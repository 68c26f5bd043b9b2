package com.renvatec.tagged.stream;

/**
 * Thrown by TaggedReader for a missing required tag, a value of the wrong type or a bad template.
 */
public class DecodeException extends RuntimeException {

	/**
	 * Unchecked, so readFrom implementations need not declare it.
	 */
	public DecodeException(String message) {
		super(message);
	}
}
