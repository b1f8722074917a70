/*
 * Final reduce step that turns each key's values into one text line.
 */
package boa.runtime;

import boa.aggregators.Aggregator;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public abstract class BoaReducer extends Reducer<EmitKey, EmitValue, Text, NullWritable> {
	protected final Map<String, Aggregator> aggregators = new HashMap<String, Aggregator>();

	@Override
	protected void reduce(final EmitKey key, final Iterable<EmitValue> values, final Context context) throws IOException, InterruptedException {
		// The lookup key is built the same way as in BoaCombiner: id plus "::" plus name.
		final long result = this.aggregators.get(key.getId() + "::" + key.getName()).aggregate(values);
		// With a NullWritable value, TextOutputFormat writes only the text, for example
		// "AsmStats[SPAdes] = 2".
		context.write(new Text(key + " = " + result), NullWritable.get());
	}
}
