/*
 * Receives the records of a binary Excel workbook one at a time and copies cell values into the
 * row objects held by the SBLoadExcel passed in. Rows from the fixed-row count onward get a
 * JSONObject each. Cells inside the column window after the fixed columns are stored under the key
 * getRef gives for their offset. Text cells are looked up in the shared string table kept from the
 * SSTRecord, and numbers and formula results become plain decimal text. Numbers in columns with a
 * data format may be rewritten as date text.
 */
package com.dalvidor.poi;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.json.simple.JSONObject;

public class HSSFEvent implements HSSFListener{

	/**
	 * Shared string table from the latest SSTRecord; label cells index into it, so it must arrive
	 * before any LabelSSTRecord that reads it.
	 */
	private SSTRecord sstrec;
	/**
	 * A kept formula cell whose result is text, which comes in the StringRecord that follows it.
	 */
	private FormulaRecord stringfrec;
	/**
	 * Holds the fixed row and column counts, the column keys, the per-column formats and the row
	 * list being filled.
	 */
	private SBLoadExcel excel;
	
	public HSSFEvent(SBLoadExcel sbloadexcel){
	
		excel = sbloadexcel;
		
	}
	
	/**
	 * Dispatches on the record's sid; record types not listed here fall through the switch and are
	 * ignored.
	 */
	public void processRecord(Record record){
		
		int nRow;
		int nCol;
		LabelSSTRecord lrec;
		NumberRecord numrec;
		FormulaRecord frec;
		RowRecord rowrec;
		
		switch(record.getSid()){
	
		case BOFRecord.sid:
			BOFRecord bof = (BOFRecord)record;
			// Both branches are empty, so workbook and sheet starts change no state.
			if (bof.getType() == BOFRecord.TYPE_WORKBOOK) {
				// This is the main workbook
			} else if (bof.getType() == BOFRecord.TYPE_WORKSHEET) {
				// This is a worksheet
			}
			break;
			
		case RowRecord.sid:
			rowrec = (RowRecord) record;
			nRow = rowrec.getRowNumber();
			
			if(nRow >= excel.getFixedRows())
			{
				// Entries are added up to this row's offset past the fixed rows, so an empty row
				// with no record gets an empty entry. With 2 fixed rows, row 2 adds entry 0, and a
				// repeated record for the same row adds nothing.
				while(excel.getRowDataCount() <= nRow - excel.getFixedRows())
					excel.addRowData(new JSONObject());
			}
			
			break;
		case SSTRecord.sid:
			sstrec = (SSTRecord) record;
			break;

		case LabelSSTRecord.sid:
			lrec = (LabelSSTRecord) record;
			nRow = lrec.getRow();
			nCol = lrec.getColumn();
			
			if(nRow >= excel.getFixedRows())
			{
				int nFixedCols = excel.getFixedCols();
				// Only columns from nFixedCols to nFixedCols + getRefsCount() - 1 are kept; with 1
				// fixed column and 3 refs, columns 1 to 3 map to refs 0 to 2.
				if(nCol >= nFixedCols && nCol < excel.getRefsCount() + nFixedCols)
				{
					// The cell record holds only an index into the shared string table, not the
					// text.
					String strCellValue = sstrec.getString(lrec.getSSTIndex()).toString();
					
					excel.getRowData(nRow).put(excel.getRef(nCol - nFixedCols), strCellValue);
				}
				
			}
			break;
			
		case NumberRecord.sid:
			numrec = (NumberRecord) record;
			nRow = numrec.getRow();
			nCol = numrec.getColumn();
			
			if(nRow >= excel.getFixedRows())
			{
				int nFixedCols = excel.getFixedCols();
				if(nCol >= nFixedCols && nCol < excel.getRefsCount() + nFixedCols)
				{
					// The shortest text of the double, with no trailing zeros: 5.0 prints as "5"
					// and 0.1 as "0.1".
					BigDecimal bigDecimal = BigDecimal.valueOf(numrec.getValue()).stripTrailingZeros();
					String strCellValue = bigDecimal.toPlainString();
					if(excel.isDataFormat() == true && excel.getDataFormat(nCol) != "")
					{
						String strFormat = excel.getDataFormat(nCol);
						// Under a data format the value is truncated to an int, so 5.7 becomes "5"
						// and replaces the decimal text built above.
						strCellValue = Integer.toString((int) numrec.getValue());
						// Conversion runs only when the integer text does not already match the
						// format; checkDateFormat returns true for an unlisted format, which
						// leaves the text as is.
						if(checkDateFormat(strCellValue, strFormat) == false)					
						{
							NumberFormat nf = NumberFormat.getInstance();
							try {
								// Text that is not eight characters long is read as a number and
								// split into parts by SerialDate; eight-character text is sliced
								// directly as year, month and day digits.
								if(strCellValue.length() != 8)
								{
									double nDate = nf.parse(strCellValue).doubleValue();
									SerialDate serialDate = new SerialDate(nDate);
									
									ArrayList arrDate = serialDate.getDateFormat();
									
									strCellValue = setSBDateFormat(arrDate, strFormat);
									
								}
								else if(strCellValue.length() == 8)
								{
									strCellValue = setStringSBDateFormat(strCellValue, strFormat);
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}
					excel.getRowData(nRow).put(excel.getRef(nCol - nFixedCols), strCellValue);
				}
			}
			break;
			
		case FormulaRecord.sid:
			frec = (FormulaRecord) record;
			nRow = frec.getRow();
			nCol = frec.getColumn();
			
			if(nRow >= excel.getFixedRows())
			{
				int nFixedCols = excel.getFixedCols();
				if(nCol >= nFixedCols && nCol < excel.getRefsCount() + nFixedCols)
				{
					
					// The last calculated result is stored, not the formula.
					BigDecimal bigDecimal = BigDecimal.valueOf(frec.getValue()).stripTrailingZeros();
					String strCellValue = bigDecimal.toPlainString();
					excel.getRowData(nRow).put(excel.getRef(nCol - nFixedCols), strCellValue);
					// A text result comes in the next StringRecord, so the record is kept and the
					// number just stored is later replaced by that text.
					if(frec.hasCachedResultString())
						stringfrec = frec;
				}					
			}
			break;
			
		case StringRecord.sid:
			// A StringRecord is used only when a formula is pending; clearing the field stops a
			// later StringRecord from overwriting that cell again.
			if(stringfrec != null)
			{
				excel.getRowData(stringfrec.getRow()).put(excel.getRef(stringfrec.getColumn() - excel.getFixedCols()),
						((StringRecord) record).getString());
				stringfrec = null;
			}
			break;
		}
	}
	
	/**
	 * Slices an eight-character string at 4 and 6 into year, month and day; "12345678" gives
	 * "1234-56-78" for yyyy-mm-dd and "56-78" for mm-dd. Any other format returns an empty string.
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
	 * Element 0 fills the year place, 1 the month and 2 the day; for yy-mm-dd element 0 must be a
	 * String of at least four characters. Unknown formats give an empty string.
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
	 * Tests only length and separator positions, not digits; any ten-character value with '-' at
	 * indexes 4 and 7 matches yyyy-mm-dd. Formats not listed count as matching.
	 */
	public Boolean checkDateFormat(String data, String strFormat)
	{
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
