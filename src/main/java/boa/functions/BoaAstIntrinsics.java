/*
 * Task hooks. setup passes the job configuration to BoaGenomeIntrinsics, and cleanup closes its
 * assembler reader.
 */
package boa.functions;

import java.io.IOException;

import org.apache.hadoop.mapreduce.JobContext;

public class BoaAstIntrinsics {
	public static void setup(final JobContext context) {
		BoaGenomeIntrinsics.conf = context.getConfiguration();
	}

	public static void cleanup(final JobContext context) throws IOException {
		BoaGenomeIntrinsics.close();
	}
}
