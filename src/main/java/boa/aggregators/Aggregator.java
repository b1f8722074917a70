/*
 * Reduces every value emitted under one key to a single long result.
 */
package boa.aggregators;

import boa.io.EmitValue;

public abstract class Aggregator {
	public abstract long aggregate(final Iterable<EmitValue> values);
}
