/*
 * Long map output value. The empty constructor serves Hadoop's reflection and starts at 0.
 */
package boa.io;

import org.apache.hadoop.io.LongWritable;

public class EmitValue extends LongWritable {
	public EmitValue() {
	}

	public EmitValue(final long value) {
		super(value);
	}
}
