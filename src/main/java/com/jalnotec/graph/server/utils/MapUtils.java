package com.jalnotec.graph.server.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MapUtils {
	// A read-only copy of the map whose value sets are read-only too
	public static <K, V> Map<K, Set<V>> unmodifiableAssociationMap(Map<K, Set<V>> map) {
		Map<K, Set<V>> result = new HashMap<>();
		for (Map.Entry<K, Set<V>> entry : map.entrySet()) {
			result.put(entry.getKey(), Collections.unmodifiableSet(entry.getValue()));
		}
		return Collections.unmodifiableMap(result);
	}
}
