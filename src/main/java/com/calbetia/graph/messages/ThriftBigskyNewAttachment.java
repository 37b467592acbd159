package com.calbetia.graph.messages;

import com.calbetia.graph.Worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** creates an Attachment vertex, optionally linked to a source vertex **/
public class ThriftBigskyNewAttachment extends ThriftOp {
	  
	/** A source vertex to link the attachment to. **/
	private String sourceVertexID;
	/** An edge name to use (may need to go reversed). **/ 
	private String edgeName;
	/** Stored as the attachment's annotation key **/
	private String resourceID;
	/** Filename **/
	private String fileName;
	/** MIME type **/
	private String fileMimeType;

	public ThriftBigskyNewAttachment(Context context, String sourceVertexID, String edgeName, String resourceID, String fileName, String fileMimeType) {
		super(context);
		this.sourceVertexID = sourceVertexID;
		this.edgeName = edgeName;
		this.resourceID = resourceID;
		this.fileName = fileName;
		this.fileMimeType = fileMimeType;
	}

	/**
	 * Only builds changes. The attachment vertex gets a fresh random UUID, and an edge is added
	 * only when edgeName is non-empty.
	 */
	@Override
	protected void op(Worker w) throws Exception {
	    List<DataChange> changes = new ArrayList<DataChange>();
	    Map<String, Object> properties = new HashMap<String, Object>();
	    properties.put("@type", "Attachment");
	    properties.put("annotationKey", resourceID);
	    properties.put("mime", fileMimeType);
	    properties.put("fileName", fileName);
		DataChange vertexCreateDataChange = DataChange.vertexCreate(UUID.randomUUID().toString(), properties);
		changes.add(vertexCreateDataChange);
		//is the edge an outgoing edge of Attachment in the schema?
		if (edgeName != null && !edgeName.isEmpty()) {
			// The structure must define an Attachment type here. If Attachment declares edgeName
			// as outgoing, the edge runs from the attachment to the source, otherwise from the
			// source to the attachment.
			if (w.graph().structure().types.get("Attachment").outgoing.containsKey(edgeName)) {
				changes.add(DataChange.edgeCreate(vertexCreateDataChange.vertexId, edgeName, sourceVertexID));
			} else {
				changes.add(DataChange.edgeCreate(sourceVertexID, edgeName, vertexCreateDataChange.vertexId));
			}
		}
		this.edits = new ChangeSet(changes);
  	}
}
