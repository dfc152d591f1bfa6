/*
 * Holds a year, month and day read from positions 0, 1 and 2 of a JsonReader, and formats them as
 * text.
 */
package app.jsbridge;

import jsvalue.JsonReader;

/**
 * 自定义对象：年月日
 */
public class CustomDate {

	public int year;

	public int month;

	public int day;

	public CustomDate(JsonReader reader) {
		// 按位置依次读取年、月、日
		year = reader.get(0).asInt();
		month = reader.get(1).asInt();
		day = reader.get(2).asInt();
	}

	@Override
	public String toString() {
		return String.format("CustomDate : [ year %d, month %d, day %d]", year, month, day);
	}
}
