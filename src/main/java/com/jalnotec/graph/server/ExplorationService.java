/*
 * Serves exploration requests over HTTP GET. It reads a start node id, one or more predicate URIs,
 * a direction and a result limit from the request parameters. It then runs Explorer.search over
 * the dataset's default graph and streams everything the search reports into one JSON array in the
 * response. Explorer decides what is reported and in which order; the anonymous writer here only
 * turns each callback into a JSON object. All other HTTP methods are rejected through
 * HttpHelper.notSupported.
 */
package com.jalnotec.graph.server;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import jakarta.servlet.ServletOutputStream;

import java.io.IOException;

import org.apache.jena.fuseki.servlets.ActionREST;
import org.apache.jena.fuseki.servlets.HttpAction;
import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.riot.WebContent;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.web.HttpSC;

public class ExplorationService extends ActionREST {

    private static final String startNodeIdParameterName = "startNodeId";
    private static final String predicateUriParameterName = "predicateUri";
    private static final String directionParameterName = "direction";
    private static final String limitParameterName = "limit";

    /**
     * Only GET is checked, and only for presence: each of the four parameters must appear or a
     * RuntimeException is thrown. The values themselves are parsed later, in doGet.
     */
    @Override
    public void validate(HttpAction action) {

        if (action.getMethod().equals("GET")) {
            HttpHelper.validateParameter(action, startNodeIdParameterName);
            HttpHelper.validateParameter(action, predicateUriParameterName);
            HttpHelper.validateParameter(action, directionParameterName);
            HttpHelper.validateParameter(action, limitParameterName);
        }
    }

    @Override
    protected void doGet(HttpAction action) {

        try {
            // predicateUri may repeat, giving one edge type per value. A limit that is not an
            // integer makes getInt throw, and the catch below turns that into a 500 response.
            Node startNode = HttpHelper.getBNodeParameter(action, startNodeIdParameterName);
            Node[] predicateNodes = HttpHelper.getUriNodesParameter(action, predicateUriParameterName);
            Direction direction = HttpHelper.getDirection(action, directionParameterName);
            int limit = HttpHelper.getInt(action, limitParameterName);

            action.setResponseContentType(WebContent.contentTypeJSON);

            DatasetGraph dataset = action.getDataset();
            Graph graph = dataset.getDefaultGraph();

            ServletOutputStream responseStream = action.getResponseOutputStream();
            JsonFactory factory = JsonFactory.builder().build();
            JsonGenerator gen = factory.createGenerator(responseStream, JsonEncoding.UTF8);

            // Search results and unexplored nodes share one array and are told apart by their
            // field names. A result looks like {"Source":1,"Target":2,"Depth":1} and an unexplored
            // node like {"Node":2,"ObjectCount":3}, where node values are ids from
            // Ontology.extractNodeId.
            ExplorationResultWriter resultWriter = new ExplorationResultWriter() {
                @Override
                public void writeResult(Node source, Node target, int depth) throws IOException {
                    gen.writeStartObject();
                    gen.writeFieldName("Source");
                    gen.writeNumber(Ontology.extractNodeId(source));
                    gen.writeFieldName("Target");
                    gen.writeNumber(Ontology.extractNodeId(target));
                    gen.writeFieldName("Depth");
                    gen.writeNumber(depth);
                    gen.writeEndObject();
                }

                @Override
                public void writeUnexplored(Node node, int objectCount) throws IOException {
                    gen.writeStartObject();
                    gen.writeFieldName("Node");
                    gen.writeNumber(Ontology.extractNodeId(node));
                    gen.writeFieldName("ObjectCount");
                    gen.writeNumber(objectCount);
                    gen.writeEndObject();
                }
            };

            // The array brackets must surround the search call because Explorer writes entries as
            // it finds them. Closing the generator flushes the buffered JSON to the response.
            gen.writeStartArray();
            Explorer.search(graph, startNode, predicateNodes, direction, limit, resultWriter);
            gen.writeEndArray();
            gen.close();

            // OK is set only after the whole body has been written.
            action.setResponseStatus(HttpSC.OK_200);

        } catch (Exception e) {

            HttpHelper.handleException(e, action);
        }
    }

    @Override
    protected void doPost(HttpAction action) {

        HttpHelper.notSupported(action);
    }

    @Override
    protected void doHead(HttpAction action) {

        HttpHelper.notSupported(action);
    }

    @Override
    protected void doPut(HttpAction action) {

        HttpHelper.notSupported(action);
    }

    @Override
    protected void doDelete(HttpAction action) {

        HttpHelper.notSupported(action);
    }

    @Override
    protected void doPatch(HttpAction action) {

        HttpHelper.notSupported(action);
    }

    @Override
    protected void doOptions(HttpAction action) {

        HttpHelper.notSupported(action);
    }
}
