/*
 * Lists the insight kinds a request can name, each with the integer code that requests carry.
 */
package com.jalnotec.graph.server.insight;

public enum InsightKind {
    Commit(0),
    EventPublisher(1),
    Rimd(2),
    UserAction(3);

    private final int value;
    private InsightKind(int value) {
        this.value = value;
    }

    /**
     * Matches the stored code, not the enum position; e.g. 3 gives UserAction, and 4 throws
     * IllegalArgumentException instead of returning null.
     */
    public static InsightKind fromOrdinal(int v) {
        for (var ik : InsightKind.values()) {
            if (ik.value == v)
                return ik;
        }
        throw new IllegalArgumentException("Invalid InsightKind value: " + v);
    }
}
