/*
 * Builds small workbooks with POI, writes them to a temporary folder, reads them back through
 * SBLoadExcel and compares the rows with JSON text. Every test shares write and read, and read
 * always skips one fixed header row. The grid tests cover xlsx with shared strings (XSSFWorkbook),
 * xlsx with inline strings (SXSSFWorkbook) and xls with a missing row. The date tests run each
 * format over serial numbers, eight-digit values, text already formatted and text that is no
 * number.
 */
package com.dalvidor.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SBLoadExcelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	// A header row, a fixed first column, formulas with a text and a number result, and a column past
	// the refs.
	private static final Object[][] GRID = {
		{"fixed", "bank", "amount", "memo"},
		{"skip", "=\"K\"&\"B\"", "=2+0.1", "past"},
		{"skip", "NH", 0.1, "past"},
	};
	/**
	 * With one fixed column, "bank" takes column 1 and "amount" column 2; column 3 has no ref and
	 * so never appears in the rows.
	 */
	private static final String GRID_REFS = "[\"bank\",\"amount\"]";
	/**
	 * Both formulas come back as their cached results, and numbers come back as text: "=2+0.1"
	 * yields "2.1".
	 */
	private static final String XLSX_ROWS = "[{\"bank\":\"KB\",\"amount\":\"2.1\"},{\"bank\":\"NH\",\"amount\":\"0.1\"}]";
	
	/** Writes one sheet: a Double as a number, text that starts with "=" as a formula, other text as text, and no row for null. */
	private File write(Workbook wb, String strName, Object[][] arrRows) throws Exception
	{
		Sheet sheet = wb.createSheet();
		for(int nRow = 0; nRow < arrRows.length; nRow++)
		{
			if(arrRows[nRow] == null)
				continue;
			Row row = sheet.createRow(nRow);
			for(int nCol = 0; nCol < arrRows[nRow].length; nCol++)
			{
				Object value = arrRows[nRow][nCol];
				if(value instanceof Double)
					row.createCell(nCol).setCellValue((Double)value);
				else if(((String)value).startsWith("="))
					row.createCell(nCol).setCellFormula(((String)value).substring(1));
				else
					row.createCell(nCol).setCellValue((String)value);
			}
		}
		// The event readers only see the cached formula results stored in the file, so without
		// evaluation the formula cells would carry no value to read.
		wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
		File file = new File(folder.getRoot(), strName);
		try(OutputStream out = new FileOutputStream(file))
		{
			wb.write(out);
		}
		wb.close();
		return file;
	}
	
	private JSONArray read(File file, String strRefs, int nFixedCols, String strFormats) throws Exception
	{
		// Fixed rows is always 1, which drops the header row of every test grid.
		SBLoadExcel excel = new SBLoadExcel((JSONArray)JSONValue.parse(strRefs), 1, nFixedCols);
		if(strFormats != null)
			excel.setDataFormat((JSONArray)JSONValue.parse(strFormats));
		excel.read(file.getPath());
		return excel.getGridData();
	}
	
	@Test
	public void readsXlsxWithSharedStrings() throws Exception
	{
		File file = write(new XSSFWorkbook(), "shared.xlsx", GRID);
		assertEquals(JSONValue.parse(XLSX_ROWS), read(file, GRID_REFS, 1, null));
	}
	
	@Test
	public void readsXlsxWithInlineStrings() throws Exception
	{
		File file = write(new SXSSFWorkbook(), "inline.xlsx", GRID);
		assertEquals(JSONValue.parse(XLSX_ROWS), read(file, GRID_REFS, 1, null));
	}
	
	@Test
	public void readsXls() throws Exception
	{
		// An empty row, which has no row record, before the last row.
		File file = write(new HSSFWorkbook(), "grid.xls", new Object[][] {GRID[0], GRID[1], null, GRID[2]});
		// The missing row still yields an empty object, so the last row stays at entry 2, where
		// getRowData looks for sheet row 3.
		assertEquals(JSONValue.parse("[{\"bank\":\"KB\",\"amount\":\"2.1\"},{},{\"bank\":\"NH\",\"amount\":\"0.1\"}]"),
				read(file, GRID_REFS, 1, null));
	}
	
	@Test
	public void xlsLeavesOutColumnsPastTheRefsWithNoFixedColumn() throws Exception
	{
		File file = write(new HSSFWorkbook(), "grid.XLS", GRID);
		// With no fixed column, refs a, b and c take columns 0 to 2 and the fourth column is
		// dropped. The upper-case extension still takes the HSSF path.
		assertEquals(JSONValue.parse("[{\"a\":\"skip\",\"b\":\"KB\",\"c\":\"2.1\"},{\"a\":\"skip\",\"b\":\"NH\",\"c\":\"0.1\"}]"),
				read(file, "[\"a\",\"b\",\"c\"]", 0, null));
	}
	
	@Test
	public void exampleReadsTheSampleTwiceIntoOneSetOfRows() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output is captured as UTF-8 so that the Korean text can be matched.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			test.main(new String[] {"sample/sample_2.xlsx"});
		} finally {
			System.setOut(stdout);
		}
		String strOut = out.toString("UTF-8");
		// The printed row count must be 3, and one row must carry the bankname value.
		assertTrue(strOut, strOut.startsWith("데이터 수:3\n"));
		assertTrue(strOut, strOut.contains("\"bankname\":\"국민은행\""));
	}
	
	// One column per format the handlers know, one with no format and one with a format they don't know.
	// Row 1 holds a serial day number, row 2 yyyymmdd, row 3 text already in the format and row 4 text
	// that is no number.
	private static final String DATE_REFS = "[\"d1\",\"d2\",\"d3\",\"d4\",\"none\",\"other\"]";
	/**
	 * The last format is not one of the four that setDataFormat lists, so expectedDates shows its
	 * column kept raw, like "none".
	 */
	private static final String DATE_FORMATS = "[\"yyyy-mm-dd\",\"yyyy/mm/dd\",\"yy-mm-dd\",\"mm-dd\",\"\",\"dd.mm.yyyy\"]";
	
	private static Object[][] dates(Object eightDigits)
	{
		// Rows 2 to 4 fill only column 0, so only d1 appears in their objects.
		return new Object[][] {
			{"d1", "d2", "d3", "d4", "none", "other"},
			{45322.0, 45322.0, 45322.0, 45322.0, 45322.0, 45322.0},
			{eightDigits},
			{"2024-01-31"},
			{"n/a"},
		};
	}
	
	/**
	 * strNone is the raw text of 45322, which differs by reader: "45322.0" from xlsx and "45322"
	 * from xls.
	 */
	private static JSONArray expectedDates(String strNone)
	{
		return (JSONArray)JSONValue.parse("[{\"d1\":\"2024-01-31\",\"d2\":\"2024/01/31\",\"d3\":\"24-01-31\",\"d4\":\"01-31\",\"none\":\""
				+ strNone + "\",\"other\":\"" + strNone + "\"},{\"d1\":\"2024-01-31\"},{\"d1\":\"2024-01-31\"},{\"d1\":\"n/a\"}]");
	}
	
	@Test
	public void xlsxDateColumnsTakeTheirFormat() throws Exception
	{
		// Excel writes the number 20240131 as <v>20240131</v>, but POI writes 2.0240131E7, so text stands in.
		File file = write(new XSSFWorkbook(), "dates.xlsx", dates("20240131"));
		assertEquals(expectedDates("45322.0"), read(file, DATE_REFS, 0, DATE_FORMATS));
	}
	
	@Test
	public void xlsDateColumnsTakeTheirFormat() throws Exception
	{
		// The xls file holds 20240131 as a number, and d1 must still come back as "2024-01-31",
		// read as year, month and day digits.
		File file = write(new HSSFWorkbook(), "dates.xls", dates(20240131.0));
		assertEquals(expectedDates("45322"), read(file, DATE_REFS, 0, DATE_FORMATS));
	}
}
