/*
 * Answers GET requests with the shortest path between two nodes as a JSON array of node ids.
 * validate checks that the three parameters are present. doGet turns them into graph nodes, runs
 * ShortestPath.find on the default graph inside a read transaction and streams the result through
 * writePath. Other HTTP methods fall through to the not-supported replies of the base class.
 */
package com.jalnotec.graph.server.shortestPath;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.jalnotec.graph.server.utils.DefaultNotSupportedActionREST;
import com.jalnotec.graph.server.utils.GraphUtils;
import com.jalnotec.graph.server.utils.HttpHelper;
import com.jalnotec.graph.server.utils.Ontology;

import jakarta.servlet.ServletOutputStream;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.apache.jena.fuseki.servlets.HttpAction;
import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.web.HttpSC;

public class ShortestPathService extends DefaultNotSupportedActionREST {
	public static class ParameterNames {
		public static final String startNodeId = "startNodeId";
		public static final String predicateUri = "predicateUri";
		public static final String endNodeId = "endNodeId";
	}

	@Override
	public void validate(HttpAction action) {
		// Parameters are checked only for GET, the one method this service overrides.
		if (action.getRequest().getMethod().equals("GET")) {
			HttpHelper.validateParameter(action, ParameterNames.startNodeId);
			HttpHelper.validateParameter(action, ParameterNames.predicateUri);
			HttpHelper.validateParameter(action, ParameterNames.endNodeId);
		}
	}

	@Override
	protected void doGet(HttpAction action) {
		try {
			Node startNode = HttpHelper.getBNodeParameter(action, ParameterNames.startNodeId);
			Node predicateNode = HttpHelper.getUriNodeParameter(action, ParameterNames.predicateUri);
			Node endNode = HttpHelper.getBNodeParameter(action, ParameterNames.endNodeId);

			DatasetGraph dataset = action.getDataset();
			Graph graph = dataset.getDefaultGraph();

			action.setResponseContentType("application/json");
			// Resources close in reverse order, so the JSON generator and the response stream
			// close before the read transaction ends.
			try (
				Closeable read = GraphUtils.runReadTxn(dataset);
				ServletOutputStream responseStream = action.getResponseOutputStream();
				JsonGenerator json = JsonFactory.builder().build().createGenerator(responseStream, JsonEncoding.UTF8);
			) {
				List<Node> path = ShortestPath.find(graph, startNode, predicateNode, endNode);

				writePath(path, graph, json);

				json.flush();
				action.setResponseStatus(HttpSC.OK_200);
			}
		} catch (Exception e) {
			HttpHelper.handleException(e, action);
		}
	}

	private void writePath(List<Node> path, Graph graph, JsonGenerator gen) throws IOException {
		gen.writeStartArray();

		// When no path is found the response is the empty array [] rather than null.
		if (path != null) {
			for (Node node : path) {
				gen.writeNumber(Ontology.extractNodeId(node));
			}
		}


		gen.writeEndArray();
	}
}
