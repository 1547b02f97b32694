/*
 * Describes an insight request as a start node plus the direction a flow search should take from
 * it. Each nested subclass fixes that direction: UserAction searches backward, while
 * EventPublisher, Commit and Rimd search forward. Rimd also carries a RimdInsightQuery.
 */
package com.jalnotec.graph.server.insight;

import com.jalnotec.graph.server.utils.FlowDirection;

import org.apache.jena.graph.Node;

public abstract class InsightQuery {

    private final Node startNode;
    public InsightQuery(Node startNode) {
        this.startNode = startNode;
    }

    public Node getStartNode() {
        return startNode;
    }

    /**
     * Each subclass returns a fixed constant, so the direction depends only on the query type.
     */
    public abstract FlowDirection getSearchDirection();

    public static class UserAction extends InsightQuery {
        public UserAction(Node node) {
            super(node);
        }

        @Override
        public FlowDirection getSearchDirection() {
            return FlowDirection.Backward;
        }
    }

    public static class EventPublisher extends InsightQuery {
        public EventPublisher(Node node) {
            super(node);
        }

        @Override
        public FlowDirection getSearchDirection() {
            return FlowDirection.Forward;
        }
    }

    public static class Commit extends InsightQuery {
        public Commit(Node node) {
            super(node);
        }

        @Override
        public FlowDirection getSearchDirection() {
            return FlowDirection.Forward;
        }
    }

    public static class Rimd extends InsightQuery {
        /**
         * Extra query data carried only by this kind, handed back unchanged by getRimdQuery.
         */
        private final RimdInsightQuery rimdQuery;

        public Rimd(Node node, RimdInsightQuery rimdQuery) {
            super(node);
            this.rimdQuery = rimdQuery;
        }

        public RimdInsightQuery getRimdQuery() {
            return rimdQuery;
        }

        @Override
        public FlowDirection getSearchDirection() {
            return FlowDirection.Forward;
        }
    }
}
