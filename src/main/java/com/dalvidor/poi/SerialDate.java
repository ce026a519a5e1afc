/*
 * Converts an Excel serial day number to a date through POI's DateUtil and returns its parts as
 * zero-padded strings, which the caller puts together into whatever format it needs.
 */
package com.dalvidor.poi;

import java.time.LocalDateTime;
import java.util.ArrayList;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * An Excel serial day number of the 1900 date system, such as 45322 for 2024-01-31, split into
 * year, month and day.
 */
public class SerialDate {

	private LocalDateTime date;
	
	public SerialDate(double nSerial){
	
		// Any fraction is a time of day; getDateFormat ignores it.
		date = DateUtil.getLocalDateTime(nSerial);
		
	}
	
	/**
	 * Position 0 holds the four-digit year, 1 the two-digit month and 2 the two-digit day, each a
	 * String: "2024", "01", "31".
	 */
	public ArrayList getDateFormat()
	{
		ArrayList arrDate = new ArrayList();
		arrDate.add(String.format("%04d", date.getYear()));
		arrDate.add(String.format("%02d", date.getMonthValue()));
		arrDate.add(String.format("%02d", date.getDayOfMonth()));
		
		return arrDate;
	}
}
