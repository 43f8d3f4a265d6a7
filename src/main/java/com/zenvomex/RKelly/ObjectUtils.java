package com.zenvomex.RKelly;

public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * Null-safe equals: two nulls are equal.
	 */
	public static boolean areEqual(Object a, Object b) {
		// When a is not null, a's equals decides, and b may be null.
		return a == null ? b == null : a.equals(b);
	}
}
