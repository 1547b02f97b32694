/*
 * Breadth-first walks over a graph that follow only triples with the given predicate, in a chosen
 * direction, starting from one node. GraphUtils.tripleIteratorFlowLike yields the matching triples
 * at a node, and GraphUtils.flowEnd picks the node at the far end of each one. search caps the
 * number of reported edges and then reports, per node, how many edges it did not walk. explore and
 * bfs walk until nothing is left to reach: explore fills caller-owned collections, and bfs calls
 * back once per node.
 */
package com.jalnotec.graph.server.flow;

import com.jalnotec.graph.server.utils.FlowDirection;
import com.jalnotec.graph.server.utils.GraphUtils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;

public final class Flows {

    /**
     * Reports at most limit edges through resultWriter, then counts what was cut off. Example with
     * limit 2 and start S linking to A, B and C: edges S-A and S-B are written at depth 1, the
     * edge to C is counted, writeUnexplored(S,1) is sent, and the trailing loop then reports the
     * edge counts of A and B.
     */
    public static void search(Graph graph, Node startNode, Node predicateNode, FlowDirection direction, int limit, FlowResultWriter resultWriter) throws IOException {
        LinkedList<FlowNode> queue = new LinkedList<>();

        // A node is marked seen when it is polled, not when it is queued, so the same node can sit
        // in the queue more than once.
        HashSet<Node> seen = new HashSet<>();
        // Keeps each node from being reported as unexplored twice, across both the main loop and
        // the trailing loop.
        HashSet<Node> reportedUnexplored = new HashSet<>();

        int resultCounter = 0;

        queue.add(new FlowNode(startNode, 0));
        while (!queue.isEmpty() && resultCounter < limit) {
            var flowNode = queue.poll();
            
            // Skips repeat queue entries for a node that has already been expanded.
            if (!seen.add(flowNode.node()))
                continue;

            var it = GraphUtils.tripleIteratorFlowLike(graph, flowNode.node(), predicateNode, direction);
            
            // Counts the edges at this node that fall past the limit; the node is reported only if
            // this ends above zero.
            int unwalkedEdges = 0;
            while (it.hasNext()) {
                var triple = it.next();

                // After hitting the limit, we still need to scan through the result set to count what we would have had, so we can report it
                if (resultCounter >= limit) {
                    ++unwalkedEdges;
                    continue;
                }

                var unseenNode = GraphUtils.flowEnd(triple, direction);

                // Edges are always written in graph order: for a backward walk the found node is
                // the source and the current node is the target.
                if (direction == FlowDirection.Forward) {
                    resultWriter.writeResult(flowNode.node(), unseenNode, flowNode.depth() + 1);
                } else if (direction == FlowDirection.Backward) {
                    resultWriter.writeResult(unseenNode, flowNode.node(), flowNode.depth() + 1);
                }
                ++resultCounter;

                // The check avoids requeuing nodes that have already been expanded; it does not
                // stop the same node from being queued twice.
                if (!seen.contains(unseenNode)) {
                    queue.add(new FlowNode(unseenNode, flowNode.depth() + 1));
                }
            }

            if (unwalkedEdges > 0) {
                if (reportedUnexplored.add(flowNode.node())) {
                    resultWriter.writeUnexplored(flowNode.node(), unwalkedEdges);
                }
            }
        }

        // Report the edge counts of nodes that were queued but never explored
        for (var flowNode : queue) {
            // Nodes left in the queue were never expanded, so their matching triples are counted
            // here with a fresh iterator; nodes with zero edges produce no output.
            if (!seen.contains(flowNode.node()) && reportedUnexplored.add(flowNode.node())) {
                int objectCount = 0;
                var it = GraphUtils.tripleIteratorFlowLike(graph, flowNode.node(), predicateNode, direction);
                while (it.hasNext()) {
                    it.next();
                    ++objectCount;
                }

                if (objectCount > 0)
                    resultWriter.writeUnexplored(flowNode.node(), objectCount);
            }
        }
    }

    /**
     * Drains pending and leaves every node it polled in seen, so the caller reads the result out
     * of the collections it passed in.
     */
    public static void explore(Graph graph, Queue<Node> pending, Set<Node> seen, Node predicateNode,
            FlowDirection direction) {
        while (!pending.isEmpty()) {
            var next = pending.poll();
            seen.add(next);

            var it = GraphUtils.tripleIteratorFlowLike(graph, next, predicateNode, direction);
            while (it.hasNext()) {
                var outNode = GraphUtils.flowEnd(it.next(), direction);
                if (!seen.contains(outNode)) {
                    pending.add(outNode);
                }
            }
        }
    }

    /**
     * Calls visitFn once for each node reachable from start, including start itself, in
     * breadth-first order, before reading that node's edges.
     */
    public static void bfs(Graph graph, Node start, Node predicateNode,
            FlowDirection direction, Consumer<Node> visitFn) {
        var queue = new ArrayDeque<Node>();
        queue.add(start);

        var seen = new HashSet<Node>();

        while (!queue.isEmpty()) {
            var next = queue.poll();
            if (!seen.add(next))
                continue;
            visitFn.accept(next);

            var it = GraphUtils.tripleIteratorFlowLike(graph, next, predicateNode, direction);
            while (it.hasNext()) {
                var outNode = GraphUtils.flowEnd(it.next(), direction);
                if (!seen.contains(outNode)) {
                    queue.add(outNode);
                }
            }
        }
    }
}
