/*
 * Uploads one byte range of a local file as a single part of an OSS multipart upload, run as a
 * Callable. call reads size bytes starting at offset start and sends them with the bucket, object
 * key, upload id and part number through the client from OssClientManager. It stores the returned
 * ETag, reports the outcome to the optional callback with status 1 or 0, and returns itself, so a
 * Future over this task yields the part result.
 */
package com.selbefen.go_play.download;

import android.util.Log;

import com.alibaba.sdk.android.oss.model.PartETag;
import com.alibaba.sdk.android.oss.model.UploadPartRequest;
import com.alibaba.sdk.android.oss.model.UploadPartResult;
import com.selbefen.go_play.callback.PartUploadCallback;
import com.selbefen.go_play.util.OssClientManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * 分片上传，上传每一片文件的线程
 */
public class UploadPartThread implements Callable<UploadPartThread> {
    public static final String TAG = UploadPartThread.class.getName();
    private String bucket;
    private String object;
    private File uploadFile; //要上传的文件
    private String uploadId; //上传id，用于标识一次上传
    /**
     * Stays null until an upload succeeds, unless set through setPartETag.
     */
    private PartETag partETag;
    private int partId; //第几片
    /**
     * Byte offset in uploadFile where this part begins; size is the part length in bytes.
     */
    private long start;
    private int size;
    private PartUploadCallback uploadPartCallback;

    /**
     * 构造上传线程
     * @param bucket 桶名
     * @param object 上传的key
     * @param uploadFile 要上传的文件
     * @param start 要读入第一个字符的位置
     * @param size 从start起读取字节数
     * @param uploadPartCallback 一片上传结束的时候要执行的回调
     */
    public UploadPartThread(String bucket, String object, File uploadFile, String uploadId, int partId, long start, int size, PartUploadCallback uploadPartCallback){
        this.uploadFile = uploadFile;
        this.bucket = bucket;
        this.object = object;
        this.start = start;
        this.size = size;
        this.partId = partId;
        this.uploadId = uploadId;
        this.uploadPartCallback = uploadPartCallback;
    }
    @Override
    public UploadPartThread call() {
        InputStream in = null;
        //上传状态：1成功，0失败
        int status = 0;

        try {
            in = new FileInputStream(uploadFile);
            //从start下标开始读
            in.skip(start);
            // The buffer is allocated at the full part size, so size also bounds the memory each
            // task uses.
            byte[] buffer = new byte[size];
            in.read(buffer);
            //构造分片上传请求
            UploadPartRequest request = new UploadPartRequest(bucket, object, uploadId, partId);
            //设置分片内容
            request.setPartContent(buffer);
            //上传结果返回PartETag
            UploadPartResult result = OssClientManager.getOssClient().uploadPart(request);
            // Pairs this part number with the ETag the server returned for the uploaded bytes.
            partETag = new PartETag(partId,result.getETag());
            // Only reached after the upload returns; any earlier exception leaves status at 0 and
            // partETag unchanged.
            status = 1;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }finally {
            if(null != in) {
                try {
                    //关闭读入流
                    in.close();
                }catch (Exception e){
                    Log.e(TAG, "==关闭读入流失败："+e.getMessage());
                }
            }
            //分片上传结束，通知回调；任何错误都以失败状态返回
            if(null != uploadPartCallback) uploadPartCallback.onPartUploaded(bucket, object, uploadId, partId, partETag, status);

            // Returning from finally means call never throws; on failure the callback gets status
            // 0, and getPartETag returns whatever partETag held before the call, null if it was
            // never set.
            return this;
        }
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public PartETag getPartETag() {
        return partETag;
    }

    public void setPartETag(PartETag partETag) {
        this.partETag = partETag;
    }
}
