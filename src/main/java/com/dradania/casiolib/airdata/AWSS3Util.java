/*
 * Builds, on first use, one chain of AWS objects and keeps each in a static field for reuse: a
 * Cognito caching credentials provider, an S3 client that signs with it, and a TransferUtility
 * that drives that client. getTransferUtility is the only public entry point. It asks getS3Client
 * for the client, which in turn asks getCredentialsProvider, so the whole chain is created from
 * the first caller's context.
 */
package com.dradania.casiolib.airdata;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

/**
 * The Class AWSS3Util.
 */
public final class AWSS3Util {

    /**
     * AWSS3のプールID
     */
    private static final String AWSS3_POOL_ID = "XXXXXXXXXX_XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";

    /** Mobile Connectorsへのアクセスクライアント */
    private static AmazonS3Client mS3Client = null;

    /** AWSの認証情報 */
    private static CognitoCachingCredentialsProvider mCredentialsProvider = null;

    /** TransferUtility */
    private static TransferUtility mTransferUtility = null;

    /**
     * Instantiates a new AWSS3 util.
     */
    private AWSS3Util() {
    }

    /**
     * TransferUtilityを取得する.
     * @param context
     * @return TransferUtility
     */
    public static TransferUtility getTransferUtility(Context context) {
        if (mTransferUtility == null) {
            // Both arguments use the application context, so the cached static object keeps that
            // rather than whatever narrower context the caller passed.
            mTransferUtility = new TransferUtility(getS3Client(context.getApplicationContext()),
                    context.getApplicationContext());
        }
        return mTransferUtility;
    }

    /**
     * S3クライアントの取得.
     *
     * @param context コンテキスト
     * @return the s3 client
     */
    private static AmazonS3Client getS3Client(Context context) {
        if (mS3Client == null) {
            mS3Client = new AmazonS3Client(getCredentialsProvider(context.getApplicationContext()));
            // The region matches the one given to the credentials provider. It is set only at
            // creation, so later calls return the client unchanged.
            mS3Client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
        }
        return mS3Client;
    }

    /**
     * AWSの認証情報の取得.
     *
     * @param context コンテキスト
     * @return the credentials provider
     */
    private static CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {
        if (mCredentialsProvider == null) {
            // Once created, later calls ignore their context argument and return this provider, so
            // the pool ID and region here are fixed for the life of the process.
            mCredentialsProvider = new CognitoCachingCredentialsProvider(context.getApplicationContext(),
                    AWSS3_POOL_ID, Regions.AP_NORTHEAST_1);
        }
        return mCredentialsProvider;
    }

}
