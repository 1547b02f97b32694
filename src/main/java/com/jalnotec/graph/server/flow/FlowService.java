/*
 * Serves GET requests for a bounded flow search from one blank node along one predicate, in one
 * direction. The four request parameters are parsed, then Flows.search runs inside a read
 * transaction on the dataset's default graph. The search reports through a FlowResultWriter whose
 * methods write JSON objects straight into the response stream. Every object goes into one
 * top-level JSON array, in the order the search emits them.
 */
package com.jalnotec.graph.server.flow;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.jalnotec.graph.server.utils.DefaultNotSupportedActionREST;
import com.jalnotec.graph.server.utils.GraphUtils;
import com.jalnotec.graph.server.utils.HttpHelper;
import com.jalnotec.graph.server.utils.Ontology;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.jena.fuseki.servlets.HttpAction;
import org.apache.jena.graph.Node;

public class FlowService extends DefaultNotSupportedActionREST {
    /**
     * Query parameter names shared by validation and parsing, so the two stay in step.
     */
    public static class ParameterNames {
        public static final String startNodeId = "startNodeId";
        public static final String predicateUri = "predicateUri";
        public static final String direction = "direction";
        public static final String limit = "limit";
    }

    /**
     * Only GET requests have their parameters checked; all four names go to
     * HttpHelper.validateParameter, and other methods pass through untouched.
     */
    public void validate(HttpAction action) {

        if (action.getRequest().getMethod().equals("GET")) {
            HttpHelper.validateParameter(action, ParameterNames.startNodeId);
            HttpHelper.validateParameter(action, ParameterNames.predicateUri);
            HttpHelper.validateParameter(action, ParameterNames.direction);
            HttpHelper.validateParameter(action, ParameterNames.limit);
        }
    }

    @Override
    protected void doGet(HttpAction action) {
        // Any exception, whether from parameter parsing, the transaction, the search or JSON
        // output, is handed to HttpHelper.handleException.
        try {
            var startNode = HttpHelper.getBNodeParameter(action, ParameterNames.startNodeId);
            var predicateNode = HttpHelper.getUriNodeParameter(action, ParameterNames.predicateUri);
            var direction = HttpHelper.getDirectionParameter(action, ParameterNames.direction);
            var limit = HttpHelper.getIntParameter(action, ParameterNames.limit);
    
            action.setResponseContentType("application/json");
    
            var dataset = action.getDataset();
            var graph = dataset.getDefaultGraph();
    
            // Resources close in reverse order (generator, then response stream, then
            // transaction), so the read transaction stays open until all output is finished.
            try (
                var _txn = GraphUtils.runReadTxn(dataset);
                var respStream = action.getResponseOutputStream();
                var json = JsonFactory.builder().build().createGenerator(respStream, JsonEncoding.UTF8)
            ) {
                // Both kinds of object share one array, so a client tells them apart by their
                // field names.
                FlowResultWriter resultWriter = new FlowResultWriter() {

                    @Override
                    public void writeResult(Node source, Node target, int depth) throws IOException {
                        json.writeStartObject();
                        json.writeFieldName("Source");
                        json.writeNumber(Ontology.extractNodeId(source));
                        json.writeFieldName("Target");
                        json.writeNumber(Ontology.extractNodeId(target));
                        json.writeFieldName("Depth");
                        json.writeNumber(depth);
                        json.writeEndObject();
                    }

                    @Override
                    public void writeUnexplored(Node node, int objectCount) throws IOException {
                        json.writeStartObject();
                        json.writeFieldName("Node");
                        json.writeNumber(Ontology.extractNodeId(node));
                        json.writeFieldName("ObjectCount");
                        json.writeNumber(objectCount);
                        json.writeEndObject();
                    }
                };

                json.writeStartArray();
                Flows.search(graph, startNode, predicateNode, direction, limit, resultWriter);
                json.writeEndArray();
                // Flushing pushes the generator's buffered bytes into the response before the
                // status is set.
                json.flush();
                action.setResponseStatus(HttpServletResponse.SC_OK);
            }
        } catch (Exception e) {
            HttpHelper.handleException(e, action);
        }
    }
}
