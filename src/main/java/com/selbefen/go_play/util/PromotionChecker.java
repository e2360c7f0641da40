/*
 * Asks the server whether a promotion is running and stores the answer as a boolean preference. It
 * returns early unless a network is available and the stored login flag is set. It then sends the
 * source tag and stored user ID asynchronously. The response callback parses the top-level code
 * and, on success, compares the promotion end time with the current time.
 */
package com.selbefen.go_play.util;

import android.content.Context;

import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class PromotionChecker {

    public static void checkPromotion(final Context context) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return;
        }

        boolean isLogin=PrefUtil.getBoolean2(context,"islogin",false);
        if (!isLogin){
            return;
        }
        List<BasicNameValuePair> paramList=new ArrayList<BasicNameValuePair>();
        paramList.add(new BasicNameValuePair("from","1gospaceapp"));
        // An absent user ID is sent as an empty string rather than skipping the request.
        String uid = PrefUtil.getString2(context,"uploadUserId","");
        paramList.add(new BasicNameValuePair("uid",uid));
        HttpHelper.requestAsync(MyApplication.getInstance().getGetAct(), paramList, new HttpHelper.ResponseCallback() {
            @Override
            public void responseBack(String val) {
                Map<String, Object> mapRes = JsonUtil.parseJsonToMap(val);
                if (mapRes!=null){
                    // Only code 1 changes state; the other listed codes just log, and unlisted
                    // codes do nothing, leaving the stored flag as it was.
                    int code=(int)mapRes.get("code");
                    switch (code){
                        case -1:
                            LogUtil.error("来源错误（from值错误）");
                            break;
                        case -2:
                            LogUtil.error("提交方式错误");
                            break;
                        case -3:
                            LogUtil.error("参数错误");
                            break;
                        case 0:
                            LogUtil.error("获取促销活动信息失败");
                            break;
                        case 1:
                            LogUtil.error("获取促销活动信息成功");
                            Map<String, Object> data = JsonUtil.parseDataToMap(val);
                            // end_time must arrive as a numeric string in seconds, matching
                            // DateUtils.currentTimeSeconds. For example, end_time "100" with the
                            // current time at 100 counts as ended, since the test is >=.
                            Long endTime=Long.valueOf((String)data.get("end_time"));
                            // 活动已结束则关闭促销标记
                            if (Long.valueOf(DateUtils.currentTimeSeconds())>=endTime){
                                PrefUtil.putBoolean(context,AppConfig.switchEnabledKey,false);
                            }else {
                                PrefUtil.putBoolean(context,AppConfig.switchEnabledKey,true);
                            }
                            break;
                        case 4027:
                            LogUtil.error("用户id不能为空");
                            break;

                    }
                }

            }
        });
    }
}
