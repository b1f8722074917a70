/*
 * End-to-end tests that run AssemblyALL through ToolRunner with -b and a job number. They check
 * its text output and the lines appended to the jobs file in the working directory, writing input
 * under a fresh temporary folder each time.
 */
package beldeza.boa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import datasets.DatasetWriter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssemblyALLTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The jobs file keeps growing across runs, so only its tail belongs to this run. Asking for
	 * more lines than exist throws.
	 */
	private List<String> lastJobLines(final int count) throws Exception {
		final List<String> lines = Files.readAllLines(Paths.get("jobs"));
		return lines.subList(lines.size() - count, lines.size());
	}

	@Test
	public void countsEachAssemblerOverAllGenomes() throws Exception {
		final String in = folder.getRoot() + "/in";
		final File out = new File(folder.getRoot(), "out");
		// SPAdes is listed under two genomes, Velvet under one and GCF_3 under none, which gives
		// the expected counts 2 and 1.
		DatasetWriter.main(new String[] { in, "GCF_1=SPAdes,Velvet", "GCF_2=SPAdes", "GCF_3" });

		assertEquals(0, ToolRunner.run(new AssemblyALL(), new String[] { "-b", "-j", "7", in, out.getPath() }));
		// All output lands in the single reducer file. The lines follow EmitKey order, with
		// "[SPAdes]" before "[Velvet]".
		assertEquals(Arrays.asList("AsmStats[SPAdes] = 2", "AsmStats[Velvet] = 1"), Files.readAllLines(new File(out, "part-r-00000").toPath()));
		assertTrue(lastJobLines(1).get(0).startsWith("7\thadoop_id\tjob_"));
	}

	@Test
	public void badRecordFailsTheJob() throws Exception {
		final String in = folder.getRoot() + "/in";
		try (final SequenceFile.Writer writer = SequenceFile.createWriter(new Configuration(), SequenceFile.Writer.file(new Path(in, "genomes.seq")),
				SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(BytesWritable.class))) {
			// The map task cannot parse this one-byte value, as the expected
			// InvalidProtocolBufferException shows.
			writer.append(new Text("GCF_bad"), new BytesWritable(new byte[] { 0 }));
		}

		// Without -r, the failed map task fails the job and the exit code is 1.
		assertEquals(1, ToolRunner.run(new AssemblyALL(), new String[] { "-b", "-j", "8", in, folder.getRoot() + "/out" }));
		final List<String> lines = lastJobLines(2);
		// abortJob's error line comes before the hadoop_id line.
		assertTrue(lines.get(0), lines.get(0).startsWith("8\terror\tcom.google.protobuf.InvalidProtocolBufferException"));
		assertTrue(lines.get(1).startsWith("8\thadoop_id\tjob_"));
	}
}
