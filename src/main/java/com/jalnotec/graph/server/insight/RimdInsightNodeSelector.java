/*
 * Clients send the ordinal: Runtime is 0, RuntimeAndProcedural is 1.
 */
package com.jalnotec.graph.server.insight;

public enum RimdInsightNodeSelector {
    Runtime,
    RuntimeAndProcedural
}
