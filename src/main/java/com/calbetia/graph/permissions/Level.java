package com.calbetia.graph.permissions;

import com.calbetia.graph.thrift.Permission;

/**
 * Declaration order is the ranking. atLeast, min, max and cmp compare ordinals, so reordering or
 * inserting constants changes every comparison. DEFAULT sits above NO_ACCESS and below READ.
 */
public enum Level {
	NO_ACCESS("@forbidden"),
	DEFAULT("default"),
	READ("reads"),
	EDIT("edits"),
	CREATE("create"),
	OWN("owns"),
	ADMIN("admin"),
	;
	public final String label;

	Level(String label) {
		this.label = label;
	}

	/**
	 * @param target Level to compare to
	 * @return True iff this level is at least target.
	 */
	public Boolean atLeast(Level target) {
		return ordinal() >= target.ordinal();
	}

	/**
	 * @param l Access level
	 * @return True iff level is defined and indicates access.
	 */
	public static Boolean nonZero(Level l) { return l != null && l != Level.NO_ACCESS; }

	/**
	 * @param other Test level
	 * @return The lesser of 2 levels.
	 */
	public Level min(Level other) {
		if (atLeast(other))
			return other;
		return this;
	}

	/**
	 * Compare 2 levels with possibly null values, resolving null as
	 * lowest.
	 * @param l1 First possible level to compare
	 * @param l2 Second possible level to compare.
	 * @return 0 if equal or both undefined, -1 if only l1 is undefined or
	 *   l1 is lower than l2, +1 if only l2 is undefined or l1 is higher than l2
	 */
	public static int cmp(Level l1, Level l2) {
		if (l1 == null)
			if (l2 == null) return 0;
			else return -1;
		if (l2 == null) return 1;
		return Integer.compare(l1.ordinal(), l2.ordinal());
	}

	/**
	 * Null ranks lowest. Ties return l1, so two nulls give null.
	 */
	public static Level max(Level l1, Level l2) {
		return cmp(l1,l2) >= 0 ? l1 : l2;
	}

	/**
	 * @param other Test level
	 * @return The greater of 2 levels
	 */
	public Level max(Level other) {
		// Ties return this.
		if (atLeast(other))
			return this;
		return other;
	}

	/** Convert to thrift Access Level */
	public Permission toThrift() {
		switch (this) {
			case NO_ACCESS:
				return Permission.NO_ACCESS;
			case DEFAULT:
				return Permission.DEFAULT;
			case READ:
				return Permission.READ;
			case EDIT:
				return Permission.EDIT;
			case CREATE:
				return Permission.CREATE;
			case OWN:
				return Permission.OWN;
			case ADMIN:
				return Permission.ADMIN;
			// Reached by no current constant.
			default:
				return Permission.NO_ACCESS;
		}
	}

	/** Convert from thrift Access Level */
	public static Level fromThrift(Permission p) {
		// A null p throws NullPointerException from the switch.
		switch (p) {
			case NO_ACCESS:
				return NO_ACCESS;
			case DEFAULT:
				return DEFAULT;
			case READ:
				return READ;
			case EDIT:
				return EDIT;
			case CREATE:
				return CREATE;
			case OWN:
				return OWN;
			case ADMIN:
				return ADMIN;
			// Any other thrift value maps to NO_ACCESS.
			default:
				return NO_ACCESS;
		}
	}

	/**
	 * The last declared constant, currently ADMIN.
	 */
	public static final Level highest = Level.values()[Level.values().length-1];
}
