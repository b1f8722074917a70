/*
 * Sums every emitted value. Empty input gives 0, and a total past Long.MAX_VALUE wraps silently.
 */
package boa.aggregators;

import boa.io.EmitValue;

public class IntSumAggregator extends Aggregator {
	@Override
	public long aggregate(final Iterable<EmitValue> values) {
		long sum = 0;
		for (final EmitValue value : values)
			sum += value.get();
		return sum;
	}
}
