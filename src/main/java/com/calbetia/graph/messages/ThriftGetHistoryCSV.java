/*
 * Turns the commit-log report produced by the parent op into CSV bytes. super.op fills report, a
 * list of string maps. Each row is then written through a writer over an in-memory buffer, and the
 * bytes are stored in file.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.Worker;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

public class ThriftGetHistoryCSV extends ThriftGetCommitlog {
	public byte[] file;
	private long start;
	private long end;
	
	public ThriftGetHistoryCSV(Context context, long start, long end) {
		super(context, start, end);
	}

	@Override
	protected void op(Worker w) throws Exception {
		super.op(w);
        final ByteArrayOutputStream bosfile = new ByteArrayOutputStream();
        final ICsvMapWriter writer = new CsvMapWriter(
                new OutputStreamWriter(bosfile), CsvPreference.STANDARD_PREFERENCE);
        // Header columns come from the first row's keys; an empty report gives an empty file.
        if (!report.isEmpty())
            writer.writeHeader(report.get(0).keySet().toArray(new String[report.get(0).size()]));
        for (final Map<String, String> m : report) {
        	// Each row is written in its own key order, so its columns match the header only when
        	// every row has the same keys in the same order as the first row.
        	writer.write(m, m.keySet().toArray(new String[m.size()]));
        }
        writer.flush();
        writer.close();
        file = bosfile.toByteArray();
	}

}
