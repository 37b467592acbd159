/*
 * Captures the worker's current immutable graph along with the given import parameters, then sends
 * itself along the worker's excelImporter path and marks itself forwarded, with its run-time limit
 * set from the import/export HTTP handler's timeout.
 */
package com.calbetia.graph.importer;

import com.calbetia.graph.ImportExportHttpHandler;
import com.calbetia.graph.Worker;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.messages.ThriftOp;

import java.util.Map;

public class ExcelImporterOp extends ThriftOp {
    public WGraph wgraph;
    public Map<String, Object> params;

    public ExcelImporterOp(Context context, Map<String, Object> params) {
        super(context);
        this.maximumRunTimeMillis = ImportExportHttpHandler.timeout;
        this.params = params;
    }

    @Override
    protected void op(Worker w) throws Exception {
        this.wgraph = w.graph().wgraph();
        w.tellPath("excelImporter", this);
        forwarded = true;
    }
}
