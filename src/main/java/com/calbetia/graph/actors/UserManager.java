/*
 * Keeps the Person vertices of an account graph in line with the account's membership list fetched
 * over REST, and guards the synced fields against other edits. Every interval, and once on going
 * live, SYNC_ACCOUNT fetches all pages of memberships, diffs them against the current graph and
 * sends the resulting ChangeSet to the graph editor. Each GraphState from the graph provider
 * carries its latest change set. Change sets not sent by this actor are checked against the
 * previous graph, and conflicting edits to synced people produce a reverting change set. The actor
 * starts suspended and polls for a view until a GraphState supplies the graph.
 */
package com.calbetia.graph.actors;

import akka.actor.Cancellable;

import com.calbetia.graph.AccountContext;
import com.calbetia.graph.GlobalConfiguration;
import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.ImportExportOps;
import com.calbetia.graph.Rest;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.TraversableVertex;
import com.calbetia.graph.messages.ChangeNotificationRequest;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.messages.GraphState;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.messages.ViewRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.javatuples.Pair;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * User Manager actor to sync users from api
 */
public class UserManager extends WActor {

    /**
     * Ten minutes, used as both the initial delay and the period of the sync schedule.
     */
    private final FiniteDuration interval;
    private final String membershipUrl;
    private Rest rest = new Rest("scim|r");
    /**
     * Null until the first GraphState and again after onSuspending; each accepted GraphState
     * replaces it.
     */
    private TraversableGraph graph = null;
    private Teller editor;
    /**
     * Correlation ids of change sets this actor sent; each is removed when the GraphState carrying
     * it arrives, so this actor's own changes skip the conflict check.
     */
    private List<String> correlationIDs;
    /**
     * Pairs of a log message and its reverting changes; the list is cleared before each check and
     * after sending.
     */
    private List<Pair<String, List<DataChange>>> corrections;
    /**
     * The properties owned by sync: cleared for people who leave the membership list and guarded
     * by checkPropertySet.
     */
    private static List<String> membershipProperties = Arrays.asList("@role", "@uid", "@username");
    /**
     * Millisecond time of the last completed diff; it starts at 0, so the first sync is never
     * skipped.
     */
    private long prevSync;

    public UserManager(AccountContext account) {
        super(account);
        interval = Duration.create(10, TimeUnit.MINUTES);
        String oauth2Host = GlobalConfiguration.getConfValue("OAUTH2_HOST");
        // An empty or missing host is only logged, and the URL is built from it anyway.
        if (oauth2Host == null || oauth2Host.equals("")) {
            logger.info("OAUTH2_HOST is empty");
        }
        this.membershipUrl = String.format(
                "%s/api/v1.6/authorization/memberships/?verbose=true&membership-preferences=true&account=%s",
                oauth2Host,
                account.name);
        logger.info("Using url: "+membershipUrl);
        editor = routes.tellerFor("graphEditor");
        correlationIDs = new ArrayList<>();
        corrections = new ArrayList<>();
    }

    /**
     * Fetches one page and recurses on the page's next URL, so the result holds every page in
     * order and the recursion depth grows with the page count. Each membership becomes a flat
     * person map, and a fetch failure is logged and rethrown.
     */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> getMemberships(String url) throws Exception {
        // Returns a list of people in the given account
        logger.info("Requesting memberships from "+url);
        Map<String, Object> resp = null;
        try {
            resp = rest.get(url, null, null, null);
        } catch (Exception e) {
            logger.error("Failure to get memberships: "+e.getMessage());
            throw e;
        }
        Vector<Map<String, Object>> memberships = new Vector<>();

        // These asserts check the response shape only when the JVM runs with assertions enabled.
        assert resp.get("results") instanceof List;

        for (Object membershipObj : (List) resp.get("results")) {
            assert membershipObj instanceof Map;
            Map membershipMap = (Map) membershipObj;

            String role = "";

            assert membershipMap.get("resource-id") instanceof String;

            // For example, ["read", "soxAdmin"] gives admin, and an absent or non-list
            // permission_list leaves the role empty.
            if (membershipMap.get("permission_list") != null &&
                    membershipMap.get("permission_list") instanceof List) {
                // permission list present, consider user role to be admin if soxAdmin
                // and empty otherwise.
                for (Object permission : (List) membershipMap.get("permission_list")) {
                    if (permission.equals("soxAdmin")) {
                        role = "admin";
                        break;
                    }
                }
            }

            assert membershipMap.get("user") instanceof Map;
            Map userMap = (Map) membershipMap.get("user");
            Map<String, Object> person = new HashMap<>();
            // The membership resource-id fills both @uid and @createdBy; @uid is what idOfPerson
            // and checkPersonDelete rely on.
            person.put("@uid", membershipMap.get("resource-id"));
            person.put("firstName", membershipMap.get("user_firstname"));
            person.put("lastName", membershipMap.get("user_lastname"));
            person.put("@role", role);
            person.put("@createdBy", membershipMap.get("resource-id"));
            person.put("@type", "Person");
            person.put("@username", userMap.get("username"));
            person.put("email", userMap.get("email"));

            memberships.add(person);
        }

        logger.info(String.format("Got %d memberships", memberships.size()));

        // A string next link fetches the following page; any other value ends the chain.
        if (resp.get("next") instanceof String) {
            String uri = (String)(resp.get("next"));
            try {
                memberships.addAll(getMemberships(uri));
            } catch (IOException e) {
                logger.error(e, "failed to get All memberships from " + membershipUrl);
                throw e;
            }
        }

        return memberships;
    }


    protected void syncMemberships() {
        logger.info("Syncing memberships");
        // Calling sync repeatedly produces the same result, so prohibit multiple syncs inside
        // a small timeout period.

        long msSincePrevSync = System.currentTimeMillis() - prevSync;

        // For example, a sync 4000 ms after the previous one is skipped.
        if (msSincePrevSync < 10000) {
            logger.info(String.format("Skipping sync, prev happened %d ms ago", msSincePrevSync));
            return;
        }

        List<Map<String, Object>> people;
        try {
            people = getMemberships(membershipUrl);
        } catch (Exception e) {
            // A failed fetch returns without touching prevSync, so the next trigger may retry at
            // once.
            return;
        }
        ChangeSet cs = computeMembershipChanges(people);
        // Set only after a successful diff, including one that finds no changes.
        prevSync = System.currentTimeMillis();

        if (cs.isEmpty()) {
            logger.info("No new membership state");
            return;
        }

        logger.info(String.format("Sync resulted in %d changes. Sending these to the editor",
                cs.changes.size()));

        // Recorded before sending so that the GraphState carrying this change set is recognised
        // and not checked for conflicts.
        correlationIDs.add(cs.correlationId);
        editor.tell(cs);
    }

    @Override
    public boolean handle(Object message) throws Exception {

        if (message.equals(MessageEnum.SYNC_ACCOUNT)) {
            syncMemberships();
            return true;
        } else if (message instanceof GraphState) {
            GraphState newstate = (GraphState) message;
            // verifyAndApplyChange compares against graph, which still holds the state before this
            // change set, because graph is replaced only further down.
            if (! correlationIDs.contains(newstate.latestChangeSet().correlationId)) {
                // This is not one of our changes, so check it for conflicts
                corrections.clear();
                newstate.latestChangeSet().changes.forEach(dc -> verifyAndApplyChange(dc));
                if (! corrections.isEmpty()) {
                    // When corrections are sent, graph stays at the older state, since this return
                    // skips the update below.
                    sendCorrections(newstate.latestChangeSet());
                    return true;
                }
            } else {
                // Each own change set is expected back once, so its id is dropped on arrival.
                correlationIDs.remove(newstate.latestChangeSet().correlationId);
            }

            // Change set should be all good. Update graph
            graph = new TraversableGraph(newstate.graph());

            return true;
        }
        return false;

    }

    /**
     * Only checks; nothing is applied here, and each finding is appended to corrections. Property
     * sets and deletes are checked only for vertices the previous graph already had, and creates
     * only for Person vertices.
     */
    protected void verifyAndApplyChange(DataChange dc) {
        switch(dc.type) {
            case PROPERTY_SET: {
                if (graph.hasVertex(dc.vertexId)) {
                    checkPropertySet(dc.vertexId, dc.propertyName, dc.value);
                }
                break;
            }
            case VERTEX_DELETE: {
                if (graph.hasVertex(dc.vertexId)) {
                    checkPersonDelete(dc.vertexId);
                }
                break;
            }
            case VERTEX_CREATE: {
                if (dc.createdVertexType().equals("Person")) {
                    checkPersonCreate(dc.vertexId, dc.valueMap());
                }
                break;
            }
            default:
                // Other changes are assumed to be ok
                break;
        }

    }

    @Override
    public void preStart() throws Exception {
        //Schedule this to call syncAccount every 10 minutes
        Cancellable task = getContext().system().scheduler().schedule(interval, interval, self(),
                MessageEnum.SYNC_ACCOUNT, getContext().dispatcher(), self());
        scheduledItems.add(task);


        // Subscribe
        tellPath("graphProvider", new ChangeNotificationRequest(null));
        // Subscribes first, then stays suspended until shouldGoLive accepts a GraphState.
        suspend();
    }

    @Override
    protected boolean shouldGoLive(Object message) {
        if (message instanceof GraphState) {
            // The first GraphState provides the graph that sync and the conflict checks read.
            graph = new TraversableGraph(((GraphState) message).graph());
            return true;
        } else if (message.equals(MessageEnum.RECONNECT)) {
            // Each RECONNECT while suspended repeats the view request and schedules another
            // RECONNECT, so polling goes on until a GraphState arrives.
            onSuspending();
        }
        return false;
    }

    @Override
    protected void onGoingLive() {
        // Sync is posted as a message, not called directly, so it is handled the same way as the
        // scheduled trigger.
        self().tell(MessageEnum.SYNC_ACCOUNT, self());
    }

    @Override
    protected void onSuspending() {
        // The graph is dropped as stale while a fresh view is requested.
        graph = null;
        tellPath("graphProvider", new ViewRequest("0", null));
        // Add a job that tests if we are needing to revive
        schedule(6, MessageEnum.RECONNECT, self(), true);
    }

    /**
     * People without a matching vertex become creates with random ids. Matched people get a
     * property set for each key whose value differs or is absent on the vertex. Person vertices
     * missing from the list have each non-empty membership property set to null. For example,
     * vertex firstName Anne and list firstName Ann yield one set of firstName to Ann.
     */
    protected ChangeSet computeMembershipChanges(List<Map<String, Object>> people) {

        // If people is not in graph, then create a new vertex
        // If people exist in the graph, diff the props, and apply properties
        // if diff in props
        List<DataChange> changes = new ArrayList<>();
        List<String> found = new ArrayList<>();
        // Every Person vertex id; matched ids are removed below, leaving those no longer in the
        // membership list.
        graph.verticesWith("@type","Person").forEachRemaining(v -> found.add(v.id().toString()));
        String membershipRID = "";

        for (Map<String, Object> person : people) {
            String id = idOfPerson(person);
            if (id == null) {
                // No such person
                changes.add(DataChange.vertexCreate(UUID.randomUUID().toString(), person));
                membershipRID = (String) person.getOrDefault("@uid", "");
            } else {
                // Person exists in db, still need to check props
                Vertex v = graph.getVertex(id);
                for (String propname: person.keySet()) {
                    VertexProperty vp = v.property(propname);
                    // Objects.equals also copes with null, but a null in the person map with the
                    // property absent still yields a set to null.
                    if ( vp.isPresent() && Objects.equals(person.get(propname), vp.value())) {
                        // No change in property
                    } else {
                        changes.add(DataChange.propertySet(id, propname, person.get(propname)));
                        membershipRID = (String) person.getOrDefault("@uid", "");
                    }
                }
                // Remove from list of found people in db
                found.remove(id);
            }
        }

        // Clear membership properties of any person in graph but not in updated user list
        for (String id: found) {
            Vertex v = graph.getVertex(id);
            // @createdBy is never deleted
            for (String propname : membershipProperties) {
                VertexProperty vp = v.property(propname);
                // Only present, non-empty values are cleared; absent or empty ones produce no
                // change.
                if (vp.isPresent() && ! vp.value().equals("")) {
                    changes.add(DataChange.propertySet(id, propname, null));
                }
            }
        }

        // The change set carries the current graph's version.
        return new ChangeSet(changes, new Date().getTime(), UUID.randomUUID().toString(),
                "-10", account.name, null, graph.wgraph().version);

    }

    /**
     * Any exception from the lookup counts as no match, which in computeMembershipChanges leads to
     * a vertex create.
     */
    protected String idOfPerson(Map<String, Object> person) {
        TraversableVertex user;
        try {
            user = ImportExportOps.findUserInGraph(graph, (String) person.getOrDefault("@uid", ""), person);
        } catch (Exception e) {
            user = null;
        }

        if (user == null) {
            return null;
        } else {
            return user.id().toString();
        }
    }

    protected void checkPropertySet(String id, String name, Object value) {
        // Only the membership properties are guarded; edits to any other property pass.
        if ( ! membershipProperties.contains(name) ) {
            return;
        }
        // Ensure that property has not changed from what is synced from bigsky, and if it has,
        // set it back
        TraversableVertex tv = graph.getVertex(id);
        Object current = null;
        if(tv.property(name).isPresent()) {
            current = tv.property(name).value();
        }

        String msg = null;

        if (value == null) {
            if (current != null) {
                msg = String.format("Property %s with value %s deleted", name, current.toString());
            }
        } else {
            if (current == null) {
                msg = String.format("Property %s was created with value %s ", name, value.toString());
            } else {
                if (! value.equals(current)) {
                    msg = String.format("Property %s was changed to %s", name, value.toString());
                }
            }
        }

        if (msg != null) {
            // The correction restores the previous value, or null when it was absent; for example,
            // current @role empty and proposed admin yields a set of @role back to empty.
            corrections.add(
                    new Pair<>(
                            msg,
                            Arrays.asList(DataChange.propertySet(id, name, current))));
        }

    }

    protected void checkPersonCreate(String vid, Map<String, Object> props) {
        // So we have a vertex vid that is going to be created.

        // Will it conflict with an existing person?
        String id = idOfPerson(props);
        // A create that matches an existing person is undone: the new vertex is deleted and the
        // create's own property values are written onto the matched vertex.
        if (id != null) {
            String msg = String.format(
                    "Person created with uid %s and name %s, conflicting with existing person",
                    props.getOrDefault("@uid", ""),
                    props.getOrDefault("@username", "")
            );
            // First delete the just created person....
            List<DataChange> changes = new ArrayList<>();
            changes.add(DataChange.vertexDelete(vid));
            // ... then set that persons props to the synced values.
            props.forEach( (k,v) -> changes.add(DataChange.propertySet(id, k, v)));
            corrections.add(new Pair<>(msg, changes));
        }
    }

    protected void checkPersonDelete(String id) {
        // If a user has been deleted, recreate from all synced props

        if (graph.hasVertex(id)) {
            // Someone is deleting a person, so before we just let it happen, lets see if its ok.
            Vertex tv = graph.getVertex(id);
            // Collects every property except those labelled @id, so a recreate keeps the same id
            // plus every other value.
            Map<String, Object> allProps = GraphFunctions.propertiesMap(tv, v -> !v.label().equals("@id"));

            // Vertices with no @uid, or an empty one, may be deleted.
            if (allProps.getOrDefault("@uid", "").equals("")) {
                // Not a synced person, go ahead and let it happen
            } else {
                String msg = String.format("Person with uid %s deleted", allProps.get("@uid"));
                // The vertex is recreated under its old id with the captured properties.
                corrections.add(new Pair<>(msg, Arrays.asList(DataChange.vertexCreate(id, allProps))));
            }
        }
    }

    /**
     * Merges all pending corrections, in the order found, into one change set. It clears the
     * buffer and records the correlation id so the returning GraphState is not itself checked.
     */
    protected void sendCorrections(ChangeSet cs) {
        logger.warning(String.format(
                "Change set %s from user %s at %d makes user changes that conflict with information synced from bigsky.",
                cs.correlationId,
                cs.uid,
                cs.timeStamp));
        List<DataChange> changes = new ArrayList<>();
        corrections.forEach(p -> {
            logger.warning(p.getValue0());
            changes.addAll(p.getValue1());
        });
        // Unlike sync change sets, this one carries no graph version.
        ChangeSet revert = new ChangeSet(changes, new Date().getTime(), UUID.randomUUID().toString(),
                "-10", account.name, null, null);
        logger.warning(String.format("User manager is sending change set %s to revert the conflicts", revert.correlationId));
        corrections.clear();
        correlationIDs.add(revert.correlationId);
        editor.tell(revert);
    }
}
