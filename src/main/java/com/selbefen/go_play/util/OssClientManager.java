/*
 * Lazily builds one shared OSS client from the endpoint, key pair and limits in OssConfig, then
 * returns that same instance on later calls. The context is read from the application once, when
 * the class loads; if it was null then, every call returns null.
 */
package com.selbefen.go_play.util;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.OssConfig;

public class OssClientManager {
	private static OSSClient ossClient = null;
	private static Context context = MyApplication.getInstance();

	public static OSSClient getOssClient() {
		if (context == null) {
			return null;
		}
		if (ossClient == null) {
			// 加载阿里云Oss
			// 明文设置secret的方式保存密钥
			OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(
					OssConfig.accessKeyId, OssConfig.accessKeySecret);
			ClientConfiguration conf = new ClientConfiguration();
			// Both timeouts are in milliseconds, 15 seconds each.
			conf.setConnectionTimeout(15000);
			conf.setSocketTimeout(15000);
			conf.setMaxConcurrentRequest(OssConfig.maxConcurrentTasks); // 最大并发请求数
			conf.setMaxErrorRetry(OssConfig.maxRetryCount); // 失败后最大重试次数

			ossClient = new OSSClient(context, OssConfig.endpoint, credentialProvider, conf);
		}
		return ossClient;
	}
}
