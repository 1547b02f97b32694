/*
 * Walks the graph breadth-first from a start node, following triples whose predicate is in the
 * given list, in the given direction, and yields one FlowStep for each newly reached node. The
 * constructor expands the start node. Each next() polls a queued step and expands that step's
 * target before returning it, so the queue always holds the following level. The seen set spans
 * the whole walk, so any node reached is queued at most once.
 */
package com.jalnotec.graph.server.flow.core;

import com.jalnotec.graph.server.utils.FlowDirection;
import com.jalnotec.graph.server.utils.GraphUtils;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;
import org.apache.jena.util.iterator.ExtendedIterator;

public final class BreadthFirstFlowStepIterator implements Iterator<FlowStep> {

    private final Graph graph;
    private final List<Node> flowPredicates;
    private final FlowDirection direction;
    private final Queue<FlowStep> queue = new ArrayDeque<>();
    private final Set<Node> seen = new HashSet<>();

    public BreadthFirstFlowStepIterator(Graph graph, Node start, List<Node> flowPredicates, FlowDirection direction) {
        this.graph = graph;
        this.flowPredicates = flowPredicates;
        this.direction = direction;
        processNext(start, 0);
    }

    @Override
    public boolean hasNext() {
        return !queue.isEmpty();
    }

    @Override
    public FlowStep next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        FlowStep step = queue.poll();
        // Expanding before returning lets hasNext() already account for the children of the step
        // being handed out.
        processNext(step.nextNode(), step.depth());
        return step;
    }

    private void processNext(Node seenNode, int currentDepth) {
        FlowStep lastResult = null;
        for (Node predicate : flowPredicates) {
            ExtendedIterator<Triple> iterator = GraphUtils.tripleIteratorFlowLike(graph, seenNode, predicate, direction);
            while (iterator.hasNext()) {
                Node unseenNode = GraphUtils.flowEnd(iterator.next(), direction);
                // Depth is the parent's plus one, so steps leaving the start node have depth 1 and
                // their successors depth 2.
                FlowStep newResult = new FlowStep(seenNode, unseenNode, currentDepth + 1);
                // If a node is reached again, by another predicate or another parent, it is
                // skipped, and the first path to reach it wins.
                if (seen.add(unseenNode)) {
                    queue.add(newResult);
                    lastResult = newResult;
                }
            }
        }
        // the last step queued from this node is marked as completed
        if (lastResult != null) {
            lastResult.complete();
        }
    }
}
