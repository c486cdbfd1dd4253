package net.renroria.peakapi.internal.db;

/**
 * Status of a stored event task, kept as an integer in the events table.
 */
public enum EventStatus {
	CREATED(0),
	FAILED(1);

	private final int value;

	EventStatus(int value) {
		this.value = value;
	}

	public int asInt() {
		return value;
	}

	/**
	 * Returns null for a value that no status has.
	 */
	public static EventStatus fromInt(int value) {
		for (EventStatus status : values()) {
			if (status.value == value) {
				return status;
			}
		}
		return null;
	}
}
