/*
 * Receives each walked edge with its depth, and per-node counts of edges left unwalked.
 */
package com.jalnotec.graph.server.flow;

import java.io.IOException;

import org.apache.jena.graph.Node;

public interface FlowResultWriter {
    void writeResult(Node source, Node target, int depth) throws IOException;
    void writeUnexplored(Node node, int objectCount) throws IOException;
}
