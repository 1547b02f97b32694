/*
 * Computes which flow-graph insights (user actions, event publishers, Rimd runtime nodes and
 * commits) reach a set of nodes, and answers targeted searches for one insight kind from a start
 * node. Both paths first collect a coverage set by exploring flow edges from the seeds in one
 * direction, then pick insight sources inside it. find runs findProceduralInsights twice, backward
 * and forward, and merges the two results. Each pass seeds propagate, which spreads insights the
 * opposite way, bounded by coverage, until no node gains anything. findMatchingQuery instead
 * returns the matching insights directly, optionally pairing Rimd nodes with their nearest
 * procedurals.
 */
package com.jalnotec.graph.server.insight;

import com.jalnotec.graph.server.flow.Flows;
import com.jalnotec.graph.server.flow.NodeResultWriter;
import com.jalnotec.graph.server.insight.nodes.CommitInsightNode;
import com.jalnotec.graph.server.insight.nodes.EventPublisherInsightNode;
import com.jalnotec.graph.server.insight.nodes.InsightNode;
import com.jalnotec.graph.server.insight.nodes.RimdInsightNode;
import com.jalnotec.graph.server.insight.nodes.UserActionInsightNode;
import com.jalnotec.graph.server.utils.FlowDirection;
import com.jalnotec.graph.server.utils.GraphUtils;
import com.jalnotec.graph.server.utils.MapUtils;
import com.jalnotec.graph.server.utils.Ontology;
import com.jalnotec.graph.server.utils.PrismUtils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;
import org.apache.jena.util.iterator.ExtendedIterator;

/**
 * Holds only static members; all working state is local to each call.
 */
public final class Insights {
    /**
     * Maps the rdf:type of a Rimd runtime node to its operation. The True, False and Maybe
     * dispatch variants of insert, modify and delete each collapse to one operation, so 11 types
     * yield 5 operations. Map.ofEntries builds an immutable map and rejects duplicate keys when
     * the class loads.
     */
    private static final Map<Node, RimdOperation> rimdRuntimeToOperations = Map.ofEntries(
            Map.entry(Ontology.InsertTrueDispatch, RimdOperation.Insert),
            Map.entry(Ontology.InsertFalseDispatch, RimdOperation.Insert),
            Map.entry(Ontology.InsertMaybeDispatch, RimdOperation.Insert),
            Map.entry(Ontology.ModifyTrueDispatch, RimdOperation.Modify),
            Map.entry(Ontology.ModifyFalseDispatch, RimdOperation.Modify),
            Map.entry(Ontology.ModifyMaybeDispatch, RimdOperation.Modify),
            Map.entry(Ontology.DeleteTrueDispatch, RimdOperation.Delete),
            Map.entry(Ontology.DeleteFalseDispatch, RimdOperation.Delete),
            Map.entry(Ontology.DeleteMaybeDispatch, RimdOperation.Delete),
            Map.entry(Ontology.RenameDispatch, RimdOperation.Rename),
            Map.entry(Ontology.ReadDispatch, RimdOperation.Read));

    /**
     * Reads the node's single rdf:type and looks it up; a type outside the table returns null,
     * which findMatchingQuery treats as a non-match.
     */
    private static RimdOperation toRimdOperation(Graph graph, Node rimdRuntimeNode) {
        Node typeOfNode = GraphUtils.exactlyOneObject(graph, rimdRuntimeNode, Ontology.rdfType);
        return rimdRuntimeToOperations.get(typeOfNode);
    }

    /**
     * Decides whether an insight may be recorded at a given node, both when initial insights are
     * seeded and at each propagation step.
     */
    public interface PropagationFilter {
        boolean test(Node node, InsightNode insight);
    }

    /**
     * Accepts every insight at every node; find uses it for the backward pass.
     */
    public static final PropagationFilter propagateAll = (node, insight) -> true;

    /**
     * Blocks commit insights at any node whose commitBehavior lookup is non-null, so commits stop
     * spreading there; all other insight kinds pass. find builds an identical filter inline.
     */
    public static final PropagationFilter commitBehaviorFilter(Graph graph) {
        return (node, insight) -> {
            if (insight instanceof CommitInsightNode) {
                Node commitBehaviourProperty = GraphUtils.tryExactlyOneObject(graph, node, Ontology.commitBehavior);
                return commitBehaviourProperty == null;
            } else return true;
        };
    }

    /**
     * Returns true when no filter is set. Otherwise the table is the nearest ancestor typed Table,
     * and its name must equal the query's name ignoring case. Its module is the subject that
     * contains it, and that module's id must equal the query's module ignoring case.
     */
    private static boolean matchesTableFilter(Graph graph, Node rimdRuntimeNode, RimdInsightQuery rimdQuery) {
        if (!rimdQuery.hasTableFilter()) return true;

        // Evaluated lazily, only for the filters that are set
        Supplier<Node> tableNode = () -> PrismUtils.findAncestor(graph, rimdRuntimeNode, node -> GraphUtils.isAny(graph, node, Ontology.Table));

        Supplier<String> tableName = () -> GraphUtils.exactlyOneObject(graph, tableNode.get(), Ontology.name)
                .getLiteralLexicalForm();

        // Suppliers do not cache, so tableNode.get() re-runs the ancestor search for each supplier
        // that calls it.
        Supplier<Node> tableModule = () -> GraphUtils.tryExactlyOneSubject(graph, Ontology.contains, tableNode.get());

        // Yields null when the table has no containing module or the module has no id.
        Supplier<String> moduleId = () -> Optional.ofNullable(tableModule.get())
                .map(module -> GraphUtils.tryExactlyOneObject(graph, module, Ontology.id))
                .map(Node::getLiteralLexicalForm).orElse(null);

        // The query value is the receiver, so a null moduleId makes equalsIgnoreCase return false
        // instead of throwing; a set module filter therefore rejects tables with no resolvable
        // module id.
        return (rimdQuery.getTableName().isEmpty() || tableName.get().equalsIgnoreCase(rimdQuery.getTableName().get()))
                && (rimdQuery.getTableModule().isEmpty() || rimdQuery.getTableModule().get().equalsIgnoreCase(moduleId.get()));
    }

    /**
     * Breadth-first search from startNode along flow edges in the given direction, confined to
     * coverage, that stops at procedural nodes. Each procedural reached is collected and not
     * expanded, so only the first procedural on each path is returned. Example: with flows P2 ->
     * P1 -> X -> R, where P1 and P2 are procedural, searching Backward from R gives {P1}. A
     * startNode that is itself procedural returns just {startNode}.
     */
    public static Set<Node> findNearestProcedurals(
            Graph g,
            Node startNode,
            Set<Node> coverage,
            Node flowPredicate,
            FlowDirection direction) {

        Set<Node> seen = new HashSet<>();
        Set<Node> result = new HashSet<>();

        // Precondition: callers pass a start node taken from coverage.
        if (!coverage.contains(startNode)) throw new IllegalArgumentException("Start node must be within coverage");

        Queue<Node> pending = new LinkedList<>();
        pending.add(startNode);

        while (!pending.isEmpty()) {
            Node currentNode = pending.poll();

            // A node can be queued more than once before it is polled; this skips the repeats and
            // breaks cycles.
            if (!seen.add(currentNode)) continue;

            if (PrismUtils.isProcedural(g, currentNode)) {
                result.add(currentNode);
            } else {
                ExtendedIterator<Triple> iterator = GraphUtils.tripleIteratorFlowLike(g, currentNode, flowPredicate, direction);

                while (iterator.hasNext()) {
                    final Node nextNode = GraphUtils.flowEnd(iterator.next(), direction);

                    // Nodes outside coverage are never entered, so the search stays inside the
                    // explored region.
                    if (!seen.contains(nextNode) && coverage.contains(nextNode)) {
                        pending.add(nextNode);
                    }
                }
            }
        }

        return Collections.unmodifiableSet(result);
    }

    /**
     * Explores coverage from the query's start node in the query's search direction, then scans it
     * for the one insight kind the query names. A query of any other subtype returns an empty set.
     */
    public static Set<InsightNode> findMatchingQuery(Graph g, Node flowPredicate, Node commitNode, InsightQuery query) {
        Set<Node> coverage = new HashSet<>();
        Queue<Node> pending = new ArrayDeque<>();

        pending.add(query.getStartNode());

        FlowDirection direction = query.getSearchDirection();
        // Fills coverage with the nodes reached from pending; every branch below looks only inside
        // this set.
        Flows.explore(g, pending, coverage, flowPredicate, direction);

        Set<InsightNode> results = new HashSet<>();

        if (query instanceof InsightQuery.UserAction) {
            for (Node node : coverage) {
                if (PrismUtils.isUserAction(g, node)) {
                    InsightNode insight = new UserActionInsightNode(node);
                    results.add(insight);
                }
            }
        } else if (query instanceof InsightQuery.EventPublisher) {
            for (Node node : coverage) {
                if (PrismUtils.isEventPublisher(g, node)) {
                    InsightNode insight = new EventPublisherInsightNode(node);
                    results.add(insight);
                }
            }
        } else if (query instanceof InsightQuery.Commit) {
            for (Node node : coverage) {
                // Only the commit node itself matters here; its inbound flow edges identify the
                // nodes that commit.
                if (!node.equals(commitNode)) continue;

                ExtendedIterator<Triple> inboundIterator = GraphUtils.tripleIteratorFlowLike(g, node, flowPredicate, FlowDirection.Backward);

                while (inboundIterator.hasNext()) {
                    Triple t = inboundIterator.next();
                    // The subject of an inbound edge is the node flowing into the commit node. It
                    // counts only if it lies in coverage and has no commitBehavior value.
                    Node committingNode = t.getSubject();

                    if (coverage.contains(committingNode)) {
                        InsightNode insight = new CommitInsightNode(committingNode);

                        if (commitBehaviorFilter(g).test(committingNode, insight)) {
                            results.add(insight);
                        }
                    }
                }
            }
        } else if (query instanceof InsightQuery.Rimd) {
            RimdInsightQuery rimd = ((InsightQuery.Rimd) query).getRimdQuery();
            EnumSet<RimdOperation> queryOperations = rimd.getOperations();

            for (Node node : coverage) {
                if (!PrismUtils.isRimd(g, node)) continue;

                RimdOperation nodeOperation = toRimdOperation(g, node);

                // A Rimd node whose type is not in the table, or whose operation was not
                // requested, is skipped.
                if (nodeOperation == null || !queryOperations.contains(nodeOperation)) continue;

                if (!matchesTableFilter(g, node, rimd)) continue;

                // Runtime yields one insight per matching node. RuntimeAndProcedural yields one
                // insight per nearest upstream procedural, so a node with two such procedurals
                // gives two insights and a node with none gives none.
                switch (rimd.getNodeSelector()) {
                    case Runtime:
                        results.add(new RimdInsightNode(node, Optional.empty()));
                        break;

                    case RuntimeAndProcedural:
                        Set<Node> procedurals = findNearestProcedurals(
                                g, node, coverage, flowPredicate, FlowDirection.Backward);

                        for (Node procedural : procedurals) {
                            results.add(new RimdInsightNode(node, Optional.of(procedural)));
                        }

                        break;
                }
            }
        }

        return Collections.unmodifiableSet(results);
    }

    /**
     * Expands the object to its extended procedurals and runs find on them.
     */
    public static InsightsResultSet findInObject(Graph g, Node flowPredicate, Node commitNode, Node alObject) throws IOException {
        Set<Node> procedurals = PrismUtils.extendedProceduralsOf(g, alObject)
                .collect(Collectors.toCollection(HashSet::new));

        return find(g, flowPredicate, commitNode, procedurals);
    }

    /**
     * Combines two passes. The backward pass collects user actions that reach the selected nodes,
     * with no filter. The forward pass collects event publishers, Rimd nodes and commits reachable
     * from them, with commits blocked at nodes that have a commitBehavior value.
     */
    public static InsightsResultSet find(Graph g, Node flowPredicate, Node commitNode, Set<Node> selectedNodes) throws IOException {
        PropagationFilter commitFilter = (node, insight) -> {
            if (insight instanceof CommitInsightNode) {
                Node commitBehaviourProperty = GraphUtils.tryExactlyOneObject(g, node, Ontology.commitBehavior);
                return commitBehaviourProperty == null;
            } else return true;
        };

        InsightsResultSet in = findProceduralInsights(g, flowPredicate, selectedNodes, FlowDirection.Backward, commitNode, propagateAll);
        InsightsResultSet out = findProceduralInsights(g, flowPredicate, selectedNodes, FlowDirection.Forward, commitNode, commitFilter);

        return merge(in, out);
    }

    /**
     * Explores coverage from selectedNodes in direction, seeds the insight sources found there,
     * propagates them the opposite way within coverage, and keeps only the entries of selected
     * nodes. Example: for Forward with S -> A -> E and E an event publisher, E seeds one insight,
     * which propagates backward through A to S, so the result maps S to that insight.
     */
    public static InsightsResultSet findProceduralInsights(
            Graph g,
            Node flowPredicate,
            Set<Node> selectedNodes,
            FlowDirection direction,
            Node commitNode,
            PropagationFilter acceptPropagation) throws IOException {
        HashSet<Node> coverage = new HashSet<>();
        ArrayDeque<Node> pending = new ArrayDeque<>();

        pending.addAll(selectedNodes);

        Flows.explore(g, pending, coverage, flowPredicate, direction);

        HashSet<InsightNode> initialInsights = new HashSet<>();
        // Applies the filter at the insight's own node, so a commit whose committing node has a
        // commitBehavior value is dropped before propagation starts.
        Consumer<InsightNode> addInitialInsight = insight -> {
            Node insightNode = insight.node();

            if (acceptPropagation.test(insightNode, insight)) {
                initialInsights.add(insight);
            }
        };

        for (Node node : coverage) {
            switch (direction) {
                case Backward:
                    if (PrismUtils.isUserAction(g, node)) {
                        addInitialInsight.accept(new UserActionInsightNode(node));
                    }
                    break;

                // The checks are exclusive: a node that is an event publisher is not also seeded
                // as Rimd or commit.
                case Forward:
                    if (PrismUtils.isEventPublisher(g, node)) {
                        addInitialInsight.accept(new EventPublisherInsightNode(node));
                    } else if (PrismUtils.isRimd(g, node)) {
                        addInitialInsight.accept(new RimdInsightNode(node, Optional.empty()));
                    } else if (node.equals(commitNode)) {
                        GraphUtils.subjectsLike(g, flowPredicate, node)
                                .filter(coverage::contains)
                                .forEach(committingNode -> addInitialInsight.accept(new CommitInsightNode(committingNode)));
                    }
                    break;
            }
        }

        // Insights flow back toward the selected nodes, against the direction used to explore.
        FlowDirection propagationDirection = PrismUtils.opposite(direction);

        Map<Node, Set<InsightNode>> results = propagate(g, initialInsights, flowPredicate, propagationDirection, coverage::contains, acceptPropagation);

        // Intermediate nodes of the propagation are dropped; only selected nodes that state holds
        // are kept.
        Map<Node, Set<InsightNode>> proceduralResults = results.entrySet()
                .stream()
                .filter(e -> selectedNodes.contains(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        return new InsightsResultSet(
                Collections.unmodifiableMap(proceduralResults),
                initialInsights);
    }

    /**
     * Unions the initial insights of all parts, and for each node unions its insight sets across
     * parts. With no arguments it returns empty results.
     */
    @SafeVarargs
    public static InsightsResultSet merge(InsightsResultSet... partialInsights) {
        HashMap<Node, Set<InsightNode>> mergedInsights = new HashMap<>();
        HashSet<InsightNode> mergedInitialInsights = new HashSet<>();

        for (InsightsResultSet partialInsight : partialInsights) {
            mergedInitialInsights.addAll(partialInsight.initialInsights());

            for (Map.Entry<Node, Set<InsightNode>> entry : partialInsight.results().entrySet()) {
                Node node = entry.getKey();
                Set<InsightNode> insights = mergedInsights.computeIfAbsent(node, k -> new HashSet<>());

                insights.addAll(entry.getValue());
            }
        }

        return new InsightsResultSet(
                MapUtils.unmodifiableAssociationMap(mergedInsights),
                Collections.unmodifiableSet(mergedInitialInsights));
    }

    public static Map<Node, Set<InsightNode>> propagate(
            Graph g,
            Set<InsightNode> initialNodes,
            Node flowPredicate,
            FlowDirection propagationDirection,
            Predicate<Node> limit,
            PropagationFilter acceptPropagation) throws IOException {

        HashMap<Node, Set<InsightNode>> state = new HashMap<>();

        // Two alternating sets: nodes changed in this round and nodes to visit in the next one

        HashSet<Node> cycle = new HashSet<>(0);
        HashSet<Node> nextCycle = new HashSet<>(0);

        // Several initial insights on one node share one state entry and one frontier slot.
        for (InsightNode initialNode : initialNodes) {
            cycle.add(initialNode.node());

            Set<InsightNode> kinds = state.computeIfAbsent(initialNode.node(), k -> new HashSet<>());

            kinds.add(initialNode);
        }

        while (!cycle.isEmpty()) {
            for (Node cycleNode : cycle) {
                Set<InsightNode> cycleNodeInsights = state.get(cycleNode);

                ExtendedIterator<Triple> iterator = GraphUtils.tripleIteratorFlowLike(g, cycleNode, flowPredicate, propagationDirection);

                while (iterator.hasNext()) {
                    final Node nextCycleNode = GraphUtils.flowEnd(iterator.next(), propagationDirection);

                    if (limit.test(nextCycleNode)) {
                        int nextCycleNodePropagationCount = 0;

                        // First visit: the node gets a filtered copy of the source's insights. The
                        // entry is stored even when empty, so later visits take the merge branch.
                        if (!state.containsKey(nextCycleNode)) {
                            Set<InsightNode> nextCycleNodeInsights = cycleNodeInsights.stream()
                                    .filter(p -> acceptPropagation.test(nextCycleNode, p))
                                    .collect(Collectors.toSet());

                            nextCycleNodePropagationCount = nextCycleNodeInsights.size();

                            state.put(nextCycleNode, nextCycleNodeInsights);
                        } else {
                            Set<InsightNode> nextCycleNodeInsights = state.get(nextCycleNode);

                            // Counts only insights that are allowed and not already present, which
                            // is what lets the loop end.
                            for (InsightNode insight : cycleNodeInsights) {
                                if (acceptPropagation.test(nextCycleNode, insight)) {
                                    if (nextCycleNodeInsights.add(insight)) {
                                        nextCycleNodePropagationCount++;
                                    }
                                }
                            }
                        }

                        if (nextCycleNodePropagationCount > 0) {
                            nextCycle.add(nextCycleNode);
                        }
                    }
                }
            }

            // Clearing and then swapping reuses the old frontier set as the empty next one.
            cycle.clear();

            HashSet<Node> tmp = cycle;
            cycle = nextCycle;
            nextCycle = tmp;
        }

        return MapUtils.unmodifiableAssociationMap(state);
    }

    /**
     * Walks forward from startNode by breadth-first search and writes every visited node that has
     * a flow edge straight to commitNode.
     */
    public static void findCommits(Graph g, Node startNode, Node flowPredicate, Node commitNode, NodeResultWriter resultWriter) throws IOException {
        Consumer<Node> visit = node -> {
            if (GraphUtils.objectsLike(g, node, flowPredicate).anyMatch(object -> object.equals(commitNode))) {
                try {
                    resultWriter.writeResult(node);
                } catch (IOException e) {
                    // Consumer cannot throw checked exceptions, so write failures are wrapped in
                    // an unchecked exception.
                    throw new RuntimeException(e);
                }
            }
        };

        Flows.bfs(g, startNode, flowPredicate, FlowDirection.Forward, visit);
    }
}
