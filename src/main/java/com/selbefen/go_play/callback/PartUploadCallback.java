package com.selbefen.go_play.callback;

import com.alibaba.sdk.android.oss.model.PartETag;

/**
 * 上传回调
 */
public interface PartUploadCallback {

    /**
     * Called once per part, uploaded or not; status is 1 when the part was uploaded and 0 when it
     * failed, and partETag is what completing the multipart upload needs.
     */
    void onPartUploaded(String bucketName, String objectKey, String uploadId, int partNumber,
                        PartETag partETag, int status);


}
