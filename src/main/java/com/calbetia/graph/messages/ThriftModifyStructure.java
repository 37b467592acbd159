/*
 * Changes the graph's structure by merging the supplied types into the current structure, applying
 * deletions, and recording the result as edits. op builds the new structure and finalizes its
 * property definitions. It then collects a structure-set change and the prune changes for the
 * graph, sorted into one ChangeSet.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.Worker;
import com.calbetia.graph.graph.StructureFunctions;
import com.calbetia.graph.thrift.Structure;
import com.calbetia.graph.thrift.StructureDeletions;

import java.util.ArrayList;
import java.util.List;

public class ThriftModifyStructure extends ThriftOp {
	public Structure structure;
	protected StructureDeletions deletions;

	public ThriftModifyStructure(Context context, Structure structure, StructureDeletions deletions) {
		super(context);
		this.structure = structure;
		this.deletions = deletions;
	}

	@Override
	protected void op(Worker w) throws Exception {
		// A null structure means only the deletions are applied to the current structure.
		Structure theStructure = structure == null ? w.graph().structure() :
			StructureFunctions.merge(w.graph().structure(), structure);
		List<DataChange> changes = new ArrayList<>();

		if(deletions != null) {
			theStructure = StructureFunctions.delete(theStructure, deletions);
		}
   		StructureFunctions.finalizeProps(theStructure.types.values());		
		structure = theStructure;
		changes.add(DataChange.structureSet(theStructure));
        changes.addAll(StructureFunctions.prune(w.graph(), structure));
        changes.sort(new ChangeSet.ChangeSorter());
        edits = new ChangeSet(changes);
	}

}
