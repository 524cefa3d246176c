/*
 * Plain stand-in for the AWS Mobile SDK's AbstractKinesisRecorder (aws-android-sdk-kinesis, not
 * served here; the Firehose service is not rebuilt). Each saved record is kept as a file in the
 * recorder's folder until submitAllRecords() takes it into the folder "submitted" (nothing is
 * sent).
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class AbstractKinesisRecorder {
    private static final String RECORD_SUFFIX = ".record";

    private final File mDirectory;
    private long mSequence;

    /**
     * @param directory the folder that keeps the saved records.
     */
    protected AbstractKinesisRecorder(File directory) {
        mDirectory = directory;
    }

    /**
     * Saves one record for the stream: a file whose first line is the stream name, the rest the
     * data.
     */
    public synchronized void saveRecord(String data, String streamName) {
        if (!mDirectory.isDirectory() && !mDirectory.mkdirs()) {
            throw new AmazonClientException("Cannot create " + mDirectory);
        }
        File file = new File(mDirectory, String.format("%013d-%06d%s", System.currentTimeMillis(), mSequence++, RECORD_SUFFIX));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write((streamName + "\n" + data).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AmazonClientException("Error saving record", e);
        }
    }

    /**
     * Takes every saved record out of the folder into "submitted", oldest first.
     */
    public synchronized void submitAllRecords() {
        File[] files = mDirectory.listFiles((dir, name) -> name.endsWith(RECORD_SUFFIX));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        File submitted = new File(mDirectory, "submitted");
        for (File file : files) {
            if (!submitted.isDirectory() && !submitted.mkdirs() || !file.renameTo(new File(submitted, file.getName()))) {
                throw new AmazonClientException("Error submitting record " + file);
            }
        }
    }
}
