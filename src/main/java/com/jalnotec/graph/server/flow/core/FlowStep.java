/*
 * Holds one hop from node to nextNode at a given depth, plus a completed flag that a traversal can
 * set after creation.
 */
package com.jalnotec.graph.server.flow.core;

import org.apache.jena.graph.Node;

public final class FlowStep {

    private final Node node;
    private final Node nextNode;
    private final int depth;
    /**
     * Stays false until complete() is called, and nothing here resets it.
     */
    private boolean completed;

    public FlowStep(Node node, Node nextNode, int depth) {
        this.node = node;
        this.nextNode = nextNode;
        this.depth = depth;
    }

    public Node node() {
        return node;
    }

    public Node nextNode() {
        return nextNode;
    }

    public int depth() {
        return depth;
    }

    public boolean completed() {
        return completed;
    }

    public void complete() {
        completed = true;
    }

    /**
     * The completed flag is left out of this text.
     */
    @Override
    public String toString() {
        return "FlowStep{" +
                "node=" + node +
                ", nextNode=" + nextNode +
                ", depth=" + depth +
                '}';
    }
}
