// The Thrift types and services of the graph server (package com.calbetia.graph.thrift).
// The Java code depends on the class, field and method names, the constructor argument order
// and the Java types.
namespace java com.calbetia.graph.thrift

// list<spreadsheet.Format> (StructuredResult.formats, ReportViewFormats.formats) and the model
// types the services return are outside code: their IDL is in stubs/thrift/.
include "spreadsheet.thrift"
include "model.thrift"

// ---------------------------------------------------------------- enums

// Declaration order is the Java ordinal: DataSource sorts headers by Permission.compareTo, so
// keep this order (the same as permissions.Level).
enum Permission {
  NO_ACCESS = 0,
  DEFAULT = 1,
  READ = 2,
  EDIT = 3,
  CREATE = 4,
  OWN = 5,
  ADMIN = 6
}

enum FilterOperator {
  EQUALS = 0,
  NOT_EQUALS = 1,
  EXISTS = 2,
  NOT_EXISTS = 3,
  CONTAINS = 4,
  GREATER = 5,
  LESS = 6,
  REGEX = 7
}

// TABLE is the plain table of ThriftQuery's default branch.
enum TableFormatType {
  TABLE = 0,
  LAYOUT = 1,
  EDITABLE_LAYOUT = 2,
  QUERY_ORDER = 3,
  DATA = 4
}

// ---------------------------------------------------------------- values

struct Serialized {
  1: string dataType
  2: binary bytes          // Java: public ByteBuffer bytes; getBytes() -> byte[]
  3: bool zipped
}

// Member names are fixed by code (getSetField().name() switches on STR, INTEGER, NUMBER, DATE,
// ID, BIT, DELETED, MISSING, LIST_V, SET_V, MAP_V, ERROR_MESSAGE, SERIALIZED).
union Value {
  1: string str
  2: i64 integer
  3: double number
  4: bool bit
  5: bool deleted
  6: bool missing
  7: string id
  8: i64 date              // epoch millis
  9: list<Value> listV
  10: set<Value> setV
  11: map<string, Value> mapV
  12: string errorMessage
  13: Serialized serialized
}

// ---------------------------------------------------------------- graph data

struct Edge {
  1: string label
  2: string target
}

struct EdgeID {
  1: string vertexID
  2: string edgeLabel
  3: string edgeTargetID
}

// new ElementID(String) => only `vertex` is non-optional.
struct ElementID {
  1: string vertex
  2: optional string propertyName
  3: optional Edge edge
  4: optional list<string> computedFrom
  5: optional string display               // set in ThriftQuery.setDisplayNames
  6: optional string edgeTargetDisplay     // set in ThriftQuery.setDisplayNames
}

struct Vertex {
  1: string id
  2: string type
  3: map<string, Value> properties
  4: set<Edge> edges
}

// ---------------------------------------------------------------- structure (schema)

struct PropertyValueDescription {
  1: string type
  2: optional list<string> enumeration
  3: optional map<string, string> properties
}

struct Property {
  1: string name
  2: bool isRequired
  3: optional Value type                   // an example Value whose set field is the type
  4: optional list<string> computed
  5: optional string label
  6: optional PropertyValueDescription description
  7: optional bool noOverride              // only isSetNoOverride() is read
}

struct EdgeDescription {
  1: set<string> target
  2: bool single
  3: optional string label
}

struct TypeDescription {
  1: list<Property> properties
  2: map<string, EdgeDescription> incoming
  3: map<string, EdgeDescription> outgoing
  4: bool hidden
}

struct Structure {
  1: map<string, TypeDescription> types
}

struct TypeDescriptionDeletions {
  1: set<string> removeProperties
  2: set<string> removeEdgesOut
  3: set<string> removeEdgesIn
  4: set<string> removeCustomTypes
}

struct StructureDeletions {
  1: set<string> removeTypes
  2: map<string, TypeDescriptionDeletions> editTypes
}

// ---------------------------------------------------------------- change sets

struct VertexCreate {
  1: string vertexID
  2: map<string, Value> properties
}

struct PropertySet {
  1: string vertexID
  2: string propertyName
  3: Value value
}

union DataChange {
  1: Structure structureSet
  2: VertexCreate vertexCreate
  3: string vertexDelete
  4: PropertySet propertySet
  5: EdgeID edgeCreate
  6: EdgeID edgeDelete
}

// Constructor order fixed by ThriftTypeConversions.changeSetToThrift:
// (accountID, correlationID, timeStamp, changes, graphVersion, membershipID).
struct ChangeSet {
  1: string accountID
  2: string correlationID
  3: i64 timeStamp
  4: list<DataChange> changes
  5: string graphVersion
  6: string membershipID
  7: optional string streamID
}

// ---------------------------------------------------------------- streaming

struct Chunk {
  1: string streamID
  2: i32 totalSegments
  3: i32 segment
  4: string dataType
  5: binary bytes
  6: bool zipped
}

struct StreamStatus {
  1: bool complete
  2: optional string errorMessage
  3: optional list<i32> missingChunks
}

// ---------------------------------------------------------------- whole graph

struct Graph {
  1: string version                        // the WGraph version, or a correlation id
  2: map<string, Vertex> vertices
  3: optional Structure structure
  4: optional string streamID
}

// Only GraphVersion.current(true) is used.
union GraphVersion {
  1: bool current
  2: string version
}

// ---------------------------------------------------------------- misc RPC types

struct Key {
  1: string key
  2: optional string scope
}

struct Acknowledged {
  1: i32 changes
  2: string message
}

// Constructor (isTransient, code, message); `location` set via public field.
exception GraphServiceError {
  1: bool isTransient
  2: i32 code
  3: string message
  4: optional string location
}

// Constructor (errors, timeouts, successes, meanResponseTime, accountsOK, accountsChecked).
struct GraphServiceHealth {
  1: i32 errors
  2: i32 timeouts
  3: i32 successes
  4: i64 meanResponseTime
  5: i32 accountsOK
  6: i32 accountsChecked
}

struct BigSkyAccount {
  1: string id
  2: string externalId
  3: string name
  4: bool started
  5: bool soxEnabled
}

// ---------------------------------------------------------------- history

struct PropertyHistoryValue {
  1: string uid
  2: i64 time
  3: Value value
}

struct PropertyHistoryLog {
  1: list<PropertyHistoryValue> log
}

struct PropertyHistory {
  1: string vertexId
  2: string type
  3: map<string, PropertyHistoryLog> properties
}

// createdTime/removedTime are assigned through the public fields (no setter), so they must not
// be `optional` (an optional primitive assigned that way is never written).
struct EdgeHistoryValue {
  1: Edge edge
  2: string uid
  3: i64 createdTime
  4: i64 removedTime
}

struct EdgeHistory {
  1: string vertexId
  2: list<EdgeHistoryValue> inedges
  3: list<EdgeHistoryValue> outedges
}

// ---------------------------------------------------------------- structured queries

struct PropertyValueFilter {
  1: string property
  2: FilterOperator operator
  3: Value target
}

// A filter's reference to another step (filter.getReference().step / .operator).
struct StepReference {
  1: string step
  2: FilterOperator operator
}

union Filter {
  1: PropertyValueFilter property
  2: StructuredQuery reaches
  3: StructuredQuery doesNotReach
  4: StepReference reference
}

// Constructor order (edgeLabel, reversed, sourceStep, vertexType, filters, isOptional).
struct TraversalStep {
  1: string edgeLabel
  2: bool reversed
  3: string sourceStep
  4: string vertexType
  5: list<Filter> filters
  6: bool isOptional
}

// Static factories me(bool), type(String), ids(List<String>), chain(List<?>); chain is only
// used empty.
union TraversalSource {
  1: string type
  2: bool me
  3: list<string> ids
  4: list<string> chain
}

// Constructor (stepLabel, propertyName, title). WargWriter reads `annotations.isEmpty()` on
// outputs built with the 3-arg constructor, so annotations needs a default; the default on
// annotationValues is defensive (Header null-checks it).
struct TraversalOutput {
  1: string stepLabel
  2: string propertyName
  3: string title
  4: optional list<string> annotations = []
  5: optional map<string, list<Value>> annotationValues = {}
  6: optional Permission permission
}

struct StructuredQuery {
  1: string sourceName
  2: TraversalSource source
  3: map<string, TraversalStep> steps
  4: list<TraversalOutput> outputs
  5: optional TraversalStep sourceStep
  6: optional map<string, StructuredQuery> definitions
}

union Query {
  1: string query                          // warg text
  2: string vertexID                       // report vertex
  3: StructuredQuery structure
}

// new OutputFormat(TableFormatType) => only `format` is non-optional.
struct OutputFormat {
  1: TableFormatType format
  2: optional string runAsUID
  3: optional string startAtID
  4: optional list<TraversalOutput> outputs
  5: optional i32 nResults
}

// ---------------------------------------------------------------- results

// Subclassed by com.calbetia.graph.traversal.Header (super(title, outputIndex, conditions)).
// Do NOT add a field named `permission` (its fluent setter would clash with the subclass's
// `void setPermission(Permission)`), nor bool fields whose isX() getter matches a subclass
// method (edgeReference, vertexReference, propertyReference, wildcardPropertyReference).
struct Header {
  1: string title
  2: i32 outputIndex
  3: list<DataPoint> conditions
}

// Constructor (value, header, id).
struct DataPoint {
  1: Value value
  2: Header header
  3: ElementID id
}

// Constructor (title, cells, headers, rowStacks, metadata); conditions set via setConditions.
// The metadata is always an empty map.
struct Table {
  1: string title
  2: list<list<i32>> cells
  3: list<Header> headers
  4: i32 rowStacks
  5: map<string, string> metadata
  6: optional list<DataPoint> conditions
}

struct Data {
  1: list<ElementID> ids
  2: list<Value> values
}

// Constructor (data, sheets, formats, query); ThriftQuery sets formats from
// ReportVertices.readFormats, a list<com.calbetia.frugal.api.spreadsheet.Format>.
struct StructuredResult {
  1: Data data
  2: list<Table> sheets
  3: list<spreadsheet.Format> formats
  4: StructuredQuery query
  5: optional string title
  6: optional string viewVertexID
  7: optional string streamID
}

struct ReportViewFormats {
  1: list<spreadsheet.Format> formats
}

// Only `new Form()` (SerializedThriftObject.instanceOf) is used, so it carries no fields.
struct Form {
}

// ---------------------------------------------------------------- services
// The RPC payloads (*_args / *_result) of the hand-written FGraphService, FAdminService and
// FBigskyGraphService, which take a frugal context before these arguments.

service GraphService {
  Structure getStructure() throws (1: GraphServiceError error)
  string graphCorrelationID() throws (1: GraphServiceError error)
  Acknowledged applyChangeset(1: ChangeSet changeSet) throws (1: GraphServiceError error)
  Acknowledged setKey(1: Key key, 2: string value) throws (1: GraphServiceError error)
  string getKey(1: Key key) throws (1: GraphServiceError error)
  StructuredResult query(1: GraphVersion version, 2: Query query, 3: OutputFormat format) throws (1: GraphServiceError error)
  Graph graph(1: GraphVersion version) throws (1: GraphServiceError error)
  Graph subgraph(1: GraphVersion version, 2: string subgraph) throws (1: GraphServiceError error)
  PropertyHistory getPropertyHistory(1: string id) throws (1: GraphServiceError error)
  EdgeHistory getEdgeHistory(1: string id) throws (1: GraphServiceError error)
  void ping()
  list<map<string, string>> getCommitlog(1: i64 start, 2: i64 endTime) throws (1: GraphServiceError error)
  Acknowledged publishLinks() throws (1: GraphServiceError error)
  void stream(1: string streamName, 2: string method) throws (1: GraphServiceError error)
  void notifyForUser() throws (1: GraphServiceError error)
  void listenToStream(1: string filepath) throws (1: GraphServiceError error)
  StreamStatus streamStatus(1: string filepath) throws (1: GraphServiceError error)
  list<Value> values(1: list<ElementID> elements, 2: bool expanded) throws (1: GraphServiceError error)
  Graph adjacent(1: string id) throws (1: GraphServiceError error)
  StructuredQuery parseWarg(1: string warg) throws (1: GraphServiceError error)
  string writeWarg(1: StructuredQuery structuredQuery) throws (1: GraphServiceError error)
  model.Health getHealth()
  model.Info getInfo()
  GraphServiceHealth getGraphServiceHealth()
  string getUserInfo()
  model.ServiceHealthStatus checkServiceHealth() throws (1: model.BaseError error)
}

service AdminService {
  void restartAccount(1: string account)
  void startAccount(1: string account)
  void clearAccount(1: string account)
  list<BigSkyAccount> getAccounts()
  void ping()
  model.ServiceHealthStatus checkServiceHealth() throws (1: model.BaseError error)
  model.Health getHealth()
  model.Info getInfo()
}

service BigskyGraphService {
  void notifyNewAttachment(1: string sourceVertexID, 2: string edgeName, 3: string resourceID, 4: string fileName, 5: string fileMimeType)
  Permission attachmentPermissionCheck(1: string resourceID)
  void ping()
  model.Health getHealth()
  model.Info getInfo()
  model.ServiceHealthStatus checkServiceHealth() throws (1: model.BaseError error)
}
