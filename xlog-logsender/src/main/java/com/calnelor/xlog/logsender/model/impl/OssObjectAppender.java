/*
 * Uploads payloads to an Aliyun OSS bucket from the worker of AsyncObjectAppender and builds https
 * URLs for stored keys. The client is created once in the constructor from Option, which picks the
 * internet or intranet endpoint through isInternet.
 */
package com.calnelor.xlog.logsender.model.impl;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.auth.CredentialsProvider;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;

import java.io.ByteArrayInputStream;

import lombok.Data;

public class OssObjectAppender extends AsyncObjectAppender {

    private final Option option;
    private final OSSClient ossClient;

    public OssObjectAppender(final int queueSize, final Option option) {
        super(queueSize);

        this.option = option;

        final CredentialsProvider credentialsProvider = new DefaultCredentialProvider(this.option.getAccessKeyId(), this.option.getSecretAccessKey());
        this.ossClient = new OSSClient(this.option.isInternet() ? this.option.getInternetEndPoint() : this.option.getIntranetEndPoint(), credentialsProvider, new ClientConfiguration());
    }

    @Override
    protected void doSend(final Payload payload) {
        final ObjectMetadata objectMetadata = new ObjectMetadata();
        // Metadata is left empty, so OSS applies its defaults for content type and other headers;
        // the whole payload is held in memory as a byte stream.
        final PutObjectRequest putObjectRequest = new PutObjectRequest(option.getBucketName(), payload.getKey(), new ByteArrayInputStream(payload.getData()), objectMetadata);
        ossClient.putObject(putObjectRequest);
    }

    @Override
    protected String calcUrl(String key) {
        // Always uses the internet endpoint, even when uploads go through the intranet one, and
        // joins the bucket, that endpoint and the key as a virtual-host style address.
        return String.format("https://%s.%s/%s", option.getBucketName(), option.getInternetEndPoint(), key);
    }

    @Data
    public static class Option {
        private String intranetEndPoint;
        private String internetEndPoint;
        private String bucketName;
        private String accessKeyId;
        private String secretAccessKey;
        private boolean isInternet = false;
    }
}
