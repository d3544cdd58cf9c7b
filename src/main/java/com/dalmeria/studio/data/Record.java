package com.dalmeria.studio.data;

import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A row of named values, kept in insertion order.
 * Values read through {@link #get(String)} come back as strings ("" when missing or null).
 */
public class Record extends LinkedHashMap<String, Object> implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public Record() {
		super();
	}

	/**
	 * @param keyValuePairs key1, value1, key2, value2...
	 */
	public Record(Object... keyValuePairs) {
		super();
		// An odd count drops the last key; every key must be a String or the cast throws
		// ClassCastException.
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
			put((String) keyValuePairs[i], keyValuePairs[i + 1]);
		}
	}

	public Record(Map<String, ?> map) {
		super(map);
	}

	/**
	 * Objects become Records, arrays RecordSets and JSON null null.
	 */
	public Record(JSONObject json) {
		super();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			put(key, fromJSON(json.opt(key)));
		}
	}

	private static Object fromJSON(Object value) {
		if (value instanceof JSONObject) return new Record((JSONObject) value);
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			RecordSet set = new RecordSet();
			// Arrays may hold only objects or nulls; any other element fails the Record cast.
			for (int i = 0; i < array.length(); i++) set.add((Record) fromJSON(array.opt(i)));
			return set;
		}
		// Strings, numbers and booleans are stored as org.json gives them.
		return value == JSONObject.NULL ? null : value;
	}

	/**
	 * @return the value as a string, "" when missing or null
	 */
	public String get(String key) {
		Object value = super.get(key);
		// A missing key and a null value both read as "".
		return value == null ? "" : value.toString();
	}

	public Object getObject(String key) {
		return super.get(key);
	}

	public int getInt(String key) {
		Object value = super.get(key);
		if (value instanceof Number) return ((Number) value).intValue();
		String s = get(key);
		// Missing or "" gives 0, other non-numeric text throws NumberFormatException; a decimal
		// value is cut, so 2.9 gives 2.
		return s.equals("") ? 0 : Integer.parseInt(s);
	}

	public long getLong(String key) {
		Object value = super.get(key);
		if (value instanceof Number) return ((Number) value).longValue();
		String s = get(key);
		return s.equals("") ? 0 : Long.parseLong(s);
	}

	public boolean getBool(String key) {
		String s = get(key);
		// Only "true" and "1" count; "TRUE" or "yes" give false.
		return s.equals("true") || s.equals("1");
	}

	public Record getRecord(String key) {
		Object value = super.get(key);
		// A missing key gives a new Record that is not stored, so changes to it are lost.
		return value == null ? new Record() : (Record) value;
	}

	public RecordSet getRecordSet(String key) {
		Object value = super.get(key);
		return value == null ? new RecordSet() : (RecordSet) value;
	}

	/**
	 * @return true when the key is missing, null or ""
	 */
	public boolean isEmpty(String key) {
		return get(key).equals("");
	}

	public Record merge(Record record) {
		// Equal keys take the given record's values but keep their place; new keys go after the
		// existing ones.
		putAll(record);
		return this;
	}

	/**
	 * @return the record as an application/x-www-form-urlencoded string (UTF-8)
	 */
	public String toQuery() throws UnsupportedEncodingException {
		StringBuilder out = new StringBuilder();
		for (String key : keySet()) {
			if (out.length() > 0) out.append('&');
			// Null values are sent as "key="; a term of "a b" gives term=a+b.
			out.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(get(key), "UTF-8"));
		}
		return out.toString();
	}

	/**
	 * @return the SQL condition `key` = 'value' AND ... with quotes doubled
	 */
	public String toQueryDB() {
		StringBuilder out = new StringBuilder();
		for (String key : keySet()) {
			if (out.length() > 0) out.append(" AND ");
			// Only values are quoted, keys go in as given; name O'Neil gives `name` = 'O''Neil',
			// sgid_is 3 gives `sgid_is` = '3'. An empty record gives "".
			out.append('`').append(key).append("` = '").append(get(key).replace("'", "''")).append('\'');
		}
		return out.toString();
	}

	/**
	 * Reformats a {@value #DATE_FORMAT} date, stores it back and returns it.
	 */
	public String formatDate(String key, String outFormat) {
		return formatDateCustom(key, DATE_FORMAT, outFormat, Locale.getDefault());
	}

	/**
	 * Reformats the date under key, stores it back and returns it; a value that does not parse
	 * is returned unchanged.
	 */
	public String formatDateCustom(String key, String inFormat, String outFormat, Locale locale) {
		try {
			// "2026-11-30 14:05:00" read with DATE_FORMAT and written as "dd. MM. yyyy." gives
			// "30. 11. 2026.". A missing key parses "", fails and returns "" without storing.
			String date = new SimpleDateFormat(outFormat, locale).format(new SimpleDateFormat(inFormat, locale).parse(get(key)));
			put(key, date);
		} catch (ParseException e) {
			// not a date in inFormat: keep the value
		}
		return get(key);
	}

	/**
	 * Prefixes the HTML value with a style element.
	 */
	public void setStyle(String key, String css) {
		// Each call adds another style element in front of the value.
		put(key, "<style>" + css + "</style>" + get(key));
	}

	public Spanned parseHTML(String key) {
		return Html.fromHtml(get(key));
	}
}
