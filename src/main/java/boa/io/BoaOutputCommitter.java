/*
 * Output committer that also records, per job number, the Hadoop job ID and any abort. It appends
 * tab-separated lines to a shared local file.
 */
package boa.io;

import java.io.FileWriter;
import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;

public class BoaOutputCommitter extends FileOutputCommitter {
	/**
	 * Static, so one value is shared by the whole JVM. On abort it is printed through toString,
	 * which gives the class name and message, or "null" if unset.
	 */
	public static Throwable lastSeenEx = null;

	public BoaOutputCommitter(final Path output, final TaskAttemptContext context) throws IOException {
		super(output, context);
	}

	@Override
	public void abortJob(final JobContext context, final JobStatus.State runState) throws IOException {
		// The parent cleanup runs first, so a failure there skips the log line.
		super.abortJob(context, runState);
		// When the key is absent, the value defaults to 0 and no line is written.
		final int jobId = context.getConfiguration().getInt("boa.hadoop.jobid", 0);
		if (jobId > 0)
			appendJobLine(jobId + "\terror\t" + lastSeenEx);
	}

	public static void setJobID(final String id, final int jobId) throws IOException {
		appendJobLine(jobId + "\thadoop_id\t" + id);
	}

	// Job numbers and what became of them go to the file "jobs" in the working directory.
	private static void appendJobLine(final String line) throws IOException {
		// Append mode creates the file if needed. Each call opens and closes it again, and the
		// relative name resolves against the JVM's working directory.
		try (final FileWriter writer = new FileWriter("jobs", true)) {
			writer.write(line + "\n");
		}
	}
}
