/*
 * Immutable value for one stored event row: id, type, payload string, status and retry count, all
 * set once in the constructor and only read through getters.
 */
package net.renroria.peakapi.internal.db;

/**
 * One row of the events table.
 */
public class Task {
	private final long id;
	private final String type;
	private final String value;
	private final EventStatus status;
	private final int retryCount;

	public Task(long id, String type, String value, EventStatus status, int retryCount) {
		this.id = id;
		this.type = type;
		this.value = value;
		this.status = status;
		this.retryCount = retryCount;
	}

	public long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public EventStatus getStatus() {
		return status;
	}

	public int getRetryCount() {
		return retryCount;
	}
}
