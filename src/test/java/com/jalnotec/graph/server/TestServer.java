/*
 * Starts, once per test JVM, a GraphServer on a fresh TDB2 directory preloaded with the Turtle
 * test graph, and gives tests HTTP helpers against it. The first baseUrl call loads the data,
 * launches GraphServer.main on a daemon thread with a free port and polls the /$/ping endpoint
 * until it answers; later calls return the cached URL. get and getOk send paths relative to that
 * URL, and elements turns answers whose order is not fixed into comparable sets.
 */
package com.jalnotec.graph.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jena.query.Dataset;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.system.Txn;
import org.apache.jena.tdb2.TDB2Factory;

/** One GraphServer, started as Prism starts it, on a TDB2 directory loaded with codegraph.ttl. */
final class TestServer {
    static final String flowsTo = "https://stati-cal.com/ontology/al/flowsTo";
    /**
     * The Turtle resource as a URL string, read into the TDB2 store and also loaded directly by
     * tests for comparison.
     */
    static final String graphFile = TestServer.class.getResource("/codegraph.ttl").toString();
    private static final HttpClient client = HttpClient.newHttpClient();
    private static String baseUrl;

    /**
     * Synchronized so concurrent callers share one server instead of each starting their own.
     */
    static synchronized String baseUrl() throws Exception {
        if (baseUrl == null) {
            Path directory = Files.createTempDirectory("codegraph");
            Dataset dataset = TDB2Factory.connectDataset(directory.toString());
            // The data is written before the server is started on the same directory.
            Txn.executeWrite(dataset, () -> RDFDataMgr.read(dataset, graphFile));

            String port = String.valueOf(freePort());
            Thread thread = new Thread(() -> GraphServer.main(new String[] { port, "/CodeGraph", directory.toString(), "-1" }));
            // A daemon thread, so the running server does not keep the JVM alive after the tests
            // finish.
            thread.setDaemon(true);
            thread.start();

            String url = "http://localhost:" + port;
            // Waits up to 300 × 100 ms, about 30 seconds; baseUrl is set even if ping never
            // succeeds, and later requests then fail.
            for (int i = 0; i < 300 && !isUp(url); i++) {
                Thread.sleep(100);
            }
            baseUrl = url + "/CodeGraph";
        }
        return baseUrl;
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port, which is released again when the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean isUp(String url) {
        try {
            return send(HttpRequest.newBuilder(URI.create(url + "/$/ping")).build()).statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    static HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException {
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String pathAndQuery) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(baseUrl() + pathAndQuery)).build());
    }

    static String getOk(String pathAndQuery) throws Exception {
        HttpResponse<String> response = get(pathAndQuery);
        if (response.statusCode() != 200) {
            // Including the status and body puts the server's error in the test report.
            throw new AssertionError(response.statusCode() + " from " + pathAndQuery + ": " + response.body());
        }
        return response.body();
    }

    /** The flat JSON objects and numbers of a JSON array, as written, in a sorted set: for answers whose order the graph does not fix. */
    static Set<String> elements(String jsonArray) {
        Set<String> result = new TreeSet<>();
        // Matches brace pairs with no braces inside them, or integers outside them, so duplicates
        // collapse and order is lexical; for example "[12,6]" gives {"12", "6"}.
        Matcher matcher = Pattern.compile("\\{[^{}]*\\}|-?\\d+").matcher(jsonArray);
        while (matcher.find()) {
            result.add(matcher.group());
        }
        return result;
    }
}
