/*
 * Builds small xlsx workbooks in memory with a DEF sheet describing types, properties and edges
 * and a DATA sheet of rows, and runs them through the profiled Excel importer over the Graphs
 * fixture graph. The importer returns data changes headed by a STRUCTURE_SET, except in strict
 * mode; bad definitions fail with messages naming their cells. Reports from the fixture graph are
 * exported as workbooks, and as DEF/DATA templates which the importer reads back into the same
 * types.
 */
package com.calbetia.graph.importer;

import static org.junit.Assert.*;

import com.calbetia.graph.Graphs;
import com.calbetia.graph.exporter.ExportReportAsDef;
import com.calbetia.graph.exporter.ExportReportAsExcel;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.traversal.warg.WargTranslations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/** The profiled Excel format read in, and reports written out as Excel and as import templates. */
public class ExcelTest {
    /**
     * A "notes" sheet sits between DEF and DATA, so the importer must find the sheets by name
     * prefix rather than by position.
     */
    static byte[] workbook(Consumer<Sheet> def, Consumer<Sheet> data) throws Exception {
        Workbook wb = new XSSFWorkbook();
        def.accept(wb.createSheet("DEF things"));
        wb.createSheet("notes");
        data.accept(wb.createSheet("DATA things"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    /**
     * Strings become text cells, other values numeric cells via doubleValue, and a null leaves its
     * cell out.
     */
    public static void row(Sheet sheet, int index, Object... values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof String) {
                row.createCell(i).setCellValue((String) values[i]);
            } else if (values[i] != null) {
                row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
            }
        }
    }

    /**
     * The Team header row names the edge "has member" from Team, using the given source column, to
     * Player in column C; the fieldType is size's type in column C of the sixth row.
     */
    static Consumer<Sheet> def(String fieldType, String sourceColumn) {
        return s -> {
            row(s, 2, "Team", null, null, "Yes", null, null, "Team", sourceColumn, "has member", "Player", "C");
            row(s, 3, null, "A");
            row(s, 4, "name", "A", "Short Text");
            row(s, 5, "size", "B", fieldType);
            row(s, 7, "Player");
            row(s, 8, null, "C");
            row(s, 9, "name", "C", "Long Text");
        };
    }

    /**
     * Imports against the fixture graph, so the fixture's own types, such as Doc, appear in the
     * resulting structure.
     */
    static List<DataChange> importing(byte[] xlsx, boolean strict) throws Exception {
        return new ProfiledExcelImporter(WGraph.fromChangeList(Graphs.changes(), true)).importExcel(new ByteArrayInputStream(xlsx), strict);
    }

    @Test
    public void sheetsBecomeStructureVerticesAndEdges() throws Exception {
        // Two data rows for the same team give three vertex creates, one Reds and two players, and
        // two edges; the label "has member" becomes "has_member".
        List<DataChange> changes = importing(workbook(def("Integer", "A"), d -> {
            row(d, 2, "Reds", 11, "Ann");
            row(d, 3, "Reds", 11, "Ben");
        }), false);
        DataChange structure = changes.get(0);
        assertEquals(DataChange.DataChangeType.STRUCTURE_SET, structure.type);
        assertTrue(structure.structure().types.get("Team").hidden);
        assertTrue(structure.structure().types.get("Team").outgoing.containsKey("has_member"));
        assertTrue(structure.structure().types.containsKey("Doc"));
        assertEquals(3, changes.stream().filter(c -> c.type == DataChange.DataChangeType.VERTEX_CREATE).count());
        assertEquals(2, changes.stream().filter(c -> c.type == DataChange.DataChangeType.EDGE_CREATE).count());
        assertEquals(11L, ((Number) changes.stream().filter(c -> "Reds".equals(c.valueMap().get("name"))).findFirst().get()
            .valueMap().get("size")).longValue());
        // In strict mode the import emits no STRUCTURE_SET.
        assertTrue(importing(workbook(def("Integer", "A"), d -> row(d, 2, "Reds", 11, "Ann")), true).stream()
            .noneMatch(c -> c.type == DataChange.DataChangeType.STRUCTURE_SET));
    }

    @Test
    public void badDefinitionsAreReportedWithTheirCells() throws Exception {
        // Zero-based rows in def() come back one-based: the type "Colour" sits at index 5,
        // reported as row 6 column C, and the source column "Z" spoils the header at index 2,
        // reported as row 3 columns G and H.
        for (String[] bad : new String[][]{{"Colour", "A", "row 6 column C"}, {"Integer", "Z", "row 3 columns G and H"}}) {
            try {
                importing(workbook(def(bad[0], bad[1]), d -> row(d, 2, "Reds", 1, "Ann")), false);
                fail("imported " + bad[0]);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains(bad[2]));
            }
        }
    }

    @Test
    public void reportsExportAsExcelAndAsTemplates() throws Exception {
        TraversableGraph g = Graphs.graph();
        // The report for data source "ds" at version "0" shows "alpha" but not "beta".
        Workbook report = new ExportReportAsExcel(g, "ds", "0").workbook();
        StringBuilder cells = new StringBuilder();
        report.getSheetAt(0).forEach(r -> r.forEach(c -> cells.append(c.toString()).append('|')));
        assertTrue(cells.toString(), cells.toString().contains("alpha") && !cells.toString().contains("beta"));
        // row stacks whose runs are one row long (bob's, first or last), or that have no rows
        for (String warg : List.of("Person(p)>?owns:Doc(d);p.firstName -- row | desc;d.title;",
                "Person(p)>?owns:Doc(d);p.firstName -- row | asc;d.title;", "Person(p)>owns:Doc(d){title = \"none\"};p.firstName -- row;d.title;")) {
            List<DataChange> changes = new java.util.ArrayList<>(Graphs.changes());
            changes.add(Graphs.vertex("stacked", "DataSource", "title", "Stacked", "warg", warg));
            Sheet sheet = new ExportReportAsExcel(new TraversableGraph(WGraph.fromChangeList(changes, true)), "stacked", "0")
                .workbook().getSheetAt(0);
            assertEquals(warg, warg.contains("none") ? 0 : 1, sheet.getNumMergedRegions());
        }

        ByteArrayOutputStream template = new ByteArrayOutputStream();
        // The template holds DEF then DATA sheets, and importing it back yields Doc's size
        // property and Person's owns edge.
        new ExportReportAsDef(g, WargTranslations.toReport("Person(p)>owns:Doc(d);p.firstName;d.title;d.size;").init(g, "0"))
            .exportToStream(template);
        Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(template.toByteArray()));
        assertTrue(wb.getSheetName(0).startsWith("DEF") && wb.getSheetName(1).startsWith("DATA"));
        List<DataChange> back = importing(template.toByteArray(), false);
        assertTrue(back.get(0).structure().types.get("Doc").properties.stream().anyMatch(p -> p.name.equals("size")));
        assertTrue(back.get(0).structure().types.get("Person").outgoing.containsKey("owns"));
    }
}
