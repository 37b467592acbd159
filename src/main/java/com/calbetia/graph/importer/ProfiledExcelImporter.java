/*
 * Turns an uploaded .xlsx workbook into graph changes against an existing graph. A sheet whose
 * name starts with DEF declares types in columns A to D and relationships in columns G to L. The
 * next sheet whose name starts with DATA holds rows. Each row is matched to existing vertices by
 * their unique columns or creates new vertices, which then get the row's cells as properties and
 * edges between them. A vertex cache seeded from the old graph is shared by all sheet pairs and
 * updated with each emitted change, so later rows see earlier results. Outside strict mode the
 * merged structure is emitted ahead of the data changes.
 */
package com.calbetia.graph.importer;

import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.graph.StructureFunctions;
import com.calbetia.graph.graph.immutable.Edges;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.graph.immutable.WVertex;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.thrift.EdgeDescription;
import com.calbetia.graph.thrift.Property;
import com.calbetia.graph.thrift.PropertyValueDescription;
import com.calbetia.graph.thrift.Structure;
import com.calbetia.graph.thrift.TypeDescription;
import com.calbetia.graph.thrift.Value;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.tinkerpop.gremlin.structure.Direction;

public class ProfiledExcelImporter {

    /**
     * Graph being imported into: its vertices seed the lookup cache, and its structure is checked
     * for relationship names that clash with the sheet.
     */
    private WGraph oldGraph;

    public ProfiledExcelImporter(WGraph graph) {
        oldGraph = graph;
    }

    /**
     * One type block parsed from a DEF sheet; several blocks may share a name and are told apart
     * by the columns they own.
     */
    private class Type {
        public String name;
        public TypeDescription description;
        /**
         * Maps a zero-based sheet column index to the property read from it; a field row with no
         * column letter is stored under -1 and is never read from data.
         */
        public Map<Integer, Column> columns;
        /**
         * Zero-based indices of the columns that identify a vertex of this type; one may belong to
         * another type, which makes this type externally unique.
         */
        public List<Integer> uniqueColumns;
        /**
         * Set by readDataSheet when a unique column belongs to another type: vertices of this type
         * are then looked up only among neighbours of that type's vertex in the same row, across
         * externalUniqueRelationship.
         */
        public boolean externalUnique;
        public Type externalUniqueType;
        public Relationship externalUniqueRelationship;

        public Type(String name, TypeDescription description) {
            this.name = name;
            this.description = description;
            this.columns = new HashMap<>();
            this.uniqueColumns = new ArrayList<>();
            this.externalUnique = false;
            this.externalUniqueType = null;
        }

        @Override
        public String toString() {
            return "\nname: " + name
                    + "\ncols: " + columns
                    + "\nuniqueCols: " + uniqueColumns;
        }
    }

    private class Column {
        public String name;
        /**
         * Thrift field of the example value for the declared type; getCellValue uses it to choose
         * how a cell is converted.
         */
        public Value._Fields type;

        Column(String name, Value._Fields type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String toString() {
            return name + "(" + type + ")";
        }
    }

    private class Relationship {
        /**
         * Label with spaces and dashes turned into underscores; this is the edge name used in
         * changes and in the structure.
         */
        public String name;
        /**
         * Label as typed in the sheet, kept for the edge description.
         */
        public String label;
        /**
         * True when column L reads Single in any case; a new edge of this name then replaces the
         * source vertex's existing one.
         */
        public boolean single;
        public Type source;
        public Type destination;

        public Relationship(String name, String label, boolean single, Type source, Type destination) {
            this.name = name;
            this.label = label;
            this.single = single;
            this.source = source;
            this.destination = destination;
        }

        @Override
        public String toString() {
            return "\nname: " + name
                    + "\nsingle: " + single
                    + "\nsource: " + source
                    + "\ndest: " + destination;
        }
    }

    /**
     * Reads every DEF/DATA sheet pair and returns the normalised changes; strict only decides
     * whether a structure change is emitted.
     */
    public List<DataChange> importExcel(InputStream stream, boolean strict) throws Exception {
        List<DataChange> changes = new ArrayList<>();
        // Keyed by vertex id and updated with every emitted change, so matching in later rows and
        // sheets sees vertices, properties and edges created earlier in this import.
        Map<String, WVertex> vertexCache = new HashMap<>();
        oldGraph.vertices().forEach(vertexCache::put);
        Structure s = new Structure(new HashMap<>());
        // load workbook
        XSSFWorkbook wb = new XSSFWorkbook(stream);
        int sheetNum = 0;
        while (sheetNum < wb.getNumberOfSheets()) {
            if (wb.getSheetAt(sheetNum).getSheetName().startsWith("DEF")) {
                Sheet defSheet = wb.getSheetAt(sheetNum);
                List<Type> types = readTypeDefinitions(defSheet);
                List<Relationship> relationships = readRelationships(defSheet, types);
                // Next sheet should be a data sheet
                sheetNum = sheetNum + 1;
                // A DEF sheet pairs with the first later sheet whose name starts with DATA, and
                // sheets passed on the way are not read as definitions: for DEF1, Notes, DEF2,
                // DATA1, the sheet DEF2 is skipped. With no later DATA sheet, getSheetAt throws
                // for the out-of-range index.
                while (!wb.getSheetAt(sheetNum).getSheetName().startsWith("DATA")) {
                    sheetNum = sheetNum + 1;
                }

                changes.addAll(readDataSheet(vertexCache, wb.getSheetAt(sheetNum), types, relationships));
                s = StructureFunctions.merge(s, createStructure(types, relationships));
            }
            // Moves past the DATA sheet just read, or past a sheet that is neither kind.
            sheetNum = sheetNum + 1;
        }
        // In append mode, need to merge uploaded structure with existing
        if (!strict) {
            s = StructureFunctions.merge(s, oldGraph.structure());
            StructureFunctions.finalizeProps(s.types.values());
            // Inserted at index 0 so the structure change precedes every data change; in strict
            // mode no structure change is emitted at all.
            changes.add(0, DataChange.structureSet(s));
        }
        wb.close();
        changes = new ChangeSet(changes).normalize().changes;
        return changes;
    }

    /**
     * Reads type blocks from the third row (index 2). A block is a name row (name in A, hidden
     * flag in D), a row whose column B lists the unique column letters, then one field row per
     * property (name A, column letter B, type C) up to a missing row or one with blank A.
     */
    private List<Type> readTypeDefinitions(Sheet sheet) throws Exception {
        List<Type> types = new ArrayList<>();
        Row row;
        int rowNum = 2;
        // iterate over type definition rows
        row = sheet.getRow(rowNum);
        while (rowNum <= sheet.getLastRowNum()) {
            // The empty description is a placeholder, replaced by tbuilder once the block's fields
            // are read.
            Type currentType = new Type(specialToUnderscores(row.getCell(0).getStringCellValue()), new TypeDescription());
            types.add(currentType);
            TypeDescription tbuilder = new TypeDescription(
                    new ArrayList<>(),
                    new HashMap<>(),
                    new HashMap<>(),
                    false);
            // Only a D cell reading Yes, in any case, hides the type; a missing cell counts as
            // blank, so the type stays visible.
            tbuilder.hidden = row.getCell(3, Row.CREATE_NULL_AS_BLANK).getStringCellValue().equalsIgnoreCase("Yes");
            rowNum++;
            // get unique columns
            row = sheet.getRow(rowNum);
            // Letters are trimmed and converted to zero-based indices, so "A, C" gives [0, 2]; an
            // empty cell converts to a single -1, which the check below rejects.
            currentType.uniqueColumns = Arrays.asList(row.getCell(1).getStringCellValue().split(","))
                    .stream()
                    .map(c -> CellReference.convertColStringToIndex(c.trim()))
                    .collect(Collectors.toList());
            for (int col : currentType.uniqueColumns) {
                if (col == -1) {
                    throw new Exception("Invalid column name in sheet \"" + sheet.getSheetName() + "\" row " + (rowNum + 1) + " column B.");
                }
            }
            rowNum = rowNum + 1;
            // iterate over field definition rows
            row = sheet.getRow(rowNum);
            while (row != null && !row.getCell(0, Row.CREATE_NULL_AS_BLANK).getStringCellValue().equals("")) {
                // name, column, type
                String propertyName = specialToUnderscores(row.getCell(0, Row.CREATE_NULL_AS_BLANK).getStringCellValue());
                // A blank column letter converts to -1; the property is still declared, but
                // readDataSheet skips negative columns.
                int column = CellReference.convertColStringToIndex(row.getCell(1, Row.CREATE_NULL_AS_BLANK).getStringCellValue());
                String propertyExcelType = row.getCell(2, Row.CREATE_NULL_AS_BLANK).getStringCellValue();
                // Any other text goes to exampleValueOfType unchanged and must be a type it
                // recognises, or the block is rejected below.
                if (propertyExcelType.equals("Short Text")) {
                    propertyExcelType = "String";
                } else if (propertyExcelType.equals("Long Text")) {
                    propertyExcelType = "LongString";
                }
                Property p = new Property(propertyName, false);
                Optional<Value> v = ThriftTypeConversions.exampleValueOfType(propertyExcelType);
                if (!v.isPresent()) {
                    throw new Exception("Invalid field type in sheet \"" + sheet.getSheetName() + "\" row " + (rowNum + 1) + " column C.");
                }
                p.setType(v.get());
                // LongString and URL also carry a value description naming that kind; the value
                // type itself comes from the example value in every case.
                if (propertyExcelType.equals("LongString")) {
                    p.setDescription(new PropertyValueDescription(propertyExcelType));
                } else if (propertyExcelType.equals("URL")) {
                    p.setDescription(new PropertyValueDescription("URL"));
                }

                // A property read from one of the type's own unique columns is marked required.
                if (currentType.uniqueColumns.contains(column)) {
                    p.isRequired = true;
                }

                tbuilder.properties.add(p);

                // If two field rows give the same column letter, only the later one stays in
                // columns, though both are declared as properties.
                currentType.columns.put(column, new Column(propertyName, v.get().getSetField()));
                rowNum = rowNum + 1;
                row = sheet.getRow(rowNum);
            }
            // Skips blank or missing rows up to the next name row; stopping past the last row also
            // ends the outer loop.
            while (row == null || row.getCell(0, Row.CREATE_NULL_AS_BLANK).getStringCellValue().equals("")) {
                rowNum = rowNum + 1;
                row = sheet.getRow(rowNum);
                if (rowNum > sheet.getLastRowNum()) {
                    break;
                }
            }
            currentType.description = tbuilder;
        }
        return types;
    }

    private List<Relationship> readRelationships(Sheet sheet, List<Type> types) throws Exception {
        List<Relationship> relationships = new ArrayList<>();
        Row row;
        int rowNum = 2;
        row = sheet.getRow(rowNum);
        // Types are grouped by name because one sheet may define several blocks with the same
        // name.
        Map<String, List<Type>> typesMap = new HashMap<>();
        for (Type t : types) {
            if (!typesMap.containsKey(t.name)) {
                typesMap.put(t.name, new ArrayList<>());
            }
            typesMap.get(t.name).add(t);
        }
        while (rowNum <= sheet.getLastRowNum()) {
            // for each row, get the source, label, and destination
            if (row == null ||
                    row.getCell(6, Row.CREATE_NULL_AS_BLANK).getStringCellValue().equals("")) {
                rowNum = rowNum + 1;
                row = sheet.getRow(rowNum);
                continue;
            }
            String source = specialToUnderscores(row.getCell(6, Row.CREATE_NULL_AS_BLANK).getStringCellValue());
            String sourceColumns = row.getCell(7, Row.CREATE_NULL_AS_BLANK).getStringCellValue();

            String label = row.getCell(8, Row.CREATE_NULL_AS_BLANK).getStringCellValue();
            String relationshipName = specialToUnderscores(label);

            String target = specialToUnderscores(row.getCell(9, Row.CREATE_NULL_AS_BLANK).getStringCellValue());
            String targetColumns = row.getCell(10, Row.CREATE_NULL_AS_BLANK).getStringCellValue();

            String type = row.getCell(11, Row.CREATE_NULL_AS_BLANK).getStringCellValue();

            if (source.equals("") || target.equals("") || label.equals("")) {
                rowNum = rowNum + 1;
                row = sheet.getRow(rowNum);
                continue;
            }

            // An unknown name makes typesMap.get return null, which findMatchingType passes on as
            // null, leading to the exception below.
            Type sourceType = findMatchingType(typesMap.get(source), sourceColumns);
            Type targetType = findMatchingType(typesMap.get(target), targetColumns);
            if (sourceType == null) {
                throw new Exception("Invalid source in sheet \"" + sheet.getSheetName() + "\" row " + (rowNum + 1) + " columns G and H.");
            } else {
                if (targetType == null) {
                    throw new Exception("Invalid target in sheet \"" + sheet.getSheetName() + "\" row " + (rowNum + 1) + " columns J and K.");
                }
            }

            boolean single = type.equalsIgnoreCase("Single");

            // If the old graph already has this source type with an outgoing edge of this name,
            // that edge's target set must include the new target type, or the import is rejected.
            if (oldGraph.structure().types.containsKey(sourceType.name)) {
                TypeDescription oldSource = oldGraph.structure().types.get(sourceType.name);
                if (oldSource.outgoing.containsKey(relationshipName)) {
                    EdgeDescription oldEd = oldSource.outgoing.get(relationshipName);
                    if (!oldEd.target.contains(targetType.name)) {
                        throw new Exception("Invalid relationship \"" + relationshipName
                                + "\", a relationship of that name already exists with the same source but a different target.");
                    }
                }
            }
            // Mirror check on the target: its incoming edge of this name lists source types, as
            // createStructure builds it, and must include the new source.
            if (oldGraph.structure().types.containsKey(targetType.name)) {
                TypeDescription oldTarget = oldGraph.structure().types.get(targetType.name);
                if (oldTarget.incoming.containsKey(relationshipName)) {
                    EdgeDescription oldEd = oldTarget.incoming.get(relationshipName);
                    if (!oldEd.target.contains(sourceType.name)) {
                        throw new Exception("Invalid relationship \"" + relationshipName
                                + "\", a relationship of that name already exists with the same target but a different source.");
                    }
                }
            }


            relationships.add(new Relationship(relationshipName, label, single, sourceType, targetType));

            rowNum = rowNum + 1;
            row = sheet.getRow(rowNum);
        }
        return relationships;
    }

    // Several types may share a name; pick the one that owns the first listed column,
    // or the only candidate when no columns are given
    private Type findMatchingType(List<Type> potentialTypes, String columns) {
        if (potentialTypes == null) {
            return null;
        }
        // Only the first listed column is consulted, so "C, D" looks for a type owning index 2;
        // with no columns and two or more candidates the result is null.
        if (columns.equals("")) {
            if (potentialTypes.size() == 1) {
                return potentialTypes.get(0);
            }
        } else {
            int columnNumber = CellReference.convertColStringToIndex(columns.split(",")[0].trim());
            for (Type t : potentialTypes) {
                if (t.columns.containsKey(columnNumber)) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Resolves each data row into at most one vertex per type, emitting creates and property sets,
     * then edges between that row's vertices. It also changes the given types: it sets their
     * external-uniqueness fields and reorders the list, which is the same list importExcel later
     * hands to createStructure.
     */
    private List<DataChange> readDataSheet(Map<String, WVertex> vertexCache, Sheet sheet, List<Type> types, List<Relationship> relationships) throws Exception {
        Row row;
        List<DataChange> changes = new ArrayList<>();
        // When several types claim a column, the type later in the list wins.
        Map<Integer, Type> columnMap = new HashMap<>();
        for (Type t : types) {
            for (Integer column : t.columns.keySet()) {
                columnMap.put(column, t);
            }
        }
        // Because of the break, only the first unique column not owned by the type is used; it
        // needs a declared relationship, in either direction, with the type owning that column.
        for (Type t : types) {
            for (int column : t.uniqueColumns) {
                if (!t.columns.containsKey(column)) {
                    t.externalUnique = true;
                    t.externalUniqueType = columnMap.get(column);
                    Optional<Relationship> optionalRelationship = relationships.stream()
                            .filter(r -> (r.source == t && r.destination == t.externalUniqueType)
                                    || (r.source == t.externalUniqueType && r.destination == t))
                            .findAny();
                    if (optionalRelationship.isPresent()) {
                        t.externalUniqueRelationship = optionalRelationship.get();
                        break;
                    } else {
                        throw new Exception("No relationship from type \"" + t.name + "\" to \"" + t.externalUniqueType.name + "\".");
                    }
                }
            }
        }
        // types identified through another type's column go last, so that type's vertex is resolved first
        for (int i = types.size() - 2; i >= 0; i--) {
            Type t = types.get(i);
            if (t.externalUnique) {
                // Starting at size-2 leaves the last element in place, and walking downward means
                // a removal never shifts an index still to be visited: [A external, B, C external]
                // becomes [B, C, A].
                types.add(types.remove(i));
            }
        }
        int rowNum = 2;
        row = sheet.getRow(rowNum);
        // Data rows also start at the third row; missing rows are skipped.
        while (rowNum <= sheet.getLastRowNum()) {
            if (row == null) {
                rowNum = rowNum + 1;
                row = sheet.getRow(rowNum);
                continue;
            }

            // Vertices resolved for this row, keyed by type; external types read their anchor
            // vertex from it, and addEdgesForRow links its entries.
            Map<Type, WVertex> rowVertices = new HashMap<>();
            for (Type t : types) {
                //check if all unique fields on this type are present in this row
                if (!uniqueCellsPresent(row, t)) {
                    continue;
                }
                String vertexID = null;
                // An externally unique type is searched only among neighbours of its anchor
                // vertex; if the anchor type produced no vertex in this row, this type is skipped
                // as well.
                if (t.externalUnique) {
                    if (!rowVertices.containsKey(t.externalUniqueType)) {
                        continue;
                    }
                    WVertex externalVertex = rowVertices.get(t.externalUniqueType);
                    WVertex wv = findEdgeByRelationship(row, t, externalVertex, vertexCache);
                    if (wv != null) {
                        vertexID = wv.id();
                    }
                } else {
                    // Other types are searched across the whole cache, including vertices created
                    // by earlier rows.
                    WVertex wv = findMatchingVertex(row, t, vertexCache.values().iterator());
                    if (wv != null) {
                        vertexID = wv.id();
                    }
                }
                // With no match, a vertex with a fresh id and its @type is created and cached so
                // later rows can match it.
                if (vertexID == null) {
                    vertexID = GraphFunctions.newGUID();

                    Map<String, Object> properties = new HashMap<>();
                    properties.put("@type", t.name);
                    changes.add(DataChange.vertexCreate(vertexID, properties));
                    vertexCache.put(vertexID, new WVertex.Builder(vertexID).withProperties(properties).build());
                }
                // Every non-empty cell is written, also on a matched vertex, so the sheet's values
                // replace existing property values.
                for (Map.Entry<Integer, Column> column : t.columns.entrySet()) {
                    if (column.getKey() < 0) {
                        continue;
                    }
                    Cell cell = row.getCell(column.getKey(), Row.CREATE_NULL_AS_BLANK);
                    if (isCellEmpty(cell)) {
                        continue;
                    }

                    try {
                        Object cellValue = getCellValue(row.getCell(column.getKey(), Row.CREATE_NULL_AS_BLANK), column.getValue().type);
                        changes.add(DataChange.propertySet(vertexID, column.getValue().name, cellValue));
                        // The cached copy is rebuilt with the new value so later rows compare
                        // against it.
                        vertexCache.put(vertexID, new WVertex.Builder(vertexCache.get(vertexID)).withProperty(column.getValue().name, cellValue).build());
                    } catch (Exception e) {
                        // A conversion failure, such as text in a Date column, is reported with a
                        // one-based row and a column letter: index 2 and column 0 give row 3 cell
                        // A.
                        throw new Exception(String.format("Invalid " + column.getValue().type + " value in sheet \"%s\" at row %s cell %s", sheet.getSheetName(), rowNum + 1, CellReference.convertNumToColString(column.getKey())));
                    }
                }
                rowVertices.put(t, vertexCache.get(vertexID));

            }
            //add any necessary edges
            changes.addAll(addEdgesForRow(relationships, rowVertices, vertexCache));

            rowNum = rowNum + 1;
            row = sheet.getRow(rowNum);
        }
        return changes;
    }

    /**
     * Looks for a vertex of type t among the neighbours of externalVertex over t's external
     * relationship. When t is the relationship's source, its candidates are the tails of edges
     * ending at externalVertex, so incoming edges are read; otherwise outgoing ones are read. The
     * candidates then go through findMatchingVertex; with no edges of that name the result is
     * null.
     */
    private WVertex findEdgeByRelationship(Row row, Type t, WVertex externalVertex, Map<String, ? extends WVertex> vertices) {
        List<WVertex> potentialVertices = new ArrayList<>();
        WVertex matchingVertex;
        if (externalVertex == null) {
            return null;
        }
        Edges edgesToSearch;
        if (t.externalUniqueRelationship.source == t) {
            edgesToSearch = externalVertex.in();
        } else {
            edgesToSearch = externalVertex.out();
        }
        if (edgesToSearch.data().containsKey(t.externalUniqueRelationship.name)) {
            for (String vertexID : edgesToSearch.data().get(t.externalUniqueRelationship.name)) {
                potentialVertices.add(vertices.get(vertexID));
            }
        }
        matchingVertex = findMatchingVertex(row, t, potentialVertices.iterator());
        return matchingVertex;
    }

    /**
     * Returns true when every unique column of t is filled in the row and false when all are
     * empty; a mix throws, citing the last empty column, so unique columns A and B with only A
     * filled give an error at cell B.
     */
    private boolean uniqueCellsPresent(Row row, Type t) throws Exception {
        boolean emptyCellsPresent = false;
        boolean filledCellsPresent = false;
        int emptyColumn = 0;
        for (int column : t.uniqueColumns) {
            if (isCellEmpty(row.getCell(column, Row.CREATE_NULL_AS_BLANK))) {
                emptyCellsPresent = true;
                emptyColumn = column;
            } else {
                filledCellsPresent = true;
            }
        }
        if (filledCellsPresent && emptyCellsPresent) {
            throw new Exception(String.format("Incomplete @unique properties in sheet \"%s\" at row %s cell %s", row.getSheet().getSheetName(), row.getRowNum() + 1, CellReference.convertNumToColString(emptyColumn)));
        }

        return filledCellsPresent;
    }

    /**
     * Returns a vertex of type t whose unique properties equal the row's cells, or null. The
     * stream runs in parallel with findAny, so when several vertices match, which one comes back
     * is not fixed.
     */
    private WVertex findMatchingVertex(Row row, Type t, Iterator<? extends WVertex> vertices) {
        Stream<WVertex> stream = StreamSupport.stream(Spliterators.spliteratorUnknownSize(vertices, Spliterator.ORDERED), false);
        return stream.parallel()
                .filter(v -> v.type().equals(t.name))
                .filter(v -> rowMatchesVertex(row, t, v))
                .findAny().orElse(null);
    }

    /**
     * Compares only the unique columns the type owns and skips external ones, so a type whose only
     * unique column is external matches every candidate of its type. Cells are converted with the
     * column's type before equals, so a Str column holding the number 42 matches a stored "42". A
     * conversion failure here propagates without the location message that readDataSheet adds.
     */
    private boolean rowMatchesVertex(Row row, Type t, WVertex v) {
        for (int column : t.uniqueColumns) {
            if (!t.columns.containsKey(column)) {
                continue;
            }
            String uniqueCellKey = t.columns.get(column).name;
            if (!v.properties().containsKey(uniqueCellKey)) {
                return false;
            }
            Cell cell = row.getCell(column, Row.CREATE_NULL_AS_BLANK);
            if (!v.properties().get(uniqueCellKey).equals(getCellValue(cell, t.columns.get(column).type))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Emits edges for each relationship whose two end types both have a vertex in this row,
     * updating both ends in the cache so later rows see them.
     */
    private List<DataChange> addEdgesForRow(List<Relationship> relationships, Map<Type, WVertex> rowVertices, Map<String, WVertex> vertexCache) {
        List<DataChange> changes = new ArrayList<>();
        for (Relationship r : relationships) {
            if (rowVertices.containsKey(r.source) && rowVertices.containsKey(r.destination)) {
                String sourceID = rowVertices.get(r.source).id();
                String destinationID = rowVertices.get(r.destination).id();
                // For a single relationship, the source's first existing edge of this name is
                // deleted; if it already points at this destination, it is deleted here and
                // created again below.
                if (r.single && vertexCache.get(sourceID).out().data().containsKey(r.name)) {
                    String destIDToUnlink = vertexCache.get(sourceID).out().data().get(r.name).iterator().next();
                    changes.add(DataChange.edgeDelete(sourceID, r.name, destIDToUnlink));
                    vertexCache.put(sourceID, new WVertex.Builder(vertexCache.get(sourceID)).withoutEdge(Direction.OUT, r.name, destIDToUnlink).build());
                    vertexCache.put(destIDToUnlink, new WVertex.Builder(vertexCache.get(destIDToUnlink)).withoutEdge(Direction.IN, r.name, sourceID).build());
                }
                // An edge already present is not created again, so repeating a row adds no
                // duplicate.
                if (!vertexCache.get(sourceID).out().contains(r.name, destinationID)) {
                    changes.add(DataChange.edgeCreate(sourceID, r.name, destinationID));
                    vertexCache.put(sourceID, new WVertex.Builder(vertexCache.get(sourceID)).withEdge(Direction.OUT, r.name, destinationID).build());
                    vertexCache.put(destinationID, new WVertex.Builder(vertexCache.get(destinationID)).withEdge(Direction.IN, r.name, sourceID).build());
                }
            }
        }
        return changes;
    }

    /**
     * Null, blank and empty-string cells count as empty; any other cell, including a numeric zero,
     * does not.
     */
    private boolean isCellEmpty(Cell cell) {
        return (cell == null) ||
                (cell.getCellType() == Cell.CELL_TYPE_BLANK) ||
                (cell.getCellType() == Cell.CELL_TYPE_STRING
                        && cell.getStringCellValue().isEmpty());
    }

    /**
     * Converts a cell to the Java value for the column's field. For Str, a numeric cell becomes
     * text, 42.0 giving "42" and 3.5 giving "3.5"; other cells must hold text. Integer truncates
     * toward zero, 3.9 giving 3. MAP_V gets a map with the cell text under both text and url, and
     * any other field gives null. POI throws when the cell kind does not fit the read, such as
     * text read as a number.
     */
    private Object getCellValue(Cell cell, Value._Fields type) {
        if (type == Value._Fields.STR) {
            if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                double num = cell.getNumericCellValue();
                if (num % 1 == 0) {
                    return Long.toString((long) num);
                } else {
                    return Double.toString(num);
                }
            } else {
                return cell.getStringCellValue();
            }
        } else if (type == Value._Fields.DATE) {
            return cell.getDateCellValue();
        } else if (type == Value._Fields.INTEGER) {
            return (int) cell.getNumericCellValue();
        } else if (type == Value._Fields.NUMBER) {
            return cell.getNumericCellValue();
        } else if (type == Value._Fields.BIT) {
            return cell.getBooleanCellValue();
        } else if (type == Value._Fields.MAP_V) {
            Map<String, Object> urlMap = new HashMap<>();
            urlMap.put("text", cell.getStringCellValue());
            urlMap.put("url", cell.getStringCellValue());
            return urlMap;
        }
        return null;
    }

    /**
     * Builds one DEF sheet's structure: types sharing a name are merged into one description. Each
     * relationship adds an outgoing edge description on its source (destination type, single flag,
     * raw label) and an incoming one on its destination listing the source type, with single
     * always false. A later relationship of the same name on the same type replaces the earlier
     * entry.
     */
    private Structure createStructure(List<Type> types, List<Relationship> relationships) throws Exception {
        Structure builder = new Structure(new HashMap<>());
        for (Type t : types) {
            if (builder.types.containsKey(t.name)) {
                builder.types.put(t.name, StructureFunctions.merge(builder.types.get(t.name), t.description));
            } else {
                builder.types.put(t.name, t.description);
            }
        }
        for (Relationship r : relationships) {
            TypeDescription tbuilder = builder.types.get(r.source.name);
            EdgeDescription ed = new EdgeDescription(new HashSet<>(Arrays.asList(r.destination.name)), r.single);
            ed.label = r.label;
            tbuilder.outgoing.put(r.name, ed);
            ed = new EdgeDescription(new HashSet<>(Arrays.asList(r.source.name)), false);
            tbuilder = builder.types.get(r.destination.name);
            tbuilder.incoming.put(r.name, ed);
        }

        return builder;
    }

    /**
     * Replaces all special (whitespace and dash) characters in the string with underscores.
     *
     * @param s The string to fix.
     * @return The fixed string.
     */
    public static String specialToUnderscores(String s) {
        // Trimming comes first, so surrounding spaces vanish instead of becoming underscores: "
        // Part-No 2 " becomes "Part_No_2".
        return s.trim().replaceAll("[-\\s]", "_");
    }
}
