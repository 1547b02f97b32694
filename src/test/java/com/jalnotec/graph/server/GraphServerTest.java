/*
 * Checks the server as a whole: the hello and SPARQL query endpoints on the shared TestServer,
 * argument validation in GraphServerOptions.ofArgs, and shutdown when a watched process ends. The
 * last test launches the server in a separate JVM with the pid of a sleep process, waits for the
 * startup acknowledgement in its log, ends that process and expects the server to exit on its own.
 */
package com.jalnotec.graph.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.jena.query.QueryExecution;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.sparql.exec.http.QueryExecutionHTTP;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphServerTest {

    @Test
    void startsAndServesHelloAndSparqlQuery() throws Exception {
        // strip drops whitespace around the body, such as a trailing newline.
        assertEquals("Hello world", TestServer.getOk("/hello").strip());

        var post = HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "/hello"))
            .POST(HttpRequest.BodyPublishers.noBody()).build();
        // hello accepts only GET; a POST is answered with 405.
        assertEquals(405, TestServer.send(post).statusCode());

        try (QueryExecution query = QueryExecutionHTTP.service(TestServer.baseUrl() + "/query",
                "SELECT (COUNT(*) AS ?n) WHERE { ?s ?p ?o }")) {
            // The expected count comes from loading the same Turtle file directly, so the server
            // must hold exactly as many triples as the file.
            long expected = RDFDataMgr.loadGraph(TestServer.graphFile).size();
            assertEquals(expected, query.execSelect().next().getLiteral("n").getLong());
        }
    }

    @Test
    void optionsRejectWrongArguments(@TempDir Path directory) {
        String dir = directory.toString();
        // Fewer than four arguments are rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> GraphServerOptions.ofArgs(new String[] { "3030", "/CodeGraph" }));
        // Each case breaks one argument; only the start of the message is checked, so details may
        // follow it.
        assertMessage("Port must be an integer", new String[] { "port", "/CodeGraph", dir, "-1" });
        assertMessage("PrismProcessId must be an integer", new String[] { "3030", "/CodeGraph", dir, "pid" });
        // A datasetName without a leading slash is invalid.
        assertMessage("Invalid datasetName", new String[] { "3030", "CodeGraph", dir, "-1" });
        assertMessage("Directory does not exist", new String[] { "3030", "/CodeGraph", dir + "/missing", "-1" });
        // Valid arguments parse to options equal to ones built directly from the same values.
        assertEquals(new GraphServerOptions(3030, "/CodeGraph", dir, -1), GraphServerOptions.ofArgs(new String[] { "3030", "/CodeGraph", dir, "-1" }));
    }

    private static void assertMessage(String message, String[] args) {
        var e = assertThrows(RuntimeException.class, () -> GraphServerOptions.ofArgs(args));
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
    }

    @Test
    void shutsDownWhenPrismExits(@TempDir Path directory) throws Exception {
        // A sleeping child process gives a real pid that the test can end when it chooses.
        Process prism = new ProcessBuilder("sleep", "60").start();
        File log = directory.resolve("server.log").toFile();
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The server runs in its own JVM on the test classpath so its exit can be observed; output
        // and errors are merged into one log file.
        Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), GraphServer.class.getName(),
                String.valueOf(TestServer.freePort()), "/CodeGraph", Files.createDirectory(directory.resolve("db")).toString(),
                String.valueOf(prism.pid()))
            .redirectErrorStream(true).redirectOutput(log).start();
        try {
            // Polls the log for up to 600 × 100 ms, about 60 seconds, failing early if the server
            // exits before acknowledging startup.
            for (int i = 0; i < 600 && !Files.readString(log.toPath()).contains("GRAPHSERVER_STARTUP_ACK"); i++) {
                assertTrue(server.isAlive(), () -> "Server ended before startup: " + readLog(log));
                Thread.sleep(100);
            }
            assertTrue(Files.readString(log.toPath()).contains("GRAPHSERVER_STARTUP_ACK"), () -> readLog(log));
            assertTrue(server.isAlive());

            // Ending the watched process is the only trigger here; the server must then exit
            // within 30 seconds.
            prism.destroy();
            prism.waitFor();

            assertTrue(server.waitFor(30, TimeUnit.SECONDS), () -> "Server still running: " + readLog(log));
        } finally {
            // Both processes are killed whatever the outcome, so neither outlives the test.
            server.destroyForcibly();
            prism.destroyForcibly();
        }
    }

    /**
     * Used only in failure messages, so a read error is returned as text rather than thrown.
     */
    private static String readLog(File log) {
        try {
            return Files.readString(log.toPath());
        } catch (Exception e) {
            return e.toString();
        }
    }
}
