/*
 * Starts a Fuseki SPARQL server over a TDB2 dataset and adds six custom operations to it. main
 * parses the options, opens the dataset directory and builds the server with the standard query
 * endpoint and the specialized handlers, all under one dataset name. It then starts the server and
 * can tie the server's lifetime to another process. A marker line is logged once startup finishes
 * so that a process reading the log can go on. The main thread then blocks in join.
 */
package com.jalnotec.graph.server;

import com.jalnotec.graph.server.contextualization.ContextualizerService;
import com.jalnotec.graph.server.flow.FlowService;
import com.jalnotec.graph.server.hello.HelloService;
import com.jalnotec.graph.server.insight.InsightEvidenceService;
import com.jalnotec.graph.server.insight.InsightsService;
import com.jalnotec.graph.server.shortestPath.ShortestPathService;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.jena.fuseki.Fuseki;
import org.apache.jena.fuseki.main.FusekiServer;
import org.apache.jena.fuseki.server.Operation;
import org.apache.jena.fuseki.system.FusekiLogging;
import org.apache.jena.query.Dataset;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.tdb2.TDB2Factory;

public class GraphServer 
{
    
    public static void main(String[] args) 
    {
        // Logging is set up first so that Fuseki's log configuration also covers the startup
        // messages below.
        FusekiLogging.setLogging();
        // ofArgs throws on a wrong argument count, a value that is not a number or a failed
        // validation, so a bad launch stops before the dataset is touched.
        GraphServerOptions options = GraphServerOptions.ofArgs(args);

        Fuseki.serverLog.info("Starting graph server with options " + options.toString());

        // The options have already been validated, so the directory exists here; TDB2 opens the
        // store kept in that directory.
        Dataset data = TDB2Factory.connectDataset(options.directory());
        DatasetGraph dsg = data.asDatasetGraph();
        
        Fuseki.serverLog.info("RDFS is disabled");


        // The custom operations have to be on the builder before build(). loopback(true) binds the
        // server to the local interface only, so no endpoint can be reached from another machine.
        FusekiServer server = registerSpecializedServiceEndpointsAndOperations(
            FusekiServer.create()
                    .port(options.port())
                    .loopback(true)
                    .addDataset(options.datasetName(), dsg)
                    .addEndpoint(options.datasetName(), "query", Operation.Query), options)
                .verbose(true)
                .enablePing(true)
                .enableStats(true)
                .enableMetrics(true)
                .enableTasks(true)
                .build();

        server.start();

        // -1 is the value createDefault uses and means there is no process to watch.
        if (options.prismProcessId() != -1) 

            shutDownWhenPrismExits(server, options.prismProcessId());

        else

            Fuseki.serverLog.info("Not monitoring Prism process");

        // signals to the launching process that startup is complete
        Fuseki.serverLog.info("GRAPHSERVER_STARTUP_ACK");
        // Blocks the main thread until the server stops or the JVM exits.
        server.join();
    }

    /**
     * Each handler takes two calls. registerOperation binds the operation to its handler and
     * content type, and addEndpoint exposes it under the dataset path. With the default dataset
     * name "/CodeGraph", for example, ShortestPathService answers at /CodeGraph/shortestPath.
     */
    private static FusekiServer.Builder registerSpecializedServiceEndpointsAndOperations(FusekiServer.Builder server,
            GraphServerOptions options) {
        return server

            .registerOperation(SpecializedGraphOperations.hello,
                "text/plain",
                new HelloService())

            .addEndpoint(options.datasetName(), "hello", SpecializedGraphOperations.hello)

            .registerOperation(SpecializedGraphOperations.graphNodePath, 
                    "application/json", 
                    new ContextualizerService())

            .addEndpoint(options.datasetName(), "graphNodePath", SpecializedGraphOperations.graphNodePath)

            .registerOperation(SpecializedGraphOperations.shortestPath,
                "application/json", 
                new ShortestPathService())

            .addEndpoint(options.datasetName(), "shortestPath", SpecializedGraphOperations.shortestPath)

            .registerOperation(SpecializedGraphOperations.explore,
                "application/json", 
                new FlowService())

            .addEndpoint(options.datasetName(), "explore", SpecializedGraphOperations.explore)

            .registerOperation(SpecializedGraphOperations.insights, 
                "application/json", 
                new InsightsService())

            .addEndpoint(options.datasetName(), "insights", SpecializedGraphOperations.insights)

            .registerOperation(SpecializedGraphOperations.insightEvidence,
                "application/json", 
                new InsightEvidenceService())

            .addEndpoint(options.datasetName(), "insightEvidence", SpecializedGraphOperations.insightEvidence);

    }

    /**
     * Exits the whole JVM with status 0 instead of stopping only the server, so the join in main
     * never returns normally.
     */
    private static void shutdown(FusekiServer server) {
        Fuseki.serverLog.info("Shutting down");
        System.exit(0);
    }

    /**
     * Has three outcomes. If no process has the id, the server keeps running without watching
     * anything. If the process is already dead, the server shuts down at once. Otherwise an exit
     * callback is registered. Any exception, such as one from ProcessHandle.of, is only logged,
     * and the server keeps running unwatched.
     */
    private static void shutDownWhenPrismExits(FusekiServer server, long prismProcessId) {
        try 
        {
            Optional<ProcessHandle> processHandleOpt = ProcessHandle.of(prismProcessId);
            if(processHandleOpt.isPresent())
            {
                Fuseki.serverLog.info(String.format("Prism process (%d) has been found.", prismProcessId));

                ProcessHandle processHandle = processHandleOpt.get();
                CompletableFuture<ProcessHandle> onProcessExit = processHandle.onExit();
                
                if (processHandle.isAlive()) {

                    Fuseki.serverLog.info("Prism process is alive");

                    // The callback runs later on another thread when the process ends, so this
                    // call returns at once and main can log the startup marker.
                    onProcessExit.thenAccept(ph -> 
                    {
                        Fuseki.serverLog.warn("Prism process has exited.");
                        shutdown(server);
                    });

                    Fuseki.serverLog.info("Registering GraphServer to shut down when Prism exits.");
                }
                else 
                {
                    Fuseki.serverLog.warn("Prism process is dead.");
                    shutdown(server);
                }
            }
            else
            {
                Fuseki.serverLog.info(String.format("Prism process id (%d) not found; cannot monitor Prism exit.", prismProcessId));
            }
        }
        catch(Exception e)
        {
            Fuseki.serverLog.error("Could not listen to prism shutdown event", e);
        }
    }
}
