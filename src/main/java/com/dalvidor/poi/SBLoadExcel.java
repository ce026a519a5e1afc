/*
 * Reads every sheet of a workbook file and collects the rows past the fixed rows as JSON objects,
 * one per row. read picks the reader by file extension and hands this object to the HSSFEvent or
 * SheetHandler it builds. Those handlers can reach the shared row array, the refs and the formats
 * through the public methods here. arrGridData is created only in the constructor, and read never
 * clears it. setDataFormat must be called before read for its formats to be seen.
 */
package com.dalvidor.poi;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.ooxml.util.SAXHelper;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Loads a workbook into a JSON array of row objects for a web grid. Each kept cell is stored under
 * the ref of its column, after the fixed leading rows and columns are skipped. A name ending in
 * ".xls" is read through the HSSF event stream, any other name as .xlsx through a SAX parser.
 */
public class SBLoadExcel {

	/**
	 * Column refs, one per kept column, starting with the first column past the fixed ones.
	 */
	private JSONArray arrRefs;
	private int nFixedRows;
	private int nFixedCols;
	/**
	 * Entry 0 is the object for sheet row nFixedRows, as getRowData indexes it.
	 */
	private JSONArray arrGridData;
	/**
	 * Stays null until setDataFormat is called; null leaves every column unformatted.
	 */
	private JSONArray arrDataFormat;
	
	public SBLoadExcel(JSONArray refs, int fixedRows, int fixedCols){
	
		arrRefs = refs;
		nFixedRows = fixedRows;
		nFixedCols = fixedCols;
		arrGridData = new JSONArray();
		arrDataFormat = null;
		
	}
	
	public void read(String strPath) throws Exception
	{
		read(new File(strPath));
	}
	
	public void read(File file) throws Exception
	{
		// Only the lowercased name decides the reader, so "grid.XLS" takes this branch and any
		// other extension is opened as an OOXML package.
		if(file.getName().toLowerCase().endsWith(".xls"))
		{
			// The second argument opens the file read only; the "Workbook" stream holds the BIFF
			// records that the event factory walks.
			try(POIFSFileSystem fs = new POIFSFileSystem(file, true);
					InputStream din = fs.createDocumentInputStream("Workbook"))
			{
				HSSFRequest request = new HSSFRequest();
				// A single listener receives every record type, so it has to pick out the records
				// it needs itself.
				request.addListenerForAllRecords(new HSSFEvent(this));
				new HSSFEventFactory().processEvents(request, din);
			}
		}
		else
		{
			OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ);
			try {
				XSSFReader reader = new XSSFReader(pkg);
				// One shared strings table serves every sheet, so each sheet's handler is given
				// the same table.
				SharedStringsTable sst = reader.getSharedStringsTable();
				Iterator<InputStream> sheets = reader.getSheetsData();
				while(sheets.hasNext())
				{
					try(InputStream sheet = sheets.next())
					{
						// Each sheet gets a fresh parser and a fresh handler, so no parse state
						// carries from one sheet to the next.
						XMLReader parser = SAXHelper.newXMLReader();
						parser.setContentHandler(new SheetHandler(this, sst));
						parser.parse(new InputSource(sheet));
					}
				}
			} finally {
				// A package opened read only is closed by revert, which writes nothing back.
				pkg.revert();
			}
		}
	}
	
	public JSONArray getGridData()
	{
		return arrGridData;
	}
	
	public int getFixedRows()
	{
		return nFixedRows;
	}
	
	public int getFixedCols()
	{
		return nFixedCols;
	}
	
	public int getRowDataCount()
	{
		return arrGridData.size();
	}
	
	public void addRowData(JSONObject rowData)
	{
		arrGridData.add(rowData);
	}
	
	/**
	 * The row object of the sheet's own row number nRow, which is entry nRow - fixed rows.
	 */
	public JSONObject getRowData(int nRow)
	{
		// With 1 fixed row, sheet row 3 maps to entry 2. A row before the fixed rows, or one not
		// yet added, gives an index that get rejects with an exception.
		return (JSONObject)arrGridData.get(nRow - nFixedRows);
	}
	
	/**
	 * The ref at offset nIndex past the fixed columns.
	 */
	public String getRef(int nIndex)
	{
		// There is no bounds check, so an offset at or past getRefsCount throws.
		return (String)arrRefs.get(nIndex);
	}
	
	public int getRefsCount()
	{
		return arrRefs.size();
	}
	
	/**
	 * One format per ref, in the refs' order: "yyyy-mm-dd", "yyyy/mm/dd", "yy-mm-dd", "mm-dd", or ""
	 * for a column that is kept as it is.
	 */
	public void setDataFormat(JSONArray formats)
	{
		arrDataFormat = formats;
	}
	
	public boolean isDataFormat()
	{
		return arrDataFormat != null;
	}
	
	/**
	 * The format of the sheet's own column number nCol, which is entry nCol - fixed columns. A column
	 * with no format, or outside the formats, gives the literal "", since the handlers compare it
	 * with != "".
	 */
	public String getDataFormat(int nCol)
	{
		int nIndex = nCol - nFixedCols;
		// With 1 fixed column, column 3 maps to format entry 2, and column 0 gives -1, which is
		// caught here.
		if(arrDataFormat == null || nIndex < 0 || nIndex >= arrDataFormat.size() || "".equals(arrDataFormat.get(nIndex)))
			return "";
		
		return (String)arrDataFormat.get(nIndex);
	}
}
