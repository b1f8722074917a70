/*
 * Pre-aggregates map output for each key with the same aggregators used for the final result.
 */
package boa.runtime;

import boa.aggregators.Aggregator;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.mapreduce.Reducer;

public abstract class BoaCombiner extends Reducer<EmitKey, EmitValue, EmitKey, EmitValue> {
	protected final Map<String, Aggregator> aggregators = new HashMap<String, Aggregator>();

	@Override
	protected void reduce(final EmitKey key, final Iterable<EmitValue> values, final Context context) throws IOException, InterruptedException {
		// The lookup key is id plus "::" plus name, for example "3::AsmStats". Index is ignored.
		// Subclasses must fill the map, since an unregistered key makes get return null and throws
		// here.
		context.write(key, new EmitValue(this.aggregators.get(key.getId() + "::" + key.getName()).aggregate(values)));
	}
}
