package com.selbefen.go_play.callback;

import com.alibaba.sdk.android.oss.model.PartETag;

/**
 * 上传回调
 */
public interface PartUploadCallback {

    /**
     * Called once per uploaded part; partNumber counts within parts, and partETag is what
     * completing the multipart upload needs.
     */
    void onPartUploaded(String bucketName, String objectKey, String uploadId, int partNumber,
                        PartETag partETag, int parts);


}
