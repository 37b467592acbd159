/*
 * Tests the HTTP jobs on port 8123 end to end through the shared harness: Thrift JSON posts to
 * /thrift for attachments, and /io for history, Excel profile import, templates, reports and
 * whole-account export and import. Setup puts the Doc structure, doc-h1 and the data source ds-h1
 * into the test account, and later checks read them back. An /io export answers with a path in its
 * body and a cookie, so each file check makes two requests through download(). The account round
 * trip uses the scratch account because it clears that account.
 */
package com.calbetia.graph;

import static com.calbetia.graph.Harness.*;
import static com.calbetia.graph.importer.ExcelTest.row;
import static org.junit.Assert.*;

import com.calbetia.graph.thrift.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.thrift.TBase;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.junit.BeforeClass;
import org.junit.Test;

/** The HTTP jobs on port 8123: /thrift (attachments) and /io (history, Excel, account export and import). */
public class HttpJobsTest {
    /**
     * Each /io request appends the account and then the job.
     */
    static final String IO = "http://127.0.0.1:8123/io/";

    @BeforeClass
    public static void up() throws Exception {
        // start() returns at once after its first run, so each test class can call it.
        start();
        // apply() returns only after the graph version changes, so doc-h1 and ds-h1 are visible to
        // the queries before any test runs; the integer 5 becomes an integer value, not a string.
        apply(ADMIN, docStructure(), vertex("doc-h1", "Doc", "title", "Report me", "size", 5),
            vertex("ds-h1", "DataSource", "title", "Docs", "warg", "Doc(d);d.title;d.size;"));
    }

    /**
     * Every /io call authenticates as the admin of the test account with a bearer token.
     */
    static HttpResponse<byte[]> io(String method, String path, byte[] body) throws Exception {
        return http(method, IO + path, body, "Authorization", bearer(ACCOUNT, ADMIN));
    }

    /** Calls the attachment service the way its JSON clients do, with the identity in headers. */
    static TBase bigsky(String method, TBase args, TBase result) throws Exception {
        // The buffer grows past its initial 256 bytes, which the 2564-character file name below
        // needs.
        TMemoryBuffer out = new TMemoryBuffer(256);
        TJSONProtocol p = new TJSONProtocol(out);
        p.writeMessageBegin(new TMessage(method, TMessageType.CALL, 0));
        args.write(p);
        p.writeMessageEnd();
        // getArray() returns the whole backing array, so it is cut to length(); the identity goes
        // in plain headers rather than a bearer token.
        HttpResponse<byte[]> r = http("POST", "http://127.0.0.1:8123/thrift", Arrays.copyOf(out.getArray(), out.length()),
            "account", ACCOUNT, "membership", ADMIN, "user", "u-" + ADMIN);
        TJSONProtocol in = new TJSONProtocol(new TMemoryInputTransport(r.body()));
        // Checking for REPLY makes an exception reply fail here instead of being read as a result.
        assertEquals(TMessageType.REPLY, in.readMessageBegin().type);
        result.read(in);
        return result;
    }

    @Test
    public void attachmentsOverThriftJson() throws Exception {
        bigsky("notifyNewAttachment", new BigskyGraphService.notifyNewAttachment_args("doc-h1", null, "res-1", "a.pdf",
            "application/pdf"), new BigskyGraphService.notifyNewAttachment_result());
        // The attachment vertex is written asynchronously, so this polls for up to 10 s for one
        // with both key and file name.
        await(() -> vertices(ACCOUNT).values().stream().anyMatch(
            v -> v.type.equals("Attachment") && v.properties.get("annotationKey").getStr().equals("res-1")
                && v.properties.get("fileName").getStr().equals("a.pdf")), 10);
        BigskyGraphService.attachmentPermissionCheck_result r = (BigskyGraphService.attachmentPermissionCheck_result)
            bigsky("attachmentPermissionCheck", new BigskyGraphService.attachmentPermissionCheck_args("doc-h1"),
                new BigskyGraphService.attachmentPermissionCheck_result());
        // The admin is allowed to create attachments on doc-h1.
        assertEquals(Permission.CREATE, r.success);
        // a request larger than the 2 KB the handler once piped through
        String name = "minutes of the planning meeting ".repeat(80) + ".pdf";
        // The name is 32 × 80 + 4 = 2564 characters; the await below matches the whole name, so it
        // must arrive uncut.
        bigsky("notifyNewAttachment", new BigskyGraphService.notifyNewAttachment_args("doc-h1", null, "res-2", name,
            "application/pdf"), new BigskyGraphService.notifyNewAttachment_result());
        await(() -> vertices(ACCOUNT).values().stream().anyMatch(v -> v.type.equals("Attachment")
            && v.properties.get("fileName").getStr().equals(name)), 10);
    }

    @Test
    public void downloadsOlderThanTenMinutesAreDroppedWithoutFailingRequests() throws Exception {
        ImportExportHttpHandler.Downloadable old = new ImportExportHttpHandler.Downloadable(new byte[0], "text/plain", "old.txt");
        // Backdates the entry one second past the keep time, so it is already expired when the
        // request arrives.
        old.created -= ImportExportHttpHandler.keepFilesForMillis + 1000;
        ImportExportHttpHandler.files.put("stale", old);
        HttpResponse<byte[]> link = io("GET", ACCOUNT + "/history", null);
        assertEquals(200, link.statusCode());
        // The history request drops the expired entry and still answers normally, and its own file
        // can then be fetched.
        assertFalse(ImportExportHttpHandler.files.containsKey("stale"));
        assertEquals(200, download(link).statusCode());
    }

    @Test
    public void historyAsCsv() throws Exception {
        // Setting until one second ahead puts the setup commits inside the range.
        HttpResponse<byte[]> link = io("GET", ACCOUNT + "/history?from=0&until=" + (System.currentTimeMillis() + 1000), null);
        assertEquals(200, link.statusCode());
        String csv = new String(download(link).body());
        // Passing the CSV as the message shows its content when the check fails.
        assertTrue(csv, csv.contains("doc-h1") && csv.contains("Report me"));
        // Without the cookie the same link is refused, so the path alone does not give access.
        assertEquals(403, http("GET", "http://127.0.0.1:8123" + new String(link.body()), null).statusCode());
        // a range without commits
        assertEquals(0, download(io("GET", ACCOUNT + "/history?from=1&until=2", null)).body().length);
    }

    @Test
    public void excelProfileImportTemplateAndReport() throws Exception {
        Workbook wb = new XSSFWorkbook();
        // The DEF sheet gives Project the properties name and budget and Task the property label,
        // each with a column letter; the DATA row fills A with Apollo and C with Launch.
        Sheet def = wb.createSheet("DEF projects");
        row(def, 2, "Project", "", "", "", "", "", "Project", "A", "tasks", "Task", "C", "");
        row(def, 3, "", "A");
        row(def, 4, "name", "A", "Short Text");
        row(def, 5, "budget", "B", "Integer");
        row(def, 7, "Task");
        row(def, 8, "", "C");
        row(def, 9, "label", "C", "Short Text");
        Sheet data = wb.createSheet("DATA projects");
        row(data, 2, "Apollo", null, "Launch");
        // Column B was left empty above and is set here as a numeric cell, so budget arrives as
        // the integer 12.
        data.getRow(2).createCell(1).setCellValue(12);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        wb.write(bytes);
        // A non-strict import, whose vertices show up asynchronously.
        assertEquals(200, io("PUT", ACCOUNT + "/profile?strict=f", bytes.toByteArray()).statusCode());
        await(() -> vertices(ACCOUNT).values().stream()
            .anyMatch(v -> v.type.equals("Project")), 10);
        Graph g = (Graph) user(as(ADMIN), "graph", GraphVersion.current(true));
        Vertex apollo = g.vertices.values().stream().filter(v -> v.type.equals("Project")).findFirst().get();
        assertEquals(12, apollo.properties.get("budget").getInteger());
        // The edge from Apollo reaches the vertex built from column C of the same row.
        assertEquals("Launch", g.vertices.get(apollo.edges.iterator().next().target).properties.get("label").getStr());
        // renamed() changes the type name on DEF row 2 from Project to Unknown, which the strict
        // import rejects.
        assertTrue(io("PUT", ACCOUNT + "/profile?strict=t", renamed(bytes.toByteArray())).statusCode() >= 400);

        // The template for a query has a DEF sheet followed by a DATA sheet; without a query the
        // request is a 400.
        Workbook template = workbook(download(io("GET", ACCOUNT + "/template?warg=Project(p);p.name;p.budget;", null)));
        assertTrue(template.getSheetName(0).startsWith("DEF"));
        assertTrue(template.getSheetName(1).startsWith("DATA"));
        assertEquals(400, io("GET", ACCOUNT + "/template", null).statusCode());

        // The report runs the query of ds-h1, so doc-h1's title appears among the first sheet's
        // cells.
        Workbook report = workbook(download(io("GET", ACCOUNT + "/ds-h1", null)));
        assertTrue(cells(report).contains("Report me"));
    }

    static byte[] renamed(byte[] xlsx) throws Exception {
        Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx));
        wb.getSheetAt(0).getRow(2).getCell(0).setCellValue("Unknown");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        wb.write(bytes);
        return bytes.toByteArray();
    }

    /**
     * Checking the status first makes a failed download show its code rather than a workbook parse
     * error.
     */
    static Workbook workbook(HttpResponse<byte[]> file) throws Exception {
        assertEquals(200, file.statusCode());
        return new XSSFWorkbook(new ByteArrayInputStream(file.body()));
    }

    static String cells(Workbook wb) {
        StringBuilder s = new StringBuilder();
        // Joins the text of every cell on the first sheet with '|' so that tests can search it as
        // one string.
        wb.getSheetAt(0).forEach(r -> r.forEach(c -> s.append(c.toString()).append('|')));
        return s.toString();
    }

    static String ada(String account) throws Exception {
        return vertices(account).values().stream().filter(v -> v.type.equals("Person")
            && v.properties.get("@uid").getStr().equals(ADMIN)).findFirst().get().id;
    }

    @Test
    public void accountExportAndImportIntoAClearedAccount() throws Exception {
        DataChange structure = docStructure();
        // Adds a lead edge from Doc to Person, so the export carries an edge to a user vertex.
        structure.getStructureSet().types.get("Doc").outgoing = Map.of("has", new EdgeDescription(Set.of("Note"), false),
            "lead", new EdgeDescription(Set.of("Person"), false));
        // The scratch account may still be starting, and await treats a failed apply as not yet,
        // for up to 60 s.
        await(() -> applyIn(SCRATCH, ADMIN, structure, vertex("doc-s1", "Doc", "title", "Keep me")) != null, 60);
        applyIn(SCRATCH, ADMIN, DataChange.edgeCreate(new EdgeID("doc-s1", "lead", ada(SCRATCH))));
        String auth = bearer(SCRATCH, ADMIN);
        // The export is a Java-serialized ChangeSet, which is read, extended and written back
        // below.
        byte[] bin = download(http("GET", IO + SCRATCH, null, "Authorization", auth)).body();
        // a vertex whose values are unset, as files from elsewhere may hold
        com.calbetia.graph.messages.ChangeSet cs = (com.calbetia.graph.messages.ChangeSet)
            new ObjectInputStream(new ByteArrayInputStream(bin)).readObject();
        // A HashMap is needed because Map.of rejects null values.
        Map<String, Object> unset = new HashMap<>(Map.of("@type", "Doc", "title", "Sparse"));
        unset.put("size", null);
        unset.put("remark", null);
        cs = cs.withAdditionalChanges(List.of(com.calbetia.graph.messages.DataChange.vertexCreate("doc-s2", Map.of())
            .withValue(unset).withParameters(Map.of("@type", "Doc"))));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        new ObjectOutputStream(file).writeObject(cs);
        // Clearing an account needs the super-admin role, which only the token carries.
        admin(superAdmin(SCRATCH), "clearAccount", SCRATCH);
        await(() -> !vertices(SCRATCH).containsKey("doc-s1"), 60);
        // Importing into the cleared account must succeed, including the vertex with null values.
        assertEquals(200, http("PUT", IO + SCRATCH, file.toByteArray(), "Authorization", auth, "Content-Type",
            "application/octet-stream").statusCode());
        await(() -> vertices(SCRATCH).containsKey("doc-s1"), 10);
        Graph g = (Graph) user(in(SCRATCH, ADMIN), "graph", GraphVersion.current(true));
        assertEquals("Keep me", g.vertices.get("doc-s1").properties.get("title").getStr());
        // doc-s2 is stored with its title even though size and remark were null.
        assertEquals("Sparse", g.vertices.get("doc-s2").properties.get("title").getStr());
        // the lead was matched to the user already in the account
        assertTrue(g.vertices.get("doc-s1").edges.contains(new Edge("lead", ada(SCRATCH))));
    }
}
