/*
 * Maps each operation to its own single bit, so a set of operations can travel as one int and be
 * unpacked again with fromFlags.
 */
package com.jalnotec.graph.server.insight;

import java.util.EnumSet;

public enum RimdOperation {
	Insert  (0b0_0000_0001),
	Read    (0b0_0000_0010),
	Rename  (0b0_0000_0100),
	Modify  (0b0_0000_1000),
	Delete  (0b0_0001_0000),
	;

	public static final int ALL = Insert.value | Read.value | Rename.value | Modify.value | Delete.value;

	public final int value;

	RimdOperation(int value) {
		this.value = value;
	}

	/**
	 * Tests each operation's bit in turn, so 0b0_0000_1010 yields {Read, Modify}; bits outside ALL
	 * are ignored.
	 */
	public static EnumSet<RimdOperation> fromFlags(int flags) {
		EnumSet<RimdOperation> result = EnumSet.noneOf(RimdOperation.class);
		for (RimdOperation op : RimdOperation.values()) {
			if ((flags & op.value) != 0) {
				result.add(op);
			}
		}
		return result;
	}
}
