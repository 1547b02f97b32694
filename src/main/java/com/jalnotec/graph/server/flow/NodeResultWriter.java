/*
 * Callback that receives one graph node for each result found.
 */
package com.jalnotec.graph.server.flow;

import java.io.IOException;

import org.apache.jena.graph.Node;

public interface NodeResultWriter {
    void writeResult(Node node) throws IOException;
}
