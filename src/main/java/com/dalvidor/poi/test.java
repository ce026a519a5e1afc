/*
 * Parses a JSON list of five names, hands it to SBLoadExcel to load a workbook, then prints how
 * many entries the resulting grid data holds and the grid itself.
 */
package com.dalvidor.poi;

import java.io.File;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public class test {


	public static void main(String[] args) throws Exception {

		String strRefs = "[\"bankname\",\"deposit\",\"receipt\",\"transmsg\",\"receiptmsg\"]";

		JSONParser JSONdataParser = new JSONParser();
	    // The cast holds because the literal is a JSON array; a malformed string would make parse
	    // throw instead.
	    JSONArray arrRefs = (JSONArray)JSONdataParser.parse(strRefs);
		SBLoadExcel example = new SBLoadExcel(arrRefs, 1, 0);

		// The first argument, when given, names the workbook.
		String strPath = args.length > 0 ? args[0] : "C:\\Users\\someuser\\Desktop\\sample_2.xlsx";
		example.read(strPath);
		example.read(new File(strPath));
		JSONArray grid_data = example.getGridData();
		System.out.println("데이터 수:"+grid_data.size());
		System.out.println(grid_data);
		
		System.out.println("main 종료");
		
	}

}
