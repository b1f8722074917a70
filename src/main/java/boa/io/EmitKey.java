/*
 * Map output key holding an index, a name and an int id. It is serialised for Hadoop and sorted by
 * id, then name, then index.
 */
package boa.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;

import org.apache.hadoop.io.WritableComparable;

public class EmitKey implements WritableComparable<EmitKey> {
	/**
	 * Strings compare in natural order, for example "[SPAdes]" before "[Velvet]". A null name or
	 * index throws here.
	 */
	private static final Comparator<EmitKey> ORDER = Comparator.comparingInt((EmitKey k) -> k.id).thenComparing(k -> k.name).thenComparing(k -> k.index);

	private String index;
	private String name;
	private int id;

	/**
	 * Hadoop needs this empty constructor to create a key before filling it through readFields.
	 */
	public EmitKey() {
	}

	public EmitKey(final String index, final String name, final int id) {
		this.index = index;
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public int getId() {
		return this.id;
	}

	@Override
	public void write(final DataOutput out) throws IOException {
		// readFields must read the fields in this same order.
		out.writeUTF(this.index);
		out.writeUTF(this.name);
		out.writeInt(this.id);
	}

	@Override
	public void readFields(final DataInput in) throws IOException {
		this.index = in.readUTF();
		this.name = in.readUTF();
		this.id = in.readInt();
	}

	@Override
	public int compareTo(final EmitKey that) {
		return ORDER.compare(this, that);
	}

	@Override
	public String toString() {
		// No separator is added: name "AsmStats" and index "[SPAdes]" print as AsmStats[SPAdes].
		return this.name + this.index;
	}
}
