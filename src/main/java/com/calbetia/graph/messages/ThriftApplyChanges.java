package com.calbetia.graph.messages;

import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.Worker;
import com.calbetia.graph.graph.StructureFunctions;
import com.calbetia.graph.thrift.Structure;

import java.util.ArrayList;
import java.util.List;

public class ThriftApplyChanges extends ThriftOp {

  public Structure structure;
  public com.calbetia.graph.thrift.ChangeSet changeSet;
  
  public ThriftApplyChanges(Context context, com.calbetia.graph.thrift.ChangeSet changes) {
    super(context);
    this.changeSet = changes;
  }

  @Override
  protected void op(Worker w) throws Exception {
    // A change set with a stream ID but no inline changes is handed to the streamer and marked
    // forwarded, which skips conversion here.
    if (changeSet.isSetStreamID() && !changeSet.isSetChanges()){
      w.tellPath("streamer", this);
      forwarded = true;
      return;
    }
    this.edits = ThriftTypeConversions.changeSet(changeSet, context);
    // STRUCTURE HANDLING
    // if the first change sets the structure we
    // (1) merge the new structure with the base structure
    // (2) prune any data that the new structure does not permit
    DataChange firstChange = this.edits.changes.isEmpty() ? null : this.edits.changes.get(0);
    if (firstChange != null && firstChange.type == DataChange.DataChangeType.STRUCTURE_SET) {
      List<DataChange> changes = new ArrayList<DataChange>();
      //merge the new structure with the base structure
      Structure s = StructureFunctions.merge(firstChange.structure(), StructureFunctions.base());
      changes.addAll(this.edits.changes);
      // The merged structure replaces the first change and the rest keep their order. Prune
      // changes are appended so they apply under the new structure.
      changes.set(0, DataChange.structureSet(s));
      //prune edits that are not allowed by NEW structure
      changes.addAll(StructureFunctions.prune(w.graph(), s));
      this.edits = this.edits.withChanges(changes);
    }
  }

}
