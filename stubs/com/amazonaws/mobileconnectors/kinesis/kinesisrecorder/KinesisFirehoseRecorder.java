/*
 * Plain stand-in for the AWS Mobile SDK's KinesisFirehoseRecorder (aws-android-sdk-kinesis, not
 * served here; the Firehose service is not rebuilt). Records are kept in a folder
 * "kinesis_firehose_recorder" inside the given directory until submitAllRecords() takes them.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;

public class KinesisFirehoseRecorder extends AbstractKinesisRecorder {
    private static final String FOLDER_NAME = "kinesis_firehose_recorder";

    public KinesisFirehoseRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        super(new File(directory, FOLDER_NAME));
    }
}
