/*
 * Checked exception that carries a message and its underlying cause.
 */
package net.renroria.peakapi.internal.exceptions;

public class PeakApiException extends Exception {
	public PeakApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
