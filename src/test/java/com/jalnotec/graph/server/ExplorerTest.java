/*
 * Builds a five-edge diamond graph in an in-memory transactional dataset and runs Explorer.search
 * from node 1 outward along flowsTo. An anonymous ExplorationResultWriter collects each written
 * edge and each unexplored node. The assertions check that node 4, reached from both 2 and 3, is
 * expanded only once, and that with limit 4 the search stops after four edges and reports node 4
 * with its remaining edge.
 */
package com.jalnotec.graph.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalnotec.graph.server.utils.GraphUtils;
import com.jalnotec.graph.server.utils.Ontology;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.DatasetGraphFactory;
import org.apache.jena.system.Txn;
import org.junit.jupiter.api.Test;

/** The earlier Explorer, on a graph where two nodes both flow to node 4. */
class ExplorerTest {
    private static final Node flowsTo = NodeFactory.createURI(Ontology.alPrefix + "flowsTo");

    @Test
    void searchExpandsAndReportsEachNodeOnce() throws Exception {
        DatasetGraph dataset = DatasetGraphFactory.createTxnMem();
        Graph graph = dataset.getDefaultGraph();
        // The edges are added inside Txn.executeWrite because the dataset is transactional.
        Txn.executeWrite(dataset, () -> {
            for (int[] edge : new int[][] { { 1, 2 }, { 1, 3 }, { 2, 4 }, { 3, 4 }, { 4, 5 } }) {
                graph.add(Triple.create(node(edge[0]), flowsTo, node(edge[1])));
            }
        });

        assertEquals(List.of("1->2", "1->3", "2->4", "3->4", "4->5"), search(graph, 100));
        // Limit 4 writes the four edges into node 4; its edge to 5 is left and counted as 4:1.
        assertEquals(List.of("1->2", "1->3", "2->4", "3->4", "4:1"), search(graph, 4));
    }

    /** The edges written, sorted, then the unexplored nodes with their edge counts. */
    private static List<String> search(Graph graph, int limit) throws Exception {
        List<String> results = new ArrayList<>();
        List<String> unexplored = new ArrayList<>();
        Explorer.search(graph, node(1), new Node[] { flowsTo }, Direction.Out, limit, new ExplorationResultWriter() {
            @Override
            public void writeResult(Node source, Node target, int depth) {
                results.add(Ontology.extractNodeId(source) + "->" + Ontology.extractNodeId(target));
            }

            @Override
            public void writeUnexplored(Node node, int objectCount) {
                unexplored.add(Ontology.extractNodeId(node) + ":" + objectCount);
            }
        });
        // Sorting makes the comparison independent of the order edges are written in; unexplored
        // entries follow in report order.
        results.sort(null);
        results.addAll(unexplored);
        return results;
    }

    private static Node node(int id) {
        return GraphUtils.createBNode(String.valueOf(id));
    }
}
