/*
 * Turns an ExcelImporterOp into a ChangeSet for the account's graph editor and relays the finished
 * op back to whoever sent it. The spreadsheet bytes come from an inline base64 string, from raw
 * bytes supplied over HTTP, or from a download whose body must be a base64 data URL. The bytes are
 * parsed by ProfiledExcelImporter, optionally structure-validated, and sent to "graphEditor" with
 * this actor swapped in as the op's requester, so the completed op returns here.
 * lastChangeCompleted and editorStartTime let one import run at a time, refusing new ones until
 * the completed op comes back or editorTimeout ms have passed.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorRef;

import com.calbetia.graph.AccountContext;
import com.calbetia.graph.GlobalConfiguration;
import com.calbetia.graph.ImportExportHttpHandler;
import com.calbetia.graph.Rest;
import com.calbetia.graph.TypeConversions;
import com.calbetia.graph.graph.StructureFunctions;
import com.calbetia.graph.importer.ExcelImporterOp;
import com.calbetia.graph.importer.ProfiledExcelImporter;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.messages.ThriftErrorCodes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class ExcelImporterActor extends WActor {
    /**
     * False from the moment a change set is handed to the editor until its completed op returns
     * here.
     */
    private boolean lastChangeCompleted;
    /**
     * The op's original requester, saved while the editor is given this actor instead; the
     * completed op is relayed to it.
     */
    ActorRef opRequester;
    /**
     * Wall-clock ms when the last change set went to the editor, used with editorTimeout to decide
     * whether an unfinished import still blocks new ones.
     */
    long editorStartTime;
    final static long editorTimeout = ImportExportHttpHandler.timeout;

    public ExcelImporterActor(AccountContext acct) {
        super(acct);
        lastChangeCompleted = true;
        editorStartTime = 0;
    }

    @Override
    protected boolean handle(Object message) throws Exception {
        if (message instanceof ExcelImporterOp) {
            ExcelImporterOp excelOp = (ExcelImporterOp) message;

            // if a change has been completed, pass the op back to the op requester
            // Otherwise, ensure no editors are working, parse the excel file, and
            // submit the change
            if (excelOp.completed) {
                // A completed op is the one returned for the change set submitted below, so the
                // busy flag is cleared before relaying it.
                lastChangeCompleted = true;
                opRequester.tell(excelOp, self());
            }
            else {
                // check to see if a change is in progress and handle timeouts wrt editor
                if (!lastChangeCompleted &&
                    (editorStartTime + (editorTimeout) > System.currentTimeMillis())) {

                    // Refused only while busy and within the timeout: if editorStartTime is 1,000
                    // and editorTimeout is 30,000, an op at 20,000 is refused while one at 31,000
                    // proceeds because 31,000 > 31,000 is false.
                    excelOp.fail(
                        false,
                        ThriftErrorCodes.UNAVAILABLE.ordinal(),
                        "Import already in progress",
                        self());

                    return true;
                }

                byte[] file;

                // With "inline" present, "file" is a bare base64 string decoded directly, without
                // the data-URL prefix the download path requires.
                if (excelOp.params.containsKey("inline")) {
                    file = Base64.decodeBase64(((String) excelOp.params.get("file")).getBytes());
                } else if (TypeConversions.asBoolean(excelOp.params.get("http"))) {
                    // With the "http" flag, "file" already holds the raw spreadsheet bytes.
                    file = (byte[]) excelOp.params.get("file");
                } else {
                    // Otherwise "file" is a URL; a fetch or prefix error here is thrown from
                    // handle rather than reported through excelOp.fail.
                    InputStream stream = getFile(excelOp.params);
                    file = decodeFileStream(stream);
                }

                List<DataChange> changes;
                try {
                    // "strict" defaults to false and must be a Boolean when present.
                    boolean strict = (Boolean) excelOp.params.getOrDefault("strict", false);
                    ProfiledExcelImporter importer = new ProfiledExcelImporter(excelOp.wgraph);
                    changes = importer.importExcel(new ByteArrayInputStream(file), strict);
                }
                catch (Exception e) {
                    // Any parse failure is reported as BAD_REQUEST with the exception message, and
                    // the busy state is left as it was.
                    excelOp.fail(
                        false,
                        ThriftErrorCodes.BAD_REQUEST.ordinal(),
                        e.getMessage(),
                        self());

                    return true;
                }

                // The change set is tied to the op and to the graph version the spreadsheet was
                // parsed against.
                ChangeSet edits = new ChangeSet(changes).fromOp(excelOp, excelOp.wgraph.version);

                // Structure validation runs only when the VALIDATE_GRAPH_STRUCTURE setting is on.
                if (GlobalConfiguration.isTrue("VALIDATE_GRAPH_STRUCTURE")) {
                    try {
                        StructureFunctions.validate(excelOp.wgraph, edits);
                    } catch (Exception e) {
                        excelOp.fail(
                            false,
                            ThriftErrorCodes.STRUCTURE_VIOLATION.ordinal(),
                            e.getMessage(),
                            self());

                        return true;
                    }
                }

                // Swapping the requester makes the editor's result come back to this actor; the
                // original is kept in opRequester for the relay.
                opRequester = edits.op.requester;
                edits.op.requester = self();

                // Marked busy only after every check has passed, so a rejected op never blocks the
                // next import.
                lastChangeCompleted = false;
                editorStartTime = System.currentTimeMillis();

                tellPath("graphEditor", edits);
            }
        }

        return true;
    }

    /**
     * Issues a GET to the URL in "file", passing the "secret" param as the X-File-Secret header,
     * and returns the response body stream.
     */
    private static InputStream getFile(Map<String, Object> params) throws Exception {
        String fileURL = (String) params.get("file");
        String fileKey = (String) params.get("secret");

        Map<String, Object> req = new HashMap<>();
        req.put("X-File-Secret", fileKey);

        return new Rest().get(fileURL, req);
    }

    /**
     * Reads the whole stream into one string with IOUtils.toString, which uses the platform
     * default charset, then requires the exact xlsx data-URL prefix or throws
     * InputMismatchException.
     */
    private static byte[] decodeFileStream(InputStream fileStream) throws Exception {
        String file = IOUtils.toString(fileStream);

        if (!file.startsWith("data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64,")) {
            throw new InputMismatchException(
                "File must be base64 encoded, data url for application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            );
        }

        // With the prefix gone only the base64 payload remains to be decoded into bytes.
        file = file.replaceFirst("data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64,", "");

        return Base64.decodeBase64(file);
    }
}
