/*
 * Looks up a genome's assembler record by refseq in a Hadoop MapFile and decodes the protobuf
 * bytes. conf must be set, as BoaAstIntrinsics.setup does, before the first lookup. The reader is
 * cached in a static field and shared by every call in the JVM until close.
 */
package boa.functions;

import boa.types.GFeature;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;

public class BoaGenomeIntrinsics {
	static Configuration conf;
	private static MapFile.Reader assemblers;

	// Looks the refseq up in the MapFile <boa.input.dir>/assembler, opened on first use.
	public static GFeature.AssemblerRoot getAssembler(final String refseq) throws IOException {
		if (assemblers == null)
			assemblers = new MapFile.Reader(new Path(conf.get("boa.input.dir"), "assembler"), conf);
		final BytesWritable value = new BytesWritable();
		// A refseq with no entry gives an empty default record rather than null.
		if (assemblers.get(new Text(refseq), value) == null)
			return GFeature.AssemblerRoot.getDefaultInstance();
		// The BytesWritable buffer can be longer than the stored data, so only getLength bytes are
		// parsed.
		return GFeature.AssemblerRoot.parseFrom(CodedInputStream.newInstance(value.getBytes(), 0, value.getLength()));
	}

	static void close() throws IOException {
		if (assemblers != null)
			assemblers.close();
		// Clearing the field lets a later lookup reopen the reader.
		assemblers = null;
	}
}
