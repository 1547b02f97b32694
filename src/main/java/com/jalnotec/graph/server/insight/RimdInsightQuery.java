/*
 * Holds a Rimd search's requested operations and its optional table name and module filters, both
 * compared ignoring case. It also holds whether results pair runtime nodes with procedurals.
 * Values are stored as given, and findMatchingQuery reads them.
 */
package com.jalnotec.graph.server.insight;

import java.util.EnumSet;
import java.util.Optional;

public class RimdInsightQuery {
    private final EnumSet<RimdOperation> operations;
    private final Optional<String> tableName;
    private final Optional<String> tableModule;
    private final RimdInsightNodeSelector nodeSelector;

    public RimdInsightQuery(EnumSet<RimdOperation> operations, Optional<String> tableName, Optional<String> tableModule, RimdInsightNodeSelector nodeSelector) {
        this.operations = operations;
        this.tableName = tableName;
        this.tableModule = tableModule;
        this.nodeSelector = nodeSelector;
    }

    public EnumSet<RimdOperation> getOperations() {
        return operations;
    }

    public Optional<String> getTableName() {
        return tableName;
    }

    public Optional<String> getTableModule() {
        return tableModule;
    }

    public RimdInsightNodeSelector getNodeSelector() {
        return nodeSelector;
    }

    /**
     * When this is false, matchesTableFilter returns true without any graph lookups.
     */
    public boolean hasTableFilter() {
        return tableName.isPresent() || tableModule.isPresent();
    }
}
