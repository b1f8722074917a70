/*
 * Runs a Hadoop MapReduce job that counts how many times each assembler name appears across the
 * genome records in a sequence file. The run method parses the command line, builds the job
 * through job(), applies the configuration and submits it. The mapper parses each record, looks up
 * the assembler list by the genome's refseq and emits a count of 1 per name under the aggregator
 * "AsmStats" with index 0. The combiner and reducer both sum values under the matching
 * "0::AsmStats" key, and the single reduce task writes all totals to one output.
 */
package beldeza.boa;

import boa.aggregators.IntSumAggregator;
import boa.functions.BoaAstIntrinsics;
import boa.functions.BoaGenomeIntrinsics;
import boa.io.BoaOutputCommitter;
import boa.io.EmitKey;
import boa.io.EmitValue;
import boa.runtime.BoaCombiner;
import boa.runtime.BoaMapper;
import boa.runtime.BoaReducer;
import boa.runtime.BoaRunner;
import boa.types.GFeature;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.util.ToolRunner;

public class AssemblyALL extends BoaRunner {
	/**
	 * Per-genome callback; the mapper's runJob invokes it once for each parsed record.
	 */
	interface BoaJob { public void map(final GFeature.Genome genome, final Mapper<Text, BytesWritable, EmitKey, EmitValue>.Context context) throws Exception; }

	static {
		// Registers -s/--splitsize on the shared options when the class loads, so parseArgs in run
		// can read it. OptionBuilder keeps static state until create, so these calls must stay in
		// this order.
		final Options options = getOptions();
		OptionBuilder.withLongOpt("splitsize");
		OptionBuilder.withDescription("split size in BYTES");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("BYTES");
		options.addOption(OptionBuilder.create("s"));
	}

	@Override
	public Job job(final Path[] in, final Path out, final boolean robust) throws IOException {
		// The base class builds the common job setup, and the lines below install this program's
		// mapper, combiner and reducer classes on top of it.
		final Job job = super.job(in, out, robust);
		job.setJobName("AssemblyALL: " + out);

		job.setJarByClass(AssemblyALLBoaMapper.class);
		job.setMapperClass(AssemblyALLBoaMapper.class);
		job.setCombinerClass(AssemblyALLBoaCombiner.class);
		job.setReducerClass(AssemblyALLBoaReducer.class);

		return job;
	}

	public static void main(final String[] args) throws Exception {
		ToolRunner.run(new AssemblyALL(), args);
	}

	public int run(final String[] args) throws Exception {
		final CommandLine commandLine = parseArgs(args, getUsage());
		final String[] otherArgs = commandLine.getArgs();

		// Two positional arguments are expected: the input directory and the output directory.
		if (otherArgs.length != 2) {
			System.err.println("Not enough arguments. Must give input directory and output directory.");
			printHelp(getUsage());
		}

		final boolean robust = commandLine.hasOption("robust");

		// Falls back to 0 without --job, and later steps record the id only when it is positive.
		final int jobId;
		if (commandLine.hasOption("job"))
			jobId = Integer.parseInt(commandLine.getOptionValue("job"));
		else
			jobId = 0;

		// The input is always genomes.seq inside the input directory, so "/data" becomes
		// "/data/genomes.seq".
		final Path[] in = { new Path(otherArgs[0] + "/genomes.seq") };

		final Job job = job(in, new Path(otherArgs[1]), robust);
		final Configuration conf = job.getConfiguration();

		conf.set("boa.input.dir", otherArgs[0]);
		if (commandLine.hasOption("ast"))
			conf.set("boa.ast.dir", commandLine.getOptionValue("ast"));
		if (commandLine.hasOption("comments"))
			conf.set("boa.comments.dir", commandLine.getOptionValue("comments"));

		// The value is in bytes; the default 67108864 is 64 × 1024 × 1024, or 64 MiB.
		if (commandLine.hasOption("splitsize"))
			conf.setInt("mapred.max.split.size", Integer.parseInt(commandLine.getOptionValue("splitsize")));
		else
			conf.setInt("mapred.max.split.size", 67108864);

		// Profiles only map task 1 and no reduce tasks; hprof replaces %s with the output file
		// name.
		if (commandLine.hasOption("profile")) {
			conf.setBoolean("mapred.task.profile", true);
			conf.set("mapred.task.profile.maps", "1");
			conf.set("mapred.task.profile.reduces", "0");
			conf.set("mapred.task.profile.params", "-agentlib:hprof=cpu=times,heap=sites,force=n,verbose=n,file=%s");
		}

		job.setInputFormatClass(SequenceFileInputFormat.class);
		// A single reducer puts every assembler total into one output.
		job.setNumReduceTasks(1);

		if (jobId > 0)
			conf.setInt("boa.hadoop.jobid", jobId);

		// Blocks until the job ends without printing verbose progress, after which the job id can
		// be read.
		job.waitForCompletion(false);

		if (jobId > 0)
			BoaOutputCommitter.setJobID(job.getJobID().toString(), jobId);
		System.err.println("Job ID: " + job.getJobID().toString());

		if (commandLine.hasOption("block")) {
			double setupDone = -1.0;
			double mapDone = -1.0;
			double reduceDone = -1.0;

			// Polls every 500 ms and prints a phase only when its value changes. The -1 sentinels
			// make sure the first reading is printed, so a progress of 0.5 prints as 50.0%.
			while (!job.isComplete()) {
				final double setupProgress = job.setupProgress();
				final double mapProgress = job.mapProgress();
				final double reduceProgress = job.reduceProgress();

				if (setupProgress != setupDone) {
					setupDone = setupProgress;
					System.err.println("SETUP : " + setupDone * 100.0 + "%");
				}
				if (mapProgress != mapDone) {
					mapDone = mapProgress;
					System.err.println("MAP   : " + mapDone * 100.0 + "%");
				}
				if (reduceProgress != reduceDone) {
					reduceDone = reduceProgress;
					System.err.println("REDUCE: " + reduceDone * 100.0 + "%");
				}

				try { Thread.sleep(500); } catch (final Exception e) { }
			}

			System.err.println("JOB FINISHED: " + (job.isSuccessful() ? "Success" : "Failed"));

			// Returns exit code 0 on success and 1 on failure; without --block the method returns
			// 0 regardless.
			return job.isSuccessful() ? 0 : 1;
		}
		return 0;
	}

	public String getUsage() {
		return "<inputDir> <outputDir>";
	}

	static class AssemblyALLBoaMapper extends BoaMapper {
		private static class AsmStatsJob implements BoaJob {
			/**
			 * These fields belong to the single static instance, so each call to map overwrites
			 * them with the current record.
			 */
			GFeature.Genome currentGenome;
			GFeature.AssemblerRoot assemblerRoot;

			@Override
			public void map(final GFeature.Genome genome, final Mapper<Text, BytesWritable, EmitKey, EmitValue>.Context context) throws Exception {
				this.currentGenome = genome;
				this.assemblerRoot = BoaGenomeIntrinsics.getAssembler(this.currentGenome.getRefseq());
				// emit a count of 1 per assembler name
				for (int i = 0; i < this.assemblerRoot.getAssemblerList().size(); i++) {
					// Null entries in the assembler list are skipped and not counted.
					if (this.assemblerRoot.getAssemblerList().get(i) == null) continue;
					// The name is wrapped in brackets ("abc" becomes "[abc]"), and "AsmStats" with
					// index 0 must match the "0::AsmStats" aggregator in the combiner and reducer.
					context.write(new EmitKey("[" + this.assemblerRoot.getAssemblerList().get(i).getName() + "]", "AsmStats", 0), new EmitValue(1L));
				}
			}
		}

		private static BoaJob asmStatsJob = new AsmStatsJob();

		@Override
		protected void map(final Text key, final BytesWritable value, final Mapper<Text, BytesWritable, EmitKey, EmitValue>.Context context)
				throws IOException {
			try {
				// Parses only the first getLength bytes, because a BytesWritable backing array can
				// be longer than its valid data.
				final GFeature.Genome genome = GFeature.Genome.parseFrom(CodedInputStream.newInstance(value.getBytes(), 0, value.getLength()));
				runJob("Job0", asmStatsJob, genome, context);
			} catch (final Throwable e) {
				// Stores the throwable in lastSeenEx, then fails the task with the record key in
				// the message.
				BoaOutputCommitter.lastSeenEx = e;
				throw new IOException("map failure for key '" + key.toString() + "'", e);
			}
		}

		/**
		 * Logs any failure under the job name before rethrowing it, and reports progress only
		 * after a successful map.
		 */
		private void runJob(final String jobName, final BoaJob job, final GFeature.Genome genome, final Context context) throws Throwable {
			try {
				job.map(genome, context);
			} catch (final Throwable t) {
				LOG.error(jobName + ": " + t.getClass().getName() + " caught", t);
				throw t;
			}

			context.progress();
		}

		@Override
		protected void setup(final Mapper<Text, BytesWritable, EmitKey, EmitValue>.Context context) throws IOException, InterruptedException {
			// The intrinsics are set up before the base class, and cleanup below mirrors this
			// order.
			BoaAstIntrinsics.setup(context);
			super.setup(context);
		}

		@Override
		protected void cleanup(final Mapper<Text, BytesWritable, EmitKey, EmitValue>.Context context) throws IOException, InterruptedException {
			BoaAstIntrinsics.cleanup(context);
			super.cleanup(context);
		}
	}

	static class AssemblyALLBoaCombiner extends BoaCombiner {
		public AssemblyALLBoaCombiner() {
			// Sums the 1s emitted per assembler key, so partial counts of 3 and 4 combine to 7.
			aggregators.put("0::AsmStats", new IntSumAggregator());
		}
	}

	static class AssemblyALLBoaReducer extends BoaReducer {
		public AssemblyALLBoaReducer() {
			aggregators.put("0::AsmStats", new IntSumAggregator());
		}
	}

	/**
	 * Each getter returns a new instance of its nested class.
	 */
	public Mapper getMapper() {
		return new AssemblyALLBoaMapper();
	}

	public BoaCombiner getCombiner() {
		return new AssemblyALLBoaCombiner();
	}

	public BoaReducer getReducer() {
		return new AssemblyALLBoaReducer();
	}
}
