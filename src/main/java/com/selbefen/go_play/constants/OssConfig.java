/*
 * Holds the endpoint, credentials, bucket and upload limits for an Aliyun OSS client as public
 * mutable statics, read wherever uploads are set up.
 */
package com.selbefen.go_play.constants;

public class OssConfig {
    /** 阿里云配置信息，需根据实际需求修改 */
    public static String endpoint = "http://oss-cn-beijing.aliyuncs.com";
    public static String accessKeyId = "YOUR_ACCESS_KEY_ID";
    public static String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
    public static String bucketName = "go-play";
    /**
     * 指定上传文件最大多少，单位字节
     */
    public static int maxFileSize = 5 * 1024 * 1024;
    /**
     * 指定上传任务管理器最大可以多少个任务并发执行，超过最大个数的任务将在执行队列中等待
     */
    public static int maxConcurrentTasks = 5;
    /**
     * 指定上传断网重试次数
     */
    public static int maxRetryCount = 5;

    /**
     * 指定上传断网重试间隔，单位：秒
     */
    public static int retryIntervalSeconds = 3;

    public static int maxFileCount = 10;
}
