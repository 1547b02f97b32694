/*
 * Tests the flow search and its breadth-first step iterator on small in-memory graphs. The first
 * test gives node 1 three outgoing flowsTo edges with a limit of 2, then checks that two results
 * are written at depth 1 and that node 1 is reported with one edge left. The second follows both
 * flowsTo and calls from node 1 and checks which steps the iterator yields and which are marked
 * completed.
 */
package com.jalnotec.graph.server.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalnotec.graph.server.flow.core.BreadthFirstFlowStepIterator;
import com.jalnotec.graph.server.utils.FlowDirection;
import com.jalnotec.graph.server.utils.GraphUtils;
import com.jalnotec.graph.server.utils.Ontology;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.sparql.graph.GraphFactory;
import org.junit.jupiter.api.Test;

class FlowsTest {
    private static final Node flowsTo = NodeFactory.createURI(Ontology.alPrefix + "flowsTo");

    @Test
    void searchCountsEdgesLeftOnNodeWhereLimitIsReached() throws Exception {
        Graph graph = GraphFactory.createDefaultGraph();
        for (int target = 2; target <= 4; target++) {
            graph.add(Triple.create(node(1), flowsTo, node(target)));
        }

        List<String> results = new ArrayList<>();
        List<String> unexplored = new ArrayList<>();
        Flows.search(graph, node(1), flowsTo, FlowDirection.Forward, 2, new FlowResultWriter() {
            @Override
            public void writeResult(Node source, Node target, int depth) {
                // Only the source and depth are recorded, so the check does not depend on which
                // targets come first.
                results.add(Ontology.extractNodeId(source) + "->" + depth);
            }

            @Override
            public void writeUnexplored(Node node, int objectCount) {
                unexplored.add(Ontology.extractNodeId(node) + ":" + objectCount);
            }
        });

        // Limit 2 lets exactly two of the three edges be written.
        assertEquals(List.of("1->1", "1->1"), results);
        assertEquals(List.of("1:1"), unexplored);
    }

    @Test
    void stepIteratorMarksTheLastQueuedStepOfANode() {
        Node calls = NodeFactory.createURI(Ontology.alPrefix + "calls");
        Graph graph = GraphFactory.createDefaultGraph();
        graph.add(Triple.create(node(1), flowsTo, node(2)));
        graph.add(Triple.create(node(2), flowsTo, node(3)));
        // found last from node 2, and not queued again
        graph.add(Triple.create(node(2), calls, node(2)));

        List<String> steps = new ArrayList<>();
        new BreadthFirstFlowStepIterator(graph, node(1), List.of(flowsTo, calls), FlowDirection.Forward).forEachRemaining(step ->
            steps.add(Ontology.extractNodeId(step.node()) + "->" + Ontology.extractNodeId(step.nextNode()) + (step.completed() ? " completed" : "")));

        // Only two steps appear, and each is marked completed as the last step yielded from its
        // node.
        assertEquals(List.of("1->2 completed", "2->3 completed"), steps);
    }

    private static Node node(int id) {
        return GraphUtils.createBNode(String.valueOf(id));
    }
}
