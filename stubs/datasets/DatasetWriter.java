// Stand-in for the program that builds the genome datasets, which this project does not hold.
package datasets;

import boa.types.GFeature;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;

public class DatasetWriter {
	public static void main(final String[] args) throws IOException {
		// A MapFile takes its keys in order.
		final Map<String, String> genomes = new TreeMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			final String[] genome = args[i].split("=", 2);
			genomes.put(genome[0], genome.length > 1 ? genome[1] : "");
		}

		final Configuration conf = new Configuration();
		try (final SequenceFile.Writer seq = SequenceFile.createWriter(conf, SequenceFile.Writer.file(new Path(args[0], "genomes.seq")),
				SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(BytesWritable.class));
				final MapFile.Writer store = new MapFile.Writer(conf, new Path(args[0], "assembler"),
						MapFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(BytesWritable.class))) {
			for (final Map.Entry<String, String> genome : genomes.entrySet()) {
				final Text refseq = new Text(genome.getKey());
				seq.append(refseq, new BytesWritable(GFeature.Genome.newBuilder().setRefseq(genome.getKey()).build().toByteArray()));
				if (genome.getValue().isEmpty())
					continue;
				final GFeature.AssemblerRoot.Builder root = GFeature.AssemblerRoot.newBuilder();
				for (final String name : genome.getValue().split(","))
					root.addAssembler(GFeature.Assembler.newBuilder().setName(name));
				store.append(refseq, new BytesWritable(root.build().toByteArray()));
			}
		}
	}
}
