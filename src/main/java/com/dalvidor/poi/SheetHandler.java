/*
 * Streams one sheet of an XLSX file through SAX and copies cell values into the row objects held
 * by the SBLoadExcel passed in. startElement tracks the current row, column and cell type, and
 * characters collects the text. endElement resolves shared-string indexes, may rewrite dated
 * columns, and stores the value under the column's ref. The fixed rows and columns are skipped in
 * the same way as for binary workbooks.
 */
package com.dalvidor.poi;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.json.simple.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SheetHandler extends DefaultHandler {

	private SBLoadExcel excel;
	
	/**
	 * Zero-based index of the current row element; starts at -1 so the first row becomes 0.
	 */
	private int nRow;
	/**
	 * Column of the current cell, taken from its reference in startElement.
	 */
	private int nCol;
	
	private SharedStringsTable sst;
	/**
	 * Text gathered since the most recent start tag.
	 */
	private String lastContents;
	/**
	 * Set when the current cell's t attribute is "s", meaning its value is an index into sst.
	 */
	private boolean nextIsString;
	/**
	 * Set for t="inlineStr", whose value is stored when the cell element itself ends.
	 */
	private boolean inlineStr;

	public SheetHandler(SBLoadExcel sbloadexcel, SharedStringsTable sst) {
		excel = sbloadexcel;
		this.sst = sst;
		nRow = -1;
		nCol = -1;
		lastContents = "";
		nextIsString = false;
		inlineStr = false;
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// c => cell
		if (name.equals("row")) {
			
			// The row index comes from counting row elements, not from their r attribute.
			nRow++;
			
			if(nRow >= excel.getFixedRows())
			{
				// An entry is added only when the list size equals this row's offset past the fixed
				// rows.
				if(excel.getRowDataCount() == nRow - excel.getFixedRows())
					excel.addRowData(new JSONObject());
			}
		}
		
		if (name.equals("c")) {
			String r = attributes.getValue("r"); //cell reference
			// Letters before the first digit name the column; "B12" gives "B", which nameToColumn
			// turns into 1.
			int firstDigit = -1;
			for (int c = 0; c < r.length(); ++c) {
				if (Character.isDigit(r.charAt(c))) {
					firstDigit = c;
					break;
				}
			}
			
			nCol = nameToColumn(r.substring(0, firstDigit));
			
			// Figure out if the value is an index in the SST
			String cellType = attributes.getValue("t");
			if (cellType != null && cellType.equals("s")) {
				nextIsString = true;
			} else {
				nextIsString = false;
			}
			
			if (cellType != null && cellType.equals("inlineStr")) {
				inlineStr = true;
			} else {
				inlineStr = false;
			}
		}
		// Clear contents cache
		lastContents = "";
	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Process the last contents as required.
		// Do now, as characters() may be called more than once
		if (nextIsString) {
			// For a shared string the collected text is the index, which is swapped for the table
			// entry's text.
			int idx = Integer.parseInt(lastContents);
			lastContents = new XSSFRichTextString(sst.getEntryAt(idx))
					.toString();
			nextIsString = false;
		}

		// v => contents of a cell
		// Output after we've seen the string contents
		if (name.equals("v") || (inlineStr && name.equals("c"))) {
			
			if(nRow >= excel.getFixedRows())
			{	
				// Same date conversion as in HSSFEvent, but applied to the raw cell text instead
				// of a truncated int.
				if(excel.isDataFormat() == true && excel.getDataFormat(nCol) != "")
				{
					String strFormat = excel.getDataFormat(nCol);
			
					if(checkDateFormat(lastContents, strFormat) == false)					
					{
						NumberFormat nf = NumberFormat.getInstance();
						try {
							if(lastContents.length() != 8)
							{
								double nDate = nf.parse(lastContents).doubleValue();
								SerialDate serialDate = new SerialDate(nDate);
								
								ArrayList arrDate = serialDate.getDateFormat();
								
								lastContents = setSBDateFormat(arrDate, strFormat);
								
							}
							else if(lastContents.length() == 8)
							{
								lastContents = setStringSBDateFormat(lastContents, strFormat);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
				
				int nFixedCols = excel.getFixedCols();
				// Values outside the column window are dropped even after conversion.
				if(nCol >= nFixedCols && nCol < excel.getRefsCount() + nFixedCols)
				{
					excel.getRowData(nRow).put(excel.getRef(nCol - nFixedCols), lastContents);
				}
			}
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one text node across several calls, so pieces are appended.
		lastContents += new String(ch, start, length);
	}
	
	/**
	 * Reads capital letters as a base-26 number with no zero digit: "A" gives 0, "Z" 25, and "AA"
	 * gives (0+1)*26+0 = 26.
	 */
	public int nameToColumn(String name) {
	    int column = -1;
	    for (int i = 0; i < name.length(); ++i) {
	       int c = name.charAt(i);
	       column = (column+1) * 26 + c - 'A';
	    }
	    return column;
	}
	
	/**
	 * Characters 0–3, 4–5 and 6–7 are taken as year, month and day; unknown formats return an
	 * empty string.
	 */
	public String setStringSBDateFormat(String strOrgDate, String strFormat)
	{
		String strDate = "";
		
		if(strFormat.equals("yyyy-mm-dd"))
		{
			strDate = strOrgDate.substring(0, 4) + "-" + strOrgDate.substring(4, 6)
					+ "-" + strOrgDate.substring(6, 8);
			
		}
		else if(strFormat.equals("yyyy/mm/dd"))
		{
			strDate = strOrgDate.substring(0, 4) + "/" + strOrgDate.substring(4, 6)
					+ "/" + strOrgDate.substring(6, 8);
		}
		else if(strFormat.equals("yy-mm-dd"))
		{
			strDate = strOrgDate.substring(2, 4) + "-" + strOrgDate.substring(4, 6)
					+ "-" + strOrgDate.substring(6, 8);
		}
		else if(strFormat.equals("mm-dd"))
		{
			strDate = strOrgDate.substring(4, 6)
					+ "-" + strOrgDate.substring(6, 8);
		}
		
		return strDate;
	}
	
	/**
	 * Element 0 fills the year place, 1 the month and 2 the day; yy-mm-dd keeps characters 2–3 of
	 * element 0.
	 */
	public String setSBDateFormat(ArrayList arrDate, String strFormat)
	{
		String strDate = "";
		
		if(strFormat.equals("yyyy-mm-dd"))
		{
			strDate = arrDate.get(0) + "-" + arrDate.get(1) + "-" + arrDate.get(2);
			
		}
		else if(strFormat.equals("yyyy/mm/dd"))
		{
			strDate = arrDate.get(0) + "/" + arrDate.get(1) + "/" + arrDate.get(2);
		}
		else if(strFormat.equals("yy-mm-dd"))
		{
			strDate = ((String)arrDate.get(0)).substring(2, 4) + "-" + arrDate.get(1) + "-" + arrDate.get(2);
		}
		else if(strFormat.equals("mm-dd"))
		{
			strDate = arrDate.get(1) + "-" + arrDate.get(2);
		}
		
		return strDate;
	}
	
	/**
	 * An unlisted format counts as matching, so its values are kept unchanged.
	 */
	public Boolean checkDateFormat(String data, String strFormat)
	{
		// Only length and separator positions are tested; "12-34" matches mm-dd.
		if(strFormat.equals("yyyy-mm-dd"))
		{
			if(data.length() == 10 && data.substring(4, 5).equals("-") == true && data.substring(7, 8).equals("-") == true)
				return true;
			else
				return false;
		}
		else if(strFormat.equals("yyyy/mm/dd"))
		{
			if(data.length() == 10 && data.substring(4, 5).equals("/") == true && data.substring(7, 8).equals("/") == true)
				return true;
			else
				return false;
		}
		else if(strFormat.equals("yy-mm-dd"))
		{
			if(data.length() == 8 && data.substring(2, 3).equals("-") == true && data.substring(5, 6).equals("-") == true )
				return true;
			else 
				return false;
		}
		else if(strFormat.equals("mm-dd"))
		{
			if(data.length() == 5 && data.substring(2, 3).equals("-") == true)
				return true;
			else 
				return false;
		}
		else
			return true;
	}
}
