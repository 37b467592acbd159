package com.calbetia.graph;

/**
 * Shared key, label, id and time constants. As static final strings they are inlined into callers
 * at compile time, so a changed value takes effect only after every dependent class is rebuilt.
 */
public class Terms {
    //***The following are magic strings that your implementation must supply.
    //AccountNameKeyword is a Bigsky system value only available to a super user.
    //When evaluated it will yield the name of the current user's account.
    //This value is needed for setting your vertex properties so users know who owns data.
    public static final String AccountNameKeyword = "@account";

    //File and Secret are for spark service.
    //Don't mess with them unless you
    //know what you are doing
    public static final String File = "file";
    public static final String setUserUID = "setUID";
    public static final String Secret = "secret";
    /**
     * Unlike File and Secret, this value has the shape of an HTTP header name, as do the X-Calbetia
     * headers sent by Rest.
     */
    public static final String SecretKey = "X-File-Secret";

    //Representation of types of data we depend on.
    //Keyword required as a value must be defined before use
    public static final String ValueKeyword = "value";
    //Keyword is used to explain the definition of a value
    public static final String LabelKeyword = "label";
    //Full User is the primary user object used by titan to get
    //information about the current user and the parent account
    //in the system.  This is populated and requires an internal
    //call to admin and is in the project titan-explorer.
    public static final String EgocentricQueryStart = "@me";
    //Scopes are a remnant of our old java system and
    //need to be figured out if you are implementing
    //anything other than the websockets.
    public static final String ScopePrefix = "scope";

    //Warg is the Json that communicates from client to server
    public static final String Warg = "warg";
    //Keys that define the structured query have to start with @
    public static final String StructuredQueryProperty = "query"; //Marks a structured json query as used in display
    //String constants used by specialty Thrift API's
    //which are not located in the titan implementation space
    //but have their origin and implementation in the java
    //code base of BigSky. These constants are for thrift
    //API points needed by titan to read ANSI sql data
    //from traditional warehouses and powered by the Bi-Search
    //service in the java code base.
    public static final String ThriftAdminAPI = "graphJavaAdmin";
    /**
     * Each Thrift API name shares the "graphJava" prefix, so the suffix alone tells them apart.
     */
    public static final String ThriftUserAPI = "graphJavaUser";
    public static final String ThriftBigskyGraphAPI = "graphJavaBigsky";
    public static final String ThriftLinkDirectoryAPI = "graphJavaLinkDirectory";

    //To define graph specifications you will have one vertex
    //which owns the "rules" the account expects data to follow.
    //This vertex should have a unique label and be connected via edges to all of the relationships
    //your information depends on.

    //This vertex "owns" all of the property vertices.
    public static final String ArchetypeSystemValue = "archetype";

    //Select is our way of limiting properties. If select is used on a node then properties
    //that match the provided keys will be returned even if forbidden. Select provides an array
    //of alternatives for each value to allow fall through on a per property basis.
    public static final String OptionsSystemValue = "options";

    //This vertex has a single outgoing edge labeled Reads. It points directly to the vertex representing
    //a user permission.
    public final static String PropertyDataType = "propertyDataType";

    //relationships
    public static final String ReadEdgeLabel = "reads";
    /**
     * Like ReadEdgeLabel, these labels are lower case and must be written exactly so on edges.
     */
    public static final String EditEdgeLabel = "edits";
    public final static String OwnEdgeLabel = "owns";


    //**** The following are accessible to the implementation programmer. They can be set to some  *****
    //**** new default and remain undefined.  *****
    public static final String DisplayNameProperty = "@display";

    //Each user vertex has a property identifying its role in the system.
    public static final String RoleProperty = "@role";
    //Admins are users with extra priviledges defined under their RoleProperty
    public static final String AdminRole = "admin";
    //The unique identifier property for a user vertex is set to uid field.
    //So a user vertex like is ClientUser with UID 53 will have .uid as 53.
    public static final String UIDProperty = "@uid";
    public static final String UserId = "@userid"; //Key used to Identify users in Warg
    //TypeProperty is used by the titan Json stack to
    //determine the Java type of a value
    public static final String TypeProperty = "@type";
    //Archetype indicates which Archetype to use to interpret a vertex.
    public final static String ArchetypeProperty = "@archetype";
    //Application is a holdover from when we used to have many unrelated apps
    //in the same namespace for one account. Probably should get renamed Collection
    public final static String ApplicationProperty = "@application";
    public static final String IDProperty = "@id";

    //ValidUntil most exist on any edge in queries as its evaluated as a filter condition
    public static final String ValidUntil = "@validUntil";


    /**
     * Marks a vertex as a system vertex; like the other "@" keys it sits beside user properties on
     * the same vertex.
     */
    public static final String SystemProperty = "@system"; //Node is a System Node as defined by legacy code

    /**
     * Holds the username recorded when the vertex is created.
     */
    public static final String CreatedByProperty = "@createdBy"; // Username Used by system on creation of any database

    /**
     * Carries no "@" prefix, unlike the system property keys that start with it.
     */
    public static final String NamespacePrefix = "titanUser";

    //When vertex history is enabled an historic node will be created which aliases the current state of an object.
    //When a vertex changes any value in its property list its current state vertex is frozen to be
    //immutable! Your code is responsible for making sure any disk file which corresponds to the vertex
    //is stable and unchanging. You can opt into this technique by setting the disk history policy.
    public static final String HistorySuffix = ".hist";
    //When a vertex gets deleted a new vertex without values is created which points back to the old vertex.
    //This second vertex allows a vertex with no values to lie down where the previous vertex was. This
    //prevents failures when the deleted position is encounted in any query. Again your code should make sure
    //any disk file is stable and considers this vertexes children orphaned.
    public static final String DeletedSuffix = ".deleted";
    //Forbidden nodes are issued to a user who has read permission to a vertex but can not set properties.
    //Users can not write values or even inspect the forbidden values.
    public static final String ForbiddenGUID = "@forbidden";
    /**
     * Unlike DeletedSuffix, this is a whole id rather than something appended to an existing one.
     */
    public static final String DeletedGUID = "@deleted";
    //Missing nodes are placed into the function chain when a path is requested that refers to a
    //missing node
    public static final String MissingGUID = "@missing";
    //"@untyped" will be added to every vertex
    public static final String Untyped = "@untyped";

    //The following are a set of system values you can declare be added to any vertex you require. They are defaulted
    //by the implementation Databest.  Most are automatically strip by a static java filter that operates
    //on any non-system user like Clientuser.  Thus if you depend on them they need to be added to the rootUser vertex.
    //This properties are managed by the database and are read only
    public static final long EndOfTime = Long.MAX_VALUE;
    /**
     * EndOfTime and BeginingOfTime are the long extremes, so arithmetic on them wraps: EndOfTime +
     * 1 equals BeginingOfTime.
     */
    public static final long BeginingOfTime = Long.MIN_VALUE;

    //*****For documentation purposes the following would be user type vertices used for reports.
    //*****This labels and types would be added to actually data not the Titan implementation
    //Your system will have one vertex as its parent. This node will have most of the outgoing links for the vertex type you are interested in.
    //example label
    public static final String QueryVertexType = "DataSource";
    public static final String PersonVertexType = "Person";
    public static final String ViewVertexType = "ReportView";
    public static final String ViewColumnType = "ReportColumn";
    public static final String AttachmentVertexType = "Attachment";
    //***** Edge labels relating to the user vertices to define relationships.
    public static final String ViewUsesSourceEdgeLabel = "source";
    public static final String ViewIncludesColumnEdgeLabel = "column";
    //*****

    //*****For Documentation purposes the following relate to the vertex type defined by QueryVertexType,Person,ClientView,ClientColumn
    public static final String UsernameProperty = "@username";
    /**
     * Only the username key is "@"-prefixed; the other person and report keys are plain names.
     */
    public static final String EmailProperty = "email";
    public static final String FirstNameProperty = "firstName";
    public static final String LastNameProperty = "lastName";
    public static final String ReportTitleProperty = "title";
    public static final String ReportFormatProperty = "format";
    public static final String ReportOutputProperty = "output";
    public static final String ReportColumnVertexLabel = "node";
    public static final String ReportColumnPropertyName = "propertyName";


    //Labels for ReportColumn Node
    public static final String EdgeIdProperty = "@edge";
    /**
     * Both edge keys on a report column start with "@", matching the other system property keys.
     */
    public static final String EdgeLabelProperty = "@edgeLabel";
    public static final String ReportColumnFilterList = "filters";

    /**
     * Attachment keys are plain names with no "@" prefix.
     */
    public static final String AttachmentAnnotationKey = "annotationKey";
    public static final String AttachmentMime = "mime";
    public static final String AttachmentFileName = "fileName";
    public static final String StartingUsersParameter = "@startingUsers";

    /**
     * The value is "Date", not the constant's own name.
     */
    public static final String DateTime = "Date";

    public static final String StructureKey = "@graphStructure";

    /**
     * Upper case sets this token apart from the lower-case "@" keys; string matching is case
     * sensitive.
     */
    public static final String DeleteToken = "@DELETE";

    /**
     * User ids are kept as strings and match only by exact string equality, so "0" and "00" are
     * different ids.
     */
    public static final String RootUser = "0";
    public static final String NotAUser = "-1";
    public static final String GlobalMembership = "global";
    public static final String UserManagerUID = "-10";

    /**
     * Sheet labels contain spaces and capitals and match only in exactly this form.
     */
    public static final String SheetTypeLabel = "Sheet Type";
    public static final String SheetTypeVertex = "Vertex";
    public static final String SheetTypeRelationships = "Relationships";
    public static final String SheetTypeEdges = "Edges";

    public static final String VertexNameLabel = "Vertex Name";
    public static final String DisplayNameLabel = "Display Name";
    /**
     * Appended directly to a vertex name, so "Person" gives "Person_Relationships".
     */
    public static final String RelationshipSheetSuffix = "_Relationships";
    public static final String RelationshipName = "name";
    /**
     * Holds the same string as LabelKeyword, so the two cannot be told apart once compared as
     * values.
     */
    public static final String LabelTitle = "label";
    public static final String TargetTitle = "target";
    public static final String ReverseLabelTitle = "reverseLabel";
    public static final String SingleTitle = "single";
    public static final String ReverseSingleTitle = "reverseSingle";

    /**
     * The spreadsheet-facing type labels ("Short Text", "Long Text") differ from the internal type
     * names that follow them.
     */
    public static final String StringExcelLabel = "Short Text";
    public static final String LongStringExcelLabel = "Long Text";
    public static final String StringLabel = "String";
    public static final String LongStringLabel = "LongString";

    /**
     * These link kinds are plain words, unlike the "@" system keys.
     */
    public static final String GraphLinkScope = "graph";
    public static final String PropertyLink = "property";
    public static final String EdgeLink = "edge";
}
//
// access to external properties is always through a plugin point.  Create a method that takes
// the nodes data and builds a structured query and send it through the ethereal plugin. This done
// by defining a query in titan and having that query return a structured query.
//
