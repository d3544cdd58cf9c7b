package com.dalmeria.studio.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A list of Records.
 */
public class RecordSet extends ArrayList<Record> {

	private static final long serialVersionUID = 1L;

	public RecordSet() {
		super();
	}

	public RecordSet(Record record) {
		super();
		add(record);
	}

	public RecordSet(List<? extends Map<String, Object>> list) {
		super();
		// Each map is copied into a new Record.
		for (Map<String, Object> map : list) add(new Record(map));
	}

	/**
	 * Replaces the contents with the given records.
	 * @return the given RecordSet
	 */
	public RecordSet set(RecordSet records) {
		clear();
		addAll(records);
		// Returns the argument, not this; s.set(s) clears s first and leaves it empty.
		return records;
	}

	public RecordSet merge(RecordSet records) {
		addAll(records);
		return this;
	}
}
