/*
 * Loads a stored report by its GUID, runs its layout and writes the resulting tables into an XLSX
 * workbook. Each table gets its own sheet, or, when the report title ends in "-noSheets", all
 * tables are stacked on one sheet. For each table buildReport writes rows of column-stack
 * conditions, a row of header titles, then the data rows, whose cells hold indexes into the values
 * shared by the whole layout result. Row-stack columns merge vertically over runs of equal data
 * indexes, and values of properties typed URL get hyperlinks. The constructor builds everything;
 * exportToStream or workbook() hand the result over.
 */
package com.calbetia.graph.exporter;

import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.graph.StructureFunctions;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.TraversableVertex;
import com.calbetia.graph.thrift.DataPoint;
import com.calbetia.graph.thrift.StructuredResult;
import com.calbetia.graph.thrift.Table;
import com.calbetia.graph.thrift.TypeDescription;
import com.calbetia.graph.thrift.Value;
import com.calbetia.graph.traversal.Report;
import com.calbetia.graph.traversal.ReportVertices;
import com.calbetia.graph.traversal.Tree;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.tinkerpop.gremlin.structure.Vertex;

public class ExportReportAsExcel 
	{

		private CellStyle headerStyle;
		private CellStyle rowStackStyle;
		private CellStyle colStackStyle;
		private CellStyle groupCellStyle;
		
		private Workbook wb;
		private Report r;
	
		public ExportReportAsExcel(TraversableGraph graph, String reportId, String uid) throws Exception 
			{
				
				// Finds the report vertex by GUID, decodes it into a Report and initialises it for
				// this graph and user id before building.
				Vertex q = GraphFunctions.getByGUID(graph, reportId);
				this.r = new Report(ReportVertices.decode(q)).init(graph, uid);			
				buildReport(graph);
			}
		
		class MergeRegion 
			{
				public Integer RowStart;
				public Integer RowEnd;
				public Integer ColStart;
				public Integer ColEnd;
			}
		
		
		public void buildReport(TraversableGraph graph)
			{

				wb = new XSSFWorkbook();
				
			    CreationHelper createHelper = wb.getCreationHelper();
			    
			    setFormats();
			  		    
			    // build the formatted data			  
			    StructuredResult result_table = r.layout(false);
			    
			    // With oneTab set, the sheet is created once here and every table is written onto
			    // it, with curRow carried on between tables.
			    boolean oneTab = false;
			    Sheet sheet = null;
			    if(r.getTitle().endsWith("-noSheets")){
			    	oneTab = true;
			    	sheet = initReportSheet(r.getTitle());
			    }
			    
			    Integer curRow = 0;
			    
			    for(Table t : result_table.sheets){
			        
			    if(oneTab && result_table.sheets.size() > 1){
			    	
			    	// Leaves one blank row between tables but none before the first, then writes
			    	// the table title on its own row; done only when several tables share the
			    	// sheet.
			    	curRow = curRow + (curRow == 0 ? 0 : 1);
			    	
			    	Row sheetRow = sheet.createRow(curRow);
			    	Cell c = sheetRow.createCell(0);
			    	c.setCellValue(t.getTitle());
			    	
			    	curRow += 1;
			    }
			    
			    else if(!oneTab){
		    		// Each table gets a fresh sheet named from its title, with rows starting again
		    		// at 0.
		    		curRow = 0;
			    	sheet = initReportSheet(t.getTitle());
			    }
			    
			    // clamping headers
					int num_clamp_rows = t.headers.stream().
						max((h1, h2) -> Integer.compare(h1.conditions.size(), h2.conditions.size())).
						get().conditions.size();
				
					// The number of condition rows is the largest condition count among the
					// headers, and max().get() needs at least one header. Conditions are
					// bottom-aligned: with 3 rows and a header holding one condition, vi runs -2,
					// -1, 0, so only the last row gets a value and the cells above stay blank but
					// styled.
					for (int cri = 0; cri < num_clamp_rows; cri++) {
						int colIndex;
						
						Row sheetRow = sheet.createRow(curRow);
						for( colIndex=0; colIndex<t.headers.size(); colIndex++ ){
							
							Cell sheetCell = sheetRow.createCell(colIndex);
							sheetCell.setCellStyle(colStackStyle);
							
							List<DataPoint> conds = t.headers.get(colIndex).conditions;
							int vi = cri - (num_clamp_rows - conds.size());
							
							if (vi >= 0) {
								sheetCell.setCellValue(ThriftTypeConversions.stringValue(conds.get(vi).value));
							}

						}
						curRow++;
					}
	
		
					
					
			    // build column headers
			        Row sheetRow = sheet.createRow(curRow);
					int colIndex;
					// Header titles go on the row directly under the condition rows.
					for (colIndex=0;colIndex<t.headers.size();colIndex++)
						{							
							Cell sheetCell = sheetRow.createCell(colIndex);
							sheetCell.setCellStyle(headerStyle);							
							sheetCell.setCellValue( t.headers.get(colIndex).title); 	
						}
							
					// calculate merge regions and add merge
				
					// MERGED CELLS //
					
					List<Integer> rowStackDataIndex = new ArrayList<Integer>();
					// For each row-stack column, the data index of the current run and the row
					// where that run started; declared per table, so runs never cross tables.
					List<Integer> rowStackStartRow = new ArrayList<Integer>();
		
					curRow++;
					int rowIndex;
					Tree tree = new Tree(this.r.query);
					// cells[row][col] is an index into result_table.data; a negative index leaves
					// the cell uncreated.
					for (rowIndex=0;rowIndex<t.cells.size();rowIndex++)
						{
							sheetRow = sheet.createRow(curRow);
							
							for (colIndex=0;colIndex<t.headers.size();colIndex++)
								{
									int dataIndex = t.cells.get(rowIndex).get(colIndex);
									if (dataIndex >= 0)
										{
											Cell sheetCell = sheetRow.createCell(colIndex);
											// Only the first rowStacks columns are row stacks and
											// take part in merging.
											if (colIndex< t.rowStacks)
												{
													sheetCell.setCellStyle(rowStackStyle);
													// The first value seen in a row-stack column starts
													// its run by appending to both lists.
													if (colIndex == rowStackDataIndex.size())
														// if no value
														{
															rowStackDataIndex.add(dataIndex);
															rowStackStartRow.add(curRow);
														}
														//else Test new value to current value
													else if (rowStackDataIndex.get(colIndex)!=dataIndex)
														{
															// Closes the previous run, from its start row to the
															// row above this one; a run of one row needs no merge.
															if (rowStackStartRow.get(colIndex) < curRow-1)
																sheet.addMergedRegion(new CellRangeAddress(rowStackStartRow.get(colIndex), curRow-1, colIndex, colIndex));
															// With indexes 5, 5, 7 in column 0 at rows 3, 4, 5,
															// the change at row 5 merges rows 3 to 4 and starts
															// a new run at row 5.
															rowStackDataIndex.set(colIndex, dataIndex);
															rowStackStartRow.set(colIndex, curRow);
														}
												}
											
											// The data index selects a value from the pool shared
											// by all tables in the layout result.
											Value celVal = result_table.data.values.get(dataIndex);
											
											
											// Lets look for URLs to hyperlink
											String vertexType = tree.getStep(t.headers.get(colIndex).outputIndex).get().vertexType();
											if(vertexType.equals("*")){
												TraversableVertex v = graph.getVertex(result_table.data.ids.get(dataIndex).vertex);
												if(v != null)
													vertexType = v.type();
											}
											
											if( !vertexType.equals("*")){
												TypeDescription td = graph.structure().types.get(vertexType);
												// A hyperlink is added only when the property's type
												// name in the graph structure is URL.
												if( StructureFunctions.typeNameString(td, this.r.query.outputs.get(t.headers.get(colIndex).outputIndex).propertyName).equals("URL")){
													//create hyperlink and set address
													Hyperlink link = createHelper.createHyperlink(Hyperlink.LINK_URL);
													String linkText = ThriftTypeConversions.stringValue(celVal);
													if(!linkText.toLowerCase().startsWith("http"))
														linkText = "http://" + linkText;
													link.setAddress(linkText);
													
													 //add hyperlink to cell
													 sheetCell.setHyperlink(link);
												}
											}
											
											// Missing values are written as empty strings.
											sheetCell.setCellValue(celVal.isSetMissing() ? "" : ThriftTypeConversions.stringValue(celVal));
											
										}
									}
							curRow++;  // REMEMBER TO INCREASE THE ROW INCREMENT !!!
						      }
					
					// add final merges on the rowstacking (only needs col,row)
				
					for (colIndex=0;colIndex<rowStackStartRow.size();colIndex++)
						if (rowStackStartRow.get(colIndex) < curRow-1)
							sheet.addMergedRegion(new CellRangeAddress(rowStackStartRow.get(colIndex), curRow-1, colIndex, colIndex));
					
			    }
	   
	}
		
		/**
		 * All three styles used above share one bold font and grey fill, with white borders to
		 * separate neighbouring cells.
		 */
		private void setFormats()
		{

			Font boldFont = wb.createFont();
	  	    	boldFont.setBold(true);
	  	    	 
	  	    	headerStyle = wb.createCellStyle();                              
		  	    	headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		  	    	headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		  	    	headerStyle.setFont(boldFont);
		  	    	headerStyle.setBorderLeft(CellStyle.BORDER_THIN);
		  	    	headerStyle.setBorderRight(CellStyle.BORDER_THIN);
		  	    	headerStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
		  	    	headerStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
	  	    	
		  	     rowStackStyle = wb.createCellStyle();
		  	    	 rowStackStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		  	    	 rowStackStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		  	    	 rowStackStyle.setFont(boldFont);
		  	    	 rowStackStyle.setBorderTop(CellStyle.BORDER_THIN);
		  	    	 rowStackStyle.setBorderBottom(CellStyle.BORDER_THIN);
		  	    	 rowStackStyle.setBorderRight(CellStyle.BORDER_THIN);
		  	    	 rowStackStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		  	    	 rowStackStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
		  	    	 rowStackStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
		 		  	 rowStackStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
	 
		  	     colStackStyle = wb.createCellStyle();
		  	    	 colStackStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		  	    	 colStackStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		  	    	 colStackStyle.setFont(boldFont);
		  	    	 colStackStyle.setBorderLeft(CellStyle.BORDER_THIN);
		  	    	 colStackStyle.setBorderRight(CellStyle.BORDER_THIN);
		  		  	 colStackStyle.setBorderBottom(CellStyle.BORDER_THIN);
		  	    	 colStackStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
		  	    	 colStackStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
		  	    	 colStackStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
		  	    	 colStackStyle.setAlignment(CellStyle.ALIGN_CENTER);
		  	    	 
		  	    groupCellStyle = wb.createCellStyle();
		  	    	 groupCellStyle.setFont(boldFont);
		}
		
		/**
		 * createSafeSheetName turns the title into a name the workbook accepts as a sheet name.
		 */
		private Sheet initReportSheet(String sheetName){
			return wb.createSheet( WorkbookUtil.createSafeSheetName(sheetName) );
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
		

		/**
		 * Hands the built workbook to callers directly, as an alternative to exportToStream.
		 */
		public Workbook workbook() 
			{
				return wb;
			}
}
