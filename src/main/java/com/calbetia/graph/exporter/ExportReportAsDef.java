/*
 * Turns a report's traversal and headers into an XLSX workbook that describes its data layout. A
 * "DEF" sheet lists each vertex type with its properties, spreadsheet columns and spreadsheet
 * types, beside the relationships between those types. A "DATA" sheet carries only the two header
 * rows for the same columns. The constructor does all the building through buildReport, which
 * first reduces the traversal to a label-keyed map of types and a list of relationships, then lays
 * both out on the sheets. exportToStream writes and closes the workbook, so it comes once, after
 * construction.
 */
package com.calbetia.graph.exporter;

import com.calbetia.graph.graph.StructureFunctions;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.traversal.Header;
import com.calbetia.graph.traversal.Report;
import com.calbetia.graph.traversal.Step;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExportReportAsDef 
	{

		/**
		 * Created anew by each buildReport call; the three styles below are created from it by
		 * setFormats and belong to it.
		 */
		private Workbook wb;
		private Report r;
	
		private CellStyle dataHeaderStyle;
		private CellStyle relationshipHeaderStyle;
		private CellStyle dividerCellStyle;
		
		/**
		 * One vertex type as the report uses it, keyed in buildReport by step label; only types
		 * that end up with at least one column are kept.
		 */
		private class Type
			{
				/**
				 * The vertex type name, used to look up the graph structure and written to both
				 * sheets.
				 */
				public final String name;
				/**
				 * The traversal step label, or the start label, that the report headers refer to.
				 */
				public final String label;
				/**
				 * Set false by the only constructor, so the Hidden cell always reads "No".
				 */
				public final boolean hidden;
				
				public final List<Column> columns;
				
				Type(String name, String label) 
					{
						this.name = name;
						this.label = label;
						this.hidden = false;
						this.columns = new ArrayList<>();
					}
			}
		
		private class Column
			{
				public final String name;
				/**
				 * Zero-based spreadsheet column, assigned in header order across all types and
				 * turned into letters with CellReference.
				 */
				public final int column;
				
				Column(String name, int column)
					{
						this.column = column;
						this.name = name;
					}
			}
		
		private class Relationship 
			{
				public final String sourceLabel;
				public final String targetLabel;
				public final String name;
				/**
				 * Whether the source type's outgoing edge with this label is marked single in the
				 * graph structure; written as Single or Multi.
				 */
				public final boolean single;
				
				Relationship(String s, String t, String name, boolean single)
					{
						this.sourceLabel = s;
						this.targetLabel = t;
						this.name = name;
						this.single = single;
					}
			}
		
		
		/**
		 * The whole workbook is built here, so the graph and report must be ready when the object
		 * is created.
		 */
		public ExportReportAsDef(TraversableGraph graph, Report r) throws Exception 
			{
				this.r = r;
				buildReport(graph);
			}
		
		
		public void buildReport(TraversableGraph graph)
			{
			
				wb = new XSSFWorkbook();
				setFormats(wb);
				// LinkedHashMap keeps insertion order, which sets the order of type blocks on the
				// DEF sheet; putting a label again replaces its value but keeps its first
				// position.
				Map<String,Type> types = new LinkedHashMap<>();
				List<Relationship> relationships = new ArrayList<>();
				
			// Process the report definition and reduce it to the minimum data definition
			//	Start could be *, in which case types can only start at the next step that has a type
				if (!this.r.traversal.start.vertexType().equals("*"))
					types.put(this.r.traversal.start.label, new Type(this.r.traversal.start.vertexType(), this.r.traversal.start.label));
			
				for (Step step : this.r.traversal.continuation.steps.values())
					{
						types.put(step.name, new Type(step.targetType, step.name));
					}
				
				// add in columns
				int i = 0;
				// Each header must name a label put into the map above. Columns number from 0 in
				// header order, so three headers give columns 0, 1, 2 (A, B, C) whichever types
				// they fall on.
				for (Header rc : this.r.headers)
					types.get(rc.stepLabel()).columns.add(new Column(rc.propertyName(), i++));
				
				// remove unused types
				types.entrySet().removeIf(t -> t.getValue().columns.size() == 0);
								
				// Relationships
				for (Step step : this.r.traversal.continuation.steps.values())
					{
						// Only steps whose two ends both survived the removal above become
						// relationships, so a step touching a type without headers is dropped.
						if (types.containsKey(step.source) && types.containsKey(step.name))
							{
								// Stores the edge in its graph direction: for an incoming step,
								// the step's own type becomes the source.
								String sourceLabel = step.outgoing ? step.source : step.name;
								String targetLabel = step.outgoing ? step.name : step.source;

								// Looks the edge up among the source type's outgoing edges, which
								// is why the direction is normalised first.
								boolean single = graph.structure().types.get(types.get(sourceLabel).name).outgoing.get(step.edgeLabel).single;
								relationships.add(new Relationship(sourceLabel, targetLabel, step.edgeLabel, single));
							}
					}
																
////////////////////////////////////////////////////////////////////////////////////
	//	Def table creation
////////////////////////////////////////////////////////////////////////////////////
					// DEFinitions Table
				Sheet sheetDef =  wb.createSheet(  WorkbookUtil.createSafeSheetName("DEF " + this.r.getTitle()) );	
				
				Row row1 = sheetDef.createRow(0);
				row1.createCell(0).setCellValue("Data");   	// data column group
				row1.getCell(0).setCellStyle(dataHeaderStyle);
				
				// The Data group spans columns A to E over the five data headers; column F (index
				// 5) stays free as a divider.
				sheetDef.addMergedRegion(new CellRangeAddress(0,0,0,4));
				
					 // relationships column group
				row1.createCell(6).setCellValue("Relationships"); 
				row1.getCell(6).setCellStyle(relationshipHeaderStyle);
				sheetDef.addMergedRegion(new CellRangeAddress(0,0,6,12));
					// column header row
				Row row2 = sheetDef.createRow(1);
				row2.createCell(0).setCellValue("Property");
				row2.createCell(1).setCellValue("Column");
				row2.createCell(2).setCellValue("Type");
				row2.createCell(3).setCellValue("Hidden");
				row2.createCell(4).setCellValue("Notes");
				for (int j=0; j<=4; j++)
					row2.getCell(j).setCellStyle(dataHeaderStyle);
				
				row2.createCell(6).setCellValue("Source");
				row2.createCell(7).setCellValue("Source Column");
				row2.createCell(8).setCellValue("Edge");
				row2.createCell(9).setCellValue("Target");
				row2.createCell(10).setCellValue("Target Column");
				row2.createCell(11).setCellValue("Relationship Type");
				row2.createCell(12).setCellValue("Notes"); 
				for (int j=6; j<=12; j++)
					row2.getCell(j).setCellStyle(relationshipHeaderStyle);
						
				// Columns 5 and 13 are filled black to frame the relationship group.
				sheetDef.setDefaultColumnStyle(5, dividerCellStyle);
				sheetDef.setDefaultColumnStyle(13, dividerCellStyle);
	
				
				
				
				// Type blocks start below the two header rows. A type with two columns starting at
				// row 2 puts its name on row 2, @unique on row 3 and its columns on rows 4 and 5,
				// then row jumps to 7, leaving row 6 blank.
				int row=2;
				for (Type type : types.values()) 
					{
						Row r = sheetDef.createRow(row);
						r.createCell(0).setCellValue(type.name);
						r.createCell(3).setCellValue(type.hidden? "Yes" : "No");
						
						row ++;
						
						r = sheetDef.createRow(row);
						r.createCell(0).setCellValue("@unique");
						// Lists every column letter of the type, joined by commas; columns 0 and 2
						// give "A,C".
						r.createCell(1).setCellValue(type.columns.stream().map(c -> CellReference.convertNumToColString(c.column)).collect(Collectors.joining(",")) );
						
						for (Column column : type.columns)
							{
								row++;
								r = sheetDef.createRow(row);
								
								r.createCell(0).setCellValue(column.name);
								r.createCell(1).setCellValue(CellReference.convertNumToColString(column.column));
								// The property's type name from the graph structure, reworded by
								// excelType.
								r.createCell(2).setCellValue(excelType( StructureFunctions.typeNameString(graph.structure().types.get(type.name), column.name)));
							}
						
						row+=2;
					}
				
				// Relationships
				row = 2;
				// Relationships fill columns G to M starting again at row 2, sharing rows with the
				// type blocks; an existing row is reused, otherwise one is created.
				for (Relationship relationship : relationships) 
					{
						Row r = sheetDef.getRow(row);
						if (r==null)	r =sheetDef.createRow(row);
						
						r.createCell(6).setCellValue(types.get(relationship.sourceLabel).name);
						// The first column of a type stands for it as the key column on both the
						// source and the target side.
						r.createCell(7).setCellValue(CellReference.convertNumToColString( types.get(relationship.sourceLabel).columns.get(0).column ) );
						r.createCell(8).setCellValue(relationship.name);
						r.createCell(9).setCellValue(types.get(relationship.targetLabel).name);
						r.createCell(10).setCellValue(CellReference.convertNumToColString( types.get(relationship.targetLabel).columns.get(0).column));
						r.createCell(11).setCellValue(relationship.single ? "Single" : "Multi");
						row++;
					}
				
				// getLastCellNum is one past the last cell index, so this loop also sizes column
				// 13, the divider.
				for(int j=0;j<=sheetDef.getRow(1).getLastCellNum();j++){
	   				sheetDef.autoSizeColumn(j);
				}

////////////////////////////////////////////////////////////////////////////////////
//	Data table creation
////////////////////////////////////////////////////////////////////////////////////

				Sheet sheetData =  wb.createSheet( WorkbookUtil.createSafeSheetName("DATA " + this.r.getTitle()) );	
				// Row 0 holds the type name and row 1 the property name above each column, at the
				// same indexes the DEF sheet lists.
				Row dataRow1 = sheetData.createRow(0);
				Row dataRow2 = sheetData.createRow(1);
				
				for (Type type : types.values()) 
					{
						for (Column column : type.columns)
							{
								dataRow1.createCell(column.column).setCellValue(type.name);
								dataRow1.getCell(column.column).setCellStyle(dataHeaderStyle);
								
								dataRow2.createCell(column.column).setCellValue(column.name);
								dataRow2.getCell(column.column).setCellStyle(dataHeaderStyle);
							}
					}
				for(int j=0;j<=sheetData.getRow(0).getLastCellNum();j++)
					sheetData.autoSizeColumn(j);
			
	}
		
		/**
		 * LongString becomes "Long Text", String becomes "Short Text", and any other name, such as
		 * URL, is returned unchanged.
		 */
		private String excelType(String graphType) 
			{
				switch(graphType) 
					{
						case "LongString" : return "Long Text";
						case "String" : return "Short Text";
						default: return graphType;
					}
			}
		
		
		
		/**
		 * The bold font is shared by both header styles; all styles come from the workbook passed
		 * in, the one the sheets are written to.
		 */
		private void setFormats(Workbook wb){

			Font boldFont = wb.createFont();
	  	    	boldFont.setBold(true);
	  	    	 
	  	    dataHeaderStyle = wb.createCellStyle();
	  	    	 dataHeaderStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
	  	    	 dataHeaderStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
	  	    	 dataHeaderStyle.setFont(boldFont);
	  	    	 dataHeaderStyle.setAlignment(CellStyle.ALIGN_CENTER);

	  	     relationshipHeaderStyle = wb.createCellStyle();
	  	    	 relationshipHeaderStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());
	  	    	 relationshipHeaderStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
	  	    	 relationshipHeaderStyle.setFont(boldFont);
	  	    	 relationshipHeaderStyle.setAlignment(CellStyle.ALIGN_CENTER);
	 
	  	     dividerCellStyle = wb.createCellStyle();
	  	    	 dividerCellStyle.setFillForegroundColor(IndexedColors.BLACK.getIndex());
	  	    	 dividerCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		}
		

		
		/**
		 * Writes the XLSX bytes to the stream and then closes the workbook, so it follows
		 * construction and is called once.
		 */
		public void exportToStream(OutputStream ioStream)  throws Exception
			{	       
			    	wb.write(ioStream);
			    	wb.close();
			}
		

	
	}
