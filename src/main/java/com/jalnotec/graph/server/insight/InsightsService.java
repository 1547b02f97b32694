/*
 * Answers GET requests with insight results as JSON, under a read transaction on the dataset's
 * default graph. With an alObjectId parameter it runs the two-pass search over the object's
 * procedurals and writes the seed insights with numeric ids, then lists for each node the ids that
 * reached it. Without it, it builds one query from startNodeId and an insightKind ordinal and
 * writes the matching insights as a flat array. Output is buffered in memory and copied to the
 * response only after generation succeeds; any exception goes to HttpHelper.handleException before
 * anything is written.
 */
package com.jalnotec.graph.server.insight;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.jalnotec.graph.server.insight.nodes.InsightNode;
import com.jalnotec.graph.server.insight.nodes.RimdInsightNode;
import com.jalnotec.graph.server.utils.DefaultNotSupportedActionREST;
import com.jalnotec.graph.server.utils.GraphUtils;
import com.jalnotec.graph.server.utils.HttpHelper;
import com.jalnotec.graph.server.utils.Ontology;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Optional;
import java.util.Set;

import org.apache.jena.fuseki.servlets.HttpAction;
import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.web.HttpSC;

public class InsightsService extends DefaultNotSupportedActionREST {
    /**
     * Query parameter names. The Rimd ones are read only when insightKind selects Rimd, and
     * alObjectId switches between the two modes.
     */
    public static class ParameterNames {
        public static final String predicateUri = "predicateUri";
        public static final String commitNodeId = "commitNodeId";

        public static final String alObjectId = "alObjectId";

        public static final String startNodeId = "startNodeId";
        public static final String insightKind = "insightKind";

        public static final String rimdOperations = "rimdOperations";
        public static final String rimdNodeSelector = "rimdNodeSelector";
        public static final String rimdTableName = "rimdTableName";
        public static final String rimdTableModule = "rimdTableModule";
    }

    /**
     * Only GET requires predicateUri and commitNodeId here; the other parameters are read later in
     * doGet.
     */
    @Override
    public void validate(HttpAction action) {
        if (action.getRequest().getMethod().equals("GET")) {
            HttpHelper.validateParameter(action, ParameterNames.predicateUri);
            HttpHelper.validateParameter(action, ParameterNames.commitNodeId);
        }
    }

    @Override
    protected void doGet(HttpAction action) {
        try {
            Node flowPredicate = HttpHelper.getUriNodeParameter(action, ParameterNames.predicateUri);
            Node commitNode = HttpHelper.getBNodeParameter(action, ParameterNames.commitNodeId);
            // An absent alObjectId selects the single-query mode below.
            Optional<Node> alObjectOpt = HttpHelper.tryBNodeParameter(action, ParameterNames.alObjectId);

            action.setResponseContentType("application/json");

            DatasetGraph dataset = action.getDataset();
            Graph graph = dataset.getDefaultGraph();

            // Resources close in reverse order: the generator, then the buffer, then the read
            // transaction.
            try (var _txn = GraphUtils.runReadTxn(dataset);
                 var stream = new ByteArrayOutputStream();
                 var json = JsonFactory.builder().build().createGenerator(stream, JsonEncoding.UTF8)) {
                if (alObjectOpt.isPresent()) {
                    var insights = Insights.findInObject(graph, flowPredicate, commitNode, alObjectOpt.get());
                    var idMap = new HashMap<InsightNode, Integer>();

                    // Ids run 0, 1, 2 in the set's iteration order. The loop below iterates the
                    // same unchanged set, so ids appear in ascending order in the output.
                    for (var insight : insights.initialInsights()) {
                        idMap.put(insight, idMap.size());
                    }

                    json.writeStartObject();
                    json.writeArrayFieldStart("InitialInsights");

                    for (var insight : insights.initialInsights()) {
                        json.writeStartObject();
                        json.writeNumberField("Id", idMap.get(insight));
                        // This mode writes Kind as the enum name; the query mode writes its
                        // ordinal.
                        json.writeStringField("Kind", insight.kind().name());
                        json.writeNumberField("NodeId", Ontology.extractNodeId(insight.node()));
                        json.writeEndObject();
                    }

                    json.writeEndArray();
                    json.writeArrayFieldStart("PropagatedInsights");

                    for (var entry : insights.results().entrySet()) {
                        var node = entry.getKey();
                        var insightsSet = entry.getValue();

                        json.writeStartObject();
                        json.writeNumberField("NodeId", Ontology.extractNodeId(node));
                        json.writeArrayFieldStart("Insights");

                        for (var insight : insightsSet) {
                            // Propagated sets hold only insights copied from the seeds, so each
                            // one finds an id assigned above.
                            json.writeNumber(idMap.get(insight));
                        }

                        json.writeEndArray();
                        json.writeEndObject();
                    }

                    json.writeEndArray();
                    json.writeEndObject();
                } else {
                    Node startNode = HttpHelper.getBNodeParameter(action, ParameterNames.startNodeId);
                    int insightKindOrdinal = HttpHelper.getIntParameter(action, ParameterNames.insightKind);
                    InsightKind[] insightKindValues = InsightKind.values();

                    // The ordinal indexes InsightKind's declaration order, so reordering the
                    // constants changes what clients' numbers mean.
                    if (insightKindOrdinal < 0 || insightKindOrdinal >= insightKindValues.length) {
                        throw new IllegalArgumentException("Invalid insightKind ordinal: " + insightKindOrdinal);
                    }

                    InsightKind kind = insightKindValues[insightKindOrdinal];

                    // A switch expression on the enum with no default must cover every constant,
                    // so a new InsightKind needs a case here.
                    InsightQuery query = switch (kind) {
                        case UserAction -> new InsightQuery.UserAction(startNode);
                        case EventPublisher -> new InsightQuery.EventPublisher(startNode);
                        case Commit -> new InsightQuery.Commit(startNode);
                        case Rimd -> {
                            // rimdOperations is a flag integer, decoded by
                            // RimdOperation.fromFlags.
                            int operationsFlags = HttpHelper.getIntParameter(action, ParameterNames.rimdOperations);
                            int nodeSelectorOrdinal = HttpHelper.getIntParameter(action, ParameterNames.rimdNodeSelector);
                            RimdInsightNodeSelector[] nodeSelectorValues = RimdInsightNodeSelector.values();

                            if (nodeSelectorOrdinal < 0 || nodeSelectorOrdinal >= nodeSelectorValues.length) {
                                throw new IllegalArgumentException("Invalid nodeSelector ordinal: " + nodeSelectorOrdinal);
                            }

                            // The table filters are optional; an absent parameter becomes
                            // Optional.empty and disables that filter.
                            String tableNameStr = action.getRequest().getParameter(ParameterNames.rimdTableName);
                            String tableModuleStr = action.getRequest().getParameter(ParameterNames.rimdTableModule);

                            yield new InsightQuery.Rimd(startNode, new RimdInsightQuery(
                                    RimdOperation.fromFlags(operationsFlags),
                                    Optional.ofNullable(tableNameStr),
                                    Optional.ofNullable(tableModuleStr),
                                    nodeSelectorValues[nodeSelectorOrdinal]));
                        }
                    };

                    Set<InsightNode> results = Insights.findMatchingQuery(graph, flowPredicate, commitNode, query);

                    json.writeStartArray();

                    for (InsightNode insight : results) {
                        json.writeStartObject();
                        json.writeNumberField("Kind", insight.kind().ordinal());
                        json.writeNumberField("NodeId", Ontology.extractNodeId(insight.node()));

                        // ProceduralNodeId is written only for Rimd insights found with
                        // RuntimeAndProcedural.
                        if (insight instanceof RimdInsightNode rimd && rimd.procedural().isPresent()) {
                            json.writeNumberField("ProceduralNodeId", Ontology.extractNodeId(rimd.procedural().get()));
                        }

                        json.writeEndObject();
                    }

                    json.writeEndArray();
                }

                json.flush();
                // The response body is written only after the JSON is complete.
                stream.writeTo(action.getResponseOutputStream());

                action.setResponseStatus(HttpSC.OK_200);
            }
        } catch (Exception e) {
            HttpHelper.handleException(e, action);
        }
    }
}
