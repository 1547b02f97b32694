/*
 * Answers the graphNodePath endpoint. GET takes one nodeId parameter and returns that node's
 * containment path. POST takes a JSON array of node ids and returns an array of paths that share
 * one written-node set. Both methods read inside a read transaction on the request's dataset and
 * stream JSON straight into the response. Exceptions are passed to HttpHelper.handleException.
 */
package com.jalnotec.graph.server.contextualization;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.jalnotec.graph.server.utils.DefaultNotSupportedActionREST;
import com.jalnotec.graph.server.utils.GraphUtils;
import com.jalnotec.graph.server.utils.HttpHelper;

import jakarta.servlet.ServletOutputStream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import org.apache.jena.fuseki.servlets.HttpAction;
import org.apache.jena.graph.Graph;
import org.apache.jena.riot.WebContent;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.web.HttpSC;

public class ContextualizerService extends DefaultNotSupportedActionREST 
{
    public static class ParameterNames
    {
        public static final String nodeId = "nodeId";  
    }

    /**
     * Only GET is checked here; the POST body is checked while it is parsed.
     */
    public void validate(HttpAction action) 
    {       
        if(action.getRequest().getMethod().equals("GET")) 
        {
            HttpHelper.validateParameter(action, ParameterNames.nodeId);
        }
    }

    @Override
    protected void doGet(HttpAction action) {
        try 
        {           
            action.setResponseContentType(WebContent.contentTypeJSON);

            String nodeId = action.getRequestParameter(ParameterNames.nodeId);
        
            DatasetGraph datasetGraph = action.getDataset();

            // Closing txn ends the read transaction, so the graph may be used only inside this
            // block.
            try(Closeable txn = GraphUtils.runReadTxn(datasetGraph))
            {
                Graph graph = datasetGraph.getDefaultGraph();

				JsonFactory jfactory = JsonFactory.builder().build();

				try(ServletOutputStream outputStream = action.getResponseOutputStream();
					JsonGenerator gen = jfactory.createGenerator(outputStream, JsonEncoding.UTF8))
				{
					// A fresh set means the whole path is written as objects, with no references.
					HashSet<Long> cache = new HashSet<Long>();
					Contextualizer.writeGraphNodePath(nodeId, graph, gen, cache);
				}
            }
        }
        catch(IOException e) 
        {
            HttpHelper.handleException(e, action);
        }
    }

    @Override
    protected void doPost(HttpAction action) {
        try
        {
			JsonFactory jfactory = new JsonFactory();

			DatasetGraph dataset = action.getDataset();			
			Graph graph = dataset.getDefaultGraph();

			action.setResponseContentType(WebContent.contentTypeJSON);

			try(Closeable txn = GraphUtils.runReadTxn(dataset);			
				InputStream inputStream = action.getRequestInputStream();
				JsonParser jsonParser = jfactory.createParser(inputStream);
				ServletOutputStream outputStream = action.getResponseOutputStream();
				JsonGenerator json = jfactory.createGenerator(outputStream, JsonEncoding.UTF8))
			{		
				// The body must start with '[', and each following token must be a number for
				// getLongValue.
				if(!(jsonParser.nextToken() == JsonToken.START_ARRAY)) {
					throw new RuntimeException("Expected JSON start array '['");
				}

				json.writeStartArray();

				// save on traversing paths that contain the same nodes
				HashSet<Long> writtenNodes = new HashSet<Long>();

				// With the body [12, 15], when 15 is an ancestor of 12 and so already written,
				// only 12's path is emitted. The output can therefore hold fewer paths than the
				// input holds ids.
				while(jsonParser.nextToken() != JsonToken.END_ARRAY) 
				{
					long nodeId = jsonParser.getLongValue();				

					Contextualizer.writeGraphNodePath(String.valueOf(nodeId), graph, json, writtenNodes);
				}

				json.writeEndArray();
				json.flush();

				action.setResponseStatus(HttpSC.OK_200);
			}
        }
        catch(Exception e)
        {
            HttpHelper.handleException(e, action);
        }
    }	
}
