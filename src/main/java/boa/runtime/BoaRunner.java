/*
 * Shared command-line and job setup for Boa programs, which still have to supply Tool's run.
 * Options are built once in a static block, and parseArgs checks arguments against them. job
 * configures input and output paths and EmitKey/EmitValue map output. It also sets
 * BoaOutputFormat, whose committer logs job aborts.
 */
package boa.runtime;

import boa.io.BoaOutputCommitter;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;

public abstract class BoaRunner extends Configured implements Tool {
	private static final Options options = new Options();

	static {
		addOption("r", "robust", null, "let failed map tasks not fail the job");
		addOption("j", "job", "N", "link the Hadoop job ID to job number N");
		addOption("a", "ast", "DIR", "AST directory");
		addOption("c", "comments", "DIR", "comments directory");
		addOption("p", "profile", null, "profile the map tasks");
		addOption("b", "block", null, "wait for the job and print its progress");
	}

	private static void addOption(final String opt, final String longOpt, final String argName, final String description) {
		// hasArg follows argName, so -r, -p and -b are flags, while -j, -a and -c each take one
		// value.
		final Option option = new Option(opt, longOpt, argName != null, description);
		option.setArgName(argName);
		options.addOption(option);
	}

	protected static Options getOptions() {
		return options;
	}

	protected CommandLine parseArgs(final String[] args, final String usage) {
		try {
			// Arguments that are not options are left in the CommandLine's args. For "-b -j 7 in
			// out", those are in and out.
			return new DefaultParser().parse(options, args);
		} catch (final ParseException e) {
			System.err.println(e.getMessage());
			printHelp(usage);
			// printHelp ends the JVM, so callers never actually receive this null.
			return null;
		}
	}

	protected void printHelp(final String usage) {
		// The header uses the subclass's simple name, so in AssemblyALL it starts "AssemblyALL
		// [options] ".
		new HelpFormatter().printHelp(getClass().getSimpleName() + " [options] " + usage, options);
		// Exits with status 1, so a usage error ends the program as a failure.
		System.exit(1);
	}

	public Job job(final Path[] in, final Path out, final boolean robust) throws IOException {
		final Job job = Job.getInstance(getConf());
		FileInputFormat.setInputPaths(job, in);
		FileOutputFormat.setOutputPath(job, out);
		job.setMapOutputKeyClass(EmitKey.class);
		// Set explicitly because the map output types differ from the Text/NullWritable lines the
		// reducer writes.
		job.setMapOutputValueClass(EmitValue.class);
		job.setOutputFormatClass(BoaOutputFormat.class);
		if (robust)
			job.getConfiguration().setInt("mapreduce.map.failures.maxpercent", 100);
		return job;
	}

	/**
	 * Swapping in this committer routes job aborts through BoaOutputCommitter.abortJob.
	 */
	public static class BoaOutputFormat extends TextOutputFormat<Text, NullWritable> {
		@Override
		public OutputCommitter getOutputCommitter(final TaskAttemptContext context) throws IOException {
			return new BoaOutputCommitter(getOutputPath(context), context);
		}
	}
}
