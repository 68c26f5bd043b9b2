package com.renvatec.tagged.stream;

/**
 * Thrown by TaggedWriter for a tag above 255 or a value of a type it cannot write.
 */
public class EncodeException extends RuntimeException {

	/**
	 * Unchecked, so writeTo implementations need not declare it.
	 */
	public EncodeException(String message) {
		super(message);
	}
}
