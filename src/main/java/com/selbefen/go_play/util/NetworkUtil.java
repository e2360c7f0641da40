/*
 * Answers connectivity questions through ConnectivityManager and reads the carrier through
 * TelephonyManager. Each network check treats a missing active network as false.
 */
package com.selbefen.go_play.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {
   /**
	 * 获取活动的网络信息对象
	 * 
	 * @param
	 * @return NetworkInfo
	 */
   private static NetworkInfo getActiveNetworkInfo(Context context) {
	   ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	   return cm.getActiveNetworkInfo();
   }

   /**
	 * 判断是否有网络连接
	 * 
	 * @param
	 * @return boolean
	 */
   public static boolean isNetworkAvailable(Context context){
	   NetworkInfo info = getActiveNetworkInfo(context);
	   // Available only means a connection is possible; isNetworkConnected is the stricter test
	   // for a live link.
	   return info != null && info.isAvailable();
   }

   /**
	 * 判断网络是否连接
	 * 
	 * @param
	 * @return
	 */
   public static boolean isNetworkConnected(Context context){
	   NetworkInfo info = getActiveNetworkInfo(context);
	   return info != null && info.isConnected();
   }

   /**
    * 判断Wifi网络是否可用
	*
	* @param
	* @return boolean
	*/
   public static boolean isWifiConnected(Context context){
	   ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	   if (connectivityManager==null || connectivityManager.getActiveNetworkInfo()==null){
		   return false;
	   }
	   // Checks only the type of the active network, not whether it is connected.
	   return connectivityManager.getActiveNetworkInfo().getType() == (ConnectivityManager.TYPE_WIFI);
   }

	/**
	 * 获取运营商名字
	 *
	 * @param
	 * @return
	 */
	public static String getOperatorName(Context context){
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		LogUtil.error("SubscriberId"+manager.getSubscriberId());
		// Returns null when getSubscriberId gives null; otherwise returns the registered network
		// operator's display name.
		return manager.getSubscriberId()!=null?manager.getNetworkOperatorName():null;
	}

	/**
	 * 是否是中国三大运营商提供的服务
	 *
	 * @param
	 * @return
	 */
	public static boolean isChineseOperator(Context context){
		String operatorName = getOperatorName(context);
		LogUtil.error("NetworkOperatorName:"+operatorName);
		// A null name gives false, since equals on a constant never matches null. Any name other
		// than these three fixed strings also gives false.
		return "中国联通".equals(operatorName) || "中国移动".equals(operatorName) || "中国电信".equals(operatorName);
	}
}
