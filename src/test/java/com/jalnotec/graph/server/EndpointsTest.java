/*
 * Exercises the server's graph endpoints over HTTP through the shared TestServer, comparing JSON
 * bodies as exact strings where the graph fixes their order and as sorted element sets via
 * TestServer.elements where it does not. Each test builds a query string and calls getOk, which
 * fails on any status but 200, or calls get when a 500 is expected for a bad argument. The
 * insights helper turns the Id references of the insights answer into Kind:NodeId strings, so
 * expected maps do not depend on how Ids are numbered.
 */
package com.jalnotec.graph.server;

import static com.jalnotec.graph.server.TestServer.elements;
import static com.jalnotec.graph.server.TestServer.flowsTo;
import static com.jalnotec.graph.server.TestServer.getOk;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.jena.atlas.json.JSON;
import org.apache.jena.atlas.json.JsonObject;
import org.apache.jena.atlas.json.JsonValue;
import org.junit.jupiter.api.Test;

/** Each endpoint that GraphServer registers, over HTTP, on src/test/resources/codegraph.ttl. */
class EndpointsTest {
    /**
     * Node 7 as the server writes it; field order matters because answers are compared as strings.
     */
    private static final String procedure7 = "{\"nodeId\":7,\"rdfType\":\"Procedure\",\"localKey\":2,\"name\":\"OnAfterPost\",\"isPublisher\":true}";
    /**
     * Containment path from node 5 up to node 1, reused as the tail after node 7 in both GET and
     * POST expectations.
     */
    private static final String path5to1 = "{\"nodeId\":5,\"rdfType\":\"Codeunit\",\"name\":\"Sales\",\"no\":50000},"
        + "{\"nodeId\":1,\"rdfType\":\"Module\",\"name\":\"App\",\"id\":\"app-1\"}";

    @Test
    void graphNodePathGivesContainmentPath() throws Exception {
        // A GET with one nodeId answers one flat array: the node itself, then its ancestors.
        assertEquals("[" + procedure7 + "," + path5to1 + "]", getOk("/graphNodePath?nodeId=7"));

        // A POST takes a JSON array of ids and answers one array per id, in request order; the
        // second path ends in the bare number 5, where node 5's object already appeared in the
        // first path.
        var post = HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "/graphNodePath"))
            .POST(HttpRequest.BodyPublishers.ofString("[7, 6]")).build();
        assertEquals("[[" + procedure7 + "," + path5to1 + "],[{\"nodeId\":6,\"rdfType\":\"Procedure\",\"localKey\":1,\"name\":\"Post\"},5]]",
            TestServer.send(post).body());
    }

    @Test
    void shortestPathGivesNodeIds() throws Exception {
        // The answer is the id sequence along flowsTo from start to end, both ends included.
        assertEquals("[12,6,9,4]", getOk("/shortestPath?startNodeId=12&endNodeId=4&predicateUri=" + flowsTo));
        // With no flowsTo path from 13 to 12, the answer is an empty array rather than an error.
        assertEquals("[]", getOk("/shortestPath?startNodeId=13&endNodeId=12&predicateUri=" + flowsTo));
    }

    @Test
    void exploreWalksEdgesUpToLimit() throws Exception {
        // With limit 1 only one edge is written, and node 6 is reported with ObjectCount 4 instead
        // of being expanded.
        assertEquals("[{\"Source\":12,\"Target\":6,\"Depth\":1},{\"Node\":6,\"ObjectCount\":4}]",
            getOk("/explore?startNodeId=12&direction=out&limit=1&predicateUri=" + flowsTo));

        // Walking inward from 13, Depth counts edges back from the start: 9 and 10 at 1, 6 at 2,
        // 12 at 3.
        assertEquals(Set.of("{\"Source\":9,\"Target\":13,\"Depth\":1}", "{\"Source\":10,\"Target\":13,\"Depth\":1}",
                "{\"Source\":6,\"Target\":9,\"Depth\":2}", "{\"Source\":6,\"Target\":10,\"Depth\":2}",
                "{\"Source\":12,\"Target\":6,\"Depth\":3}"),
            elements(getOk("/explore?startNodeId=13&direction=in&limit=100&predicateUri=" + flowsTo)));

        // A direction other than in or out ends in status 500.
        assertEquals(500, TestServer.get("/explore?startNodeId=13&direction=up&limit=100&predicateUri=" + flowsTo).statusCode());
    }

    @Test
    void insightsOfAlObjectArePropagatedToItsProcedures() throws Exception {
        // Filled by the helper with every initial insight, keyed by its Id.
        Map<Long, String> initial = new HashMap<>();
        Map<Long, Set<String>> propagated = insights("/insights?alObjectId=5&commitNodeId=13&predicateUri=" + flowsTo, initial);
        // Compared as a set of Kind:NodeId strings, so neither Ids nor order matter.
        assertEquals(Set.of("UserAction:12", "EventPublisher:7", "Commit:9", "Rimd:3", "Rimd:4", "Rimd:16"), Set.copyOf(initial.values()));
        // Procedure 6 receives all six initial insights, while procedure 7 receives only two of
        // them.
        assertEquals(Map.of(
                6L, Set.copyOf(initial.values()),
                7L, Set.of("UserAction:12", "EventPublisher:7")),
            propagated);

        // an event publisher that also commits keeps both insights
        assertEquals(Map.of(21L, Set.of("EventPublisher:21", "Commit:21")),
            insights("/insights?alObjectId=20&commitNodeId=22&predicateUri=" + flowsTo, new HashMap<>()));
    }

    /** The propagated insights of an AL object, as Kind:NodeId; fills initial with the initial insights by Id. */
    private static Map<Long, Set<String>> insights(String query, Map<Long, String> initial) throws Exception {
        JsonObject answer = JSON.parse(getOk(query));

        // Each InitialInsights entry carries an Id with its Kind and NodeId; PropagatedInsights
        // entries refer back to these by Id.
        for (JsonValue insight : answer.get("InitialInsights").getAsArray()) {
            JsonObject o = insight.getAsObject();
            initial.put(o.get("Id").getAsNumber().value().longValue(),
                o.get("Kind").getAsString().value() + ":" + o.get("NodeId").getAsNumber().value());
        }

        Map<Long, Set<String>> propagated = new HashMap<>();
        for (JsonValue node : answer.get("PropagatedInsights").getAsArray()) {
            // A TreeSet makes the comparison independent of the Insights order; an Id not among
            // the initial insights would make TreeSet.add throw NullPointerException and fail the
            // test.
            Set<String> insights = new TreeSet<>();
            node.getAsObject().get("Insights").getAsArray().forEach(id -> insights.add(initial.get(id.getAsNumber().value().longValue())));
            propagated.put(node.getAsObject().get("NodeId").getAsNumber().value().longValue(), insights);
        }
        return propagated;
    }

    @Test
    void insightsOfKindFromStartNode() throws Exception {
        String query = "/insights?commitNodeId=13&predicateUri=" + flowsTo;
        // Each insightKind returns only insights of that kind, with Kind echoed as a number.
        assertEquals("[{\"Kind\":0,\"NodeId\":9}]", getOk(query + "&startNodeId=12&insightKind=0"));
        assertEquals("[{\"Kind\":1,\"NodeId\":7}]", getOk(query + "&startNodeId=12&insightKind=1"));
        assertEquals("[{\"Kind\":3,\"NodeId\":12}]", getOk(query + "&startNodeId=13&insightKind=3"));
        // insightKind 4 is rejected with status 500.
        assertEquals(500, TestServer.get(query + "&startNodeId=12&insightKind=4").statusCode());
    }

    @Test
    void rimdInsightsFromStartNode() throws Exception {
        // Kind 2 queries also take rimdOperations and rimdNodeSelector.
        String query = "/insights?commitNodeId=13&startNodeId=12&insightKind=2&predicateUri=" + flowsTo;
        assertEquals("[{\"Kind\":2,\"NodeId\":3}]", getOk(query + "&rimdOperations=1&rimdNodeSelector=0"));
        // Selector 1 adds a ProceduralNodeId field to each match.
        assertEquals(Set.of("{\"Kind\":2,\"NodeId\":3,\"ProceduralNodeId\":6}", "{\"Kind\":2,\"NodeId\":4,\"ProceduralNodeId\":9}",
                "{\"Kind\":2,\"NodeId\":16,\"ProceduralNodeId\":10}"),
            elements(getOk(query + "&rimdOperations=3&rimdNodeSelector=1")));
        // rimdTableName and rimdTableModule each narrow the matches to a single node.
        assertEquals("[{\"Kind\":2,\"NodeId\":4}]", getOk(query + "&rimdOperations=2&rimdNodeSelector=0&rimdTableName=customer"));
        assertEquals("[{\"Kind\":2,\"NodeId\":16}]", getOk(query + "&rimdOperations=2&rimdNodeSelector=0&rimdTableModule=base"));
        // table 23 is in no module
        assertEquals("[]", getOk("/insights?commitNodeId=13&startNodeId=24&insightKind=2&rimdOperations=2&rimdNodeSelector=0&rimdTableModule=base"
            + "&predicateUri=" + flowsTo));
    }

    @Test
    void insightEvidenceGivesCommittingNodes() throws Exception {
        // Evidence for kind 0 from node 12 is the set of node ids 9 and 10.
        assertEquals(Set.of("9", "10"),
            elements(getOk("/insightEvidence?startNodeId=12&insightKind=0&commitNodeId=13&predicateUri=" + flowsTo)));
        // Evidence for kind 2 is refused with status 500.
        assertEquals(500, TestServer.get("/insightEvidence?startNodeId=12&insightKind=2&commitNodeId=13&predicateUri=" + flowsTo).statusCode());
    }
}
