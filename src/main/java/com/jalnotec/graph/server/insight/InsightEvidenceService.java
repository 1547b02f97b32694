/*
 * Serves GET requests for insight evidence: a start node, a predicate and an integer insight kind
 * pick which search runs. Only the Commit kind produces a result here, through
 * Insights.findCommits, which hands each found node to a NodeResultWriter that writes its id as a
 * bare number into a JSON array. The array is built in memory inside a read transaction and copied
 * to the response only when it is complete. Every other kind ends in an exception, which goes to
 * HttpHelper.handleException.
 */
package com.jalnotec.graph.server.insight;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.jalnotec.graph.server.flow.NodeResultWriter;
import com.jalnotec.graph.server.utils.DefaultNotSupportedActionREST;
import com.jalnotec.graph.server.utils.GraphUtils;
import com.jalnotec.graph.server.utils.HttpHelper;
import com.jalnotec.graph.server.utils.Ontology;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.jena.fuseki.servlets.HttpAction;
import org.apache.jena.graph.Node;

public class InsightEvidenceService extends DefaultNotSupportedActionREST {

    public static class ParameterNames {
        public static final String startNodeId = "startNodeId";
        public static final String predicateUri = "predicateUri";
        public static final String insightKind = "insightKind";
        public static final String commitNodeId = "commitNodeId";
    }

    /**
     * commitNodeId is left out because it is optional overall and only the Commit kind needs it;
     * that check happens in doGet.
     */
    public void validate(HttpAction action) {
        if (action.getRequest().getMethod().equals("GET")) {
            HttpHelper.validateParameter(action, ParameterNames.predicateUri);
            HttpHelper.validateParameter(action, ParameterNames.startNodeId);
            HttpHelper.validateParameter(action, ParameterNames.insightKind);
        }
    }

    @Override
    protected void doGet(HttpAction action) {
        try {
            var startNode = HttpHelper.getBNodeParameter(action, ParameterNames.startNodeId);
            var predicateNode = HttpHelper.getUriNodeParameter(action, ParameterNames.predicateUri);
            var insightKindInt = HttpHelper.getIntParameter(action, ParameterNames.insightKind);
            // The result is used as an Optional, which may be empty when the parameter is absent.
            var commitNodeId = HttpHelper.tryBNodeParameter(action, ParameterNames.commitNodeId);

            // Looks the kind up by its declared code, e.g. 0 selects Commit.
            var insightKind = InsightKind.fromOrdinal(insightKindInt);
            if (insightKind == null)
                throw new IllegalArgumentException("Could not parse InsightKind: " + insightKindInt);

            action.setResponseContentType("application/json");

            var dataset = action.getDataset();
            var graph = dataset.getDefaultGraph();

            // Output goes into a ByteArrayOutputStream, so if the search or a kind check throws,
            // nothing has reached the real response before handleException runs.
            try (
                    var _txn = GraphUtils.runReadTxn(dataset);
                    var respStream = new ByteArrayOutputStream();
                    var json = JsonFactory.builder().build().createGenerator(respStream, JsonEncoding.UTF8)) {
                // Each node becomes one array element, e.g. [12,40] for two found nodes.
                NodeResultWriter resultWriter = new NodeResultWriter() {

                    @Override
                    public void writeResult(Node source) throws IOException {
                        json.writeNumber(Ontology.extractNodeId(source));
                    }
                };

                json.writeStartArray();

                switch (insightKind) {
                    case Commit:
                        // The Commit search needs a commit node, so a missing parameter is
                        // rejected before any search begins.
                        if (commitNodeId.isEmpty()) {
                            throw new IllegalArgumentException("commitNodeId parameter is required for Commit insight kind");
                        }
                        Insights.findCommits(graph, startNode, predicateNode, commitNodeId.get(), resultWriter);
                        json.writeEndArray();
                        // The flush must come before writeTo, or the generator's buffered bytes
                        // would miss the copy.
                        json.flush();
                        respStream.writeTo(action.getResponseOutputStream());
                        action.setResponseStatus(HttpServletResponse.SC_OK);
                        break;
                    case Rimd:
                        // These kinds throw NotImplementedException, which the outer catch passes
                        // to handleException.
                        throw new NotImplementedException("Currently implemented in SPARQL");
                    case EventPublisher:
                        throw new NotImplementedException("Currently implemented with generic outbound followed by filter");
                    case UserAction:
                        throw new NotImplementedException("Currently implemented with generic inbound followed by filter");
                    default:
                        throw new IllegalArgumentException("Unsupported insight kind: " + insightKind);
                }
            }
        } catch (Exception e) {
            HttpHelper.handleException(e, action);
        }
    }
}
