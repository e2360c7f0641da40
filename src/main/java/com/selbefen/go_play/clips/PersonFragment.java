/*
 * Shows the user's profile screen: an avatar with a blurred copy as the background, a country
 * line, an account line, and rows that open other screens. Profile text comes first from
 * preferences and the avatar from the single file head.jpg under avatarDir, through
 * loadCachedProfile called from init. When those are missing and a login key is held,
 * fetchUserInfo posts to the server, stores country, email and mobile in preferences, and
 * downloads the photo into that same file. Changing the avatar is a chain of activity results: the
 * chooser dialog starts the gallery (request 1) or, once camera permission is held, the camera
 * (request 2); both results go to cropImage (request 3), whose bitmap is saved to head.jpg, queued
 * for upload and shown. loginMd5, the head.jpg path and the preference keys are the state these
 * steps share, and onResume refetches once each time the "into" preference is set.
 */
package com.selbefen.go_play.clips;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.AboutNewActivity;
import com.selbefen.go_play.activity.AdviceContactUsActivity;
import com.selbefen.go_play.activity.AdviceWebtutorialActivity;
import com.selbefen.go_play.activity.LoginActivity;
import com.selbefen.go_play.activity.NewFunctionActivity;
import com.selbefen.go_play.activity.OpinionActivity;
import com.selbefen.go_play.activity.core.BaseFragment;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.download.DownloadRequestCallBack;
import com.selbefen.go_play.util.BlurUtils;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.JsonUtil;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.PromotionChecker;
import com.selbefen.go_play.util.SDCardHelper;
import com.selbefen.go_play.util.ToastUtil;
import com.selbefen.go_play.widget.CircleImageView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * getRootView supplies the layout and init binds the views; both override BaseFragment hooks, and
 * onCreateView leaves view creation to the base class.
 */
public class PersonFragment extends BaseFragment {

    /**************上下文***************/
    private Context appContext;
    /**
     * Set in onCreate from the host activity's Application, which must be a MyApplication for the
     * cast to succeed.
     */
    private MyApplication app;

    /**************下载文件***************/
    private DownloadManager downloadManager;

    /*************权限对话框*************/
    private Dialog permissionDialog;

    /**************界面管理***************/
    private TextView tipsText; // 提示
    private TextView countryText; //国家
    private TextView accountText; //账号
    /**
     * Receives the avatar bitmap from the cache, the download or the crop; each of those paths
     * also blurs the same bitmap into backgroundLayout.
     */
    private CircleImageView avatarView;//改变后的头像
    /**
     * Set to INVISIBLE whenever an avatar bitmap is shown in avatarView.
     */
    private ImageView personImage; //原始头像
    private RelativeLayout backgroundLayout; //模糊的背景
    private RelativeLayout newFunctionLayout; //第一个
    private RelativeLayout feedbackLayout; //第二个
    private RelativeLayout aboutLayout; //第三个
    private RelativeLayout contactLayout; //第三个
    private RelativeLayout tutorialLayout; //第四个
    private LinearLayout tipsLayout;

    /**
     * Map built from the response's data part; the code reads the keys photo, nickname, country,
     * email and mobile from it.
     */
    private Map<String, Object> userData;
    private String responseBody;
    /**
     * A new instance is made on each fetch and reused by the nested avatar download in the same
     * callback.
     */
    private HttpUtils httpUtils;
    /**
     * Empty, not null, when no login is stored, because it is read with a default of "". Emptiness
     * gates the profile fetch and switches an avatar tap between the login prompt and the photo
     * chooser.
     */
    private String loginMd5;
    /**
     * Ends in a slash, so avatarDir + "head.jpg" names the one avatar file used by the cache
     * check, the download, the camera output, the crop save and the upload.
     */
    private static String avatarDir = Environment.getExternalStorageDirectory()
            + "/com.selbefen.goplay/myHead/" ;
    private String tempPath = "/com.selbefen.goplay/temp";
    /**
     * Set to the camera output file by startCamera and replaced by the image being cropped in
     * cropImage.
     */
    private Uri imageUri;

    /**
     * The chooser view, dialog and window are rebuilt on every showPhotoChooser call;
     * onActivityResult dismisses photoDialog after each of requests 1 to 3.
     */
    View photoChooseView;
    Dialog photoDialog;
    Window photoDialogWindow;
    /**
     * Request code sent with the camera permission request and matched again in
     * onRequestPermissionsResult.
     */
    private int cameraPermissionRequest = 198;
    private int fallbackCode = 6;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtil.debug("PersonFragment------------onAttach");
        appContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.debug("PersonFragment------------onCreate");
        app = (MyApplication) getActivity().getApplication();
        downloadManager = app.getDownloadManager();
        // Read once here; onResume reads it again only when the "into" preference is set.
        loginMd5= PrefUtil.getString2(getActivity(),"LoginMd5","");

    }


    /**
     * Posts "from" and the login md5 to the user info URL. The response is parsed twice: the data
     * part into userData for the fields, and the whole body for code.
     */
    private void fetchUserInfo() {
        String userInfoUrl = MyApplication.getInstance().getUserInfo();
        LogUtil.error("url_info----" + userInfoUrl);
        RequestParams params = new RequestParams();
        params.addBodyParameter("from", "YOUR_APP_FROM_ID");
        // Logs only whether the md5 is present, not its value.
        LogUtil.error("personmd5----" + (TextUtils.isEmpty(loginMd5) ? "empty" : "set"));
        params.addBodyParameter("md5", loginMd5);
        httpUtils = new HttpUtils();
        // Limits, in milliseconds, how long a cached response may be reused by this HttpUtils
        // instance.
        httpUtils.configCurrentHttpCacheExpiry(5000);
        httpUtils.send(HttpRequest.HttpMethod.POST, userInfoUrl, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                responseBody = responseInfo.result.toString();
                userData = JsonUtil.parseDataToMap(responseBody);


                LogUtil.error("result" + responseBody);
                // Concatenating with "" turns a missing code into the text "null". For example, a
                // body without a code key gives "null", which is not "0", so it takes the update
                // branch.
                String code = "" + JsonUtil.parseJsonToMap(responseBody).get("code");
                LogUtil.error("code" + code);
                // A code of "0" is treated as no data, and no view or preference is touched.
                if (code.equals("0")) {
                    LogUtil.error("没有获取到数据");
                } else {
                    LogUtil.error("走了code=1");
                    // A missing key gives an empty string, like an empty photo field.
                    String faceImageurl = userData.get("photo") == null ? "" : "" + userData.get("photo");
                    LogUtil.error("faceImageurl---" + faceImageurl);
                    if (TextUtils.isEmpty(faceImageurl)) {
                        LogUtil.error("服务器头像为空");
                    } else {
                        // An existing, decodable head.jpg takes priority: the server photo is
                        // downloaded only when the file is missing or cannot be decoded, and this
                        // branch does not display the cached file.
                        Bitmap cachedAvatar = BitmapFactory.decodeFile(avatarDir + "head.jpg");
                        if (cachedAvatar != null) {
                            LogUtil.error("里面有头像");
                        } else {
                            // Writes to the same path the cache check reads, so the next
                            // loadCachedProfile finds the downloaded photo.
                            httpUtils.download(faceImageurl, avatarDir + "head.jpg", new RequestCallBack<File>() {
                                @Override
                                public void onSuccess(ResponseInfo<File> fileInfo) {
                                    // Decodes the file the download just wrote, then shows it the
                                    // same way loadCachedProfile does.
                                    Bitmap faceImage = BitmapFactory.decodeFile(avatarDir + "head.jpg");
                                    BitmapDrawable faceDrawable = new BitmapDrawable(faceImage);
                                    avatarView.setImageDrawable(faceDrawable);
                                    backgroundLayout.setBackground(BlurUtils.blur(faceImage, getActivity()));
                                    personImage.setVisibility(View.INVISIBLE);

                                }

                                @Override
                                public void onFailure(HttpException e, String s) {

                                }
                            });
                        }
                    }

                    // A missing nickname becomes the text "null"; the value is only logged.
                    String nickName = "" + userData.get("nickname");
                    LogUtil.error("nickname---" + nickName);
                    // A missing country is stored as "". loadCachedProfile treats an empty country
                    // as a profile never loaded, so it fetches again on the next start.
                    String country = userData.get("country") == null ? "" : "" + userData.get("country");
                    PrefUtil.putString(getActivity(), "Country", country);
                    LogUtil.error("country---" + country);
                    String email = userData.get("email") == null ? "" : "" + userData.get("email");
                    PrefUtil.putString(getActivity(), "Email", email);
                    LogUtil.error("email---" + email);
                    String mobile = userData.get("mobile") == null ? "" : "" + userData.get("mobile");
                    PrefUtil.putString(getActivity(), "Mobile", mobile);
                    LogUtil.error("mobile---" + mobile);

                    countryText.setText(country);

                    if (email.contains("@")) {
                        LogUtil.error("第一次走了这里email");
                        accountText.setText(email);
                    } else {
                        LogUtil.error("第一次走了这里mobile");
                        accountText.setText(mobile);
                    }
                }
            }


            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });

    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view; this override adds nothing to it.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.debug("PersonFragment------------onActivityCreated");

    }

    @Override
    public View getRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        return inflater.inflate(R.layout.personalfragment_layout, container, false);
    }

    /**
     * Two cases, chosen by whether head.jpg decodes. With an avatar, it shows the stored fields
     * and fetches only when no country is stored and a login key exists. Without one, it needs a
     * network and a login key, then shows stored fields if a country is stored and otherwise
     * fetches. In that second case stored text is shown without any fetch, so the avatar stays as
     * the default image.
     */
    private void loadCachedProfile(){
        Bitmap faceImage = BitmapFactory.decodeFile(avatarDir + "head.jpg");

        // A file that exists but cannot be decoded counts as no avatar.
        if (BitmapFactory.decodeFile(avatarDir + "head.jpg") != null) {
            String country = PrefUtil.getString2(getActivity(), "Country", "");
            String email = PrefUtil.getString2(getActivity(), "Email", "");
            String mobile = PrefUtil.getString2(getActivity(), "Mobile", "");

            // An empty stored country is the sign that the profile preferences were never filled.
            if (TextUtils.isEmpty(country)){
                if (TextUtils.isEmpty(loginMd5)){
                    LogUtil.error("personmd5为空，初始化不请求网络");
                }else {
                    LogUtil.error("初始化=======");
                    fetchUserInfo();
                }
            } else{

                countryText.setText(country);
            }

            LogUtil.error("email----" + email+"-----mobile----"+mobile);
            // Same email-or-mobile rule as in fetchUserInfo.
            if (email.contains("@")){
                LogUtil.error("走了这里email");
                accountText.setText(email);
            }else{
                LogUtil.error("走了这里mobile");
                accountText.setText(mobile);
            }

            BitmapDrawable faceDrawable = new BitmapDrawable(faceImage);
            avatarView.setImageDrawable(faceDrawable);
            backgroundLayout.setBackground(BlurUtils.blur(faceImage, getActivity()));
            personImage.setVisibility(View.INVISIBLE);
        }else {
            LogUtil.error("SD卡里面没有头像");
            // The network check applies only in the branch without a cached avatar; the branch
            // above may fetch without it.
            if (isNetworkAvailable(getActivity())) {

                if (TextUtils.isEmpty(loginMd5)){
                    LogUtil.error("personmd5为空，SD卡里面没有头像,初始化不请求网络");
                }else {
                    LogUtil.error("初始化=======");
                    String country = PrefUtil.getString2(getActivity(), "Country", "");
                    String email = PrefUtil.getString2(getActivity(), "Email", "");
                    String mobile = PrefUtil.getString2(getActivity(), "Mobile", "");
                    if (!TextUtils.isEmpty(country) ){
                        LogUtil.error("email----" + email+"-----mobile----"+mobile);
                        countryText.setText(country);
                        if (email.contains("@")){
                            LogUtil.error("走了这里email");
                            accountText.setText(email);
                        }else{
                            LogUtil.error("走了这里mobile");
                            accountText.setText(mobile);
                        }
                    } else{
                        fetchUserInfo();
                    }
                }
            }else {
                // Offline with no cached avatar, only a toast appears and the profile views keep
                // their layout defaults.
                ToastUtil.showToast(getActivity(), R.string.device_net_work);
            }
        }

    }

    @Override
    public void init(View view) {
        accountText = view.findViewById(R.id.tv_usernumber);
        avatarView = view.findViewById(R.id.avatarIv);
        backgroundLayout = view.findViewById(R.id.rl_background);
        countryText = view.findViewById(R.id.tv_cuntryname);
        newFunctionLayout = view.findViewById(R.id.rl_per_one);
        feedbackLayout = view.findViewById(R.id.rl_per_two);
        aboutLayout = view.findViewById(R.id.rl_per_three);
        contactLayout = view.findViewById(R.id.rl_per_three1);
        tutorialLayout = view.findViewById(R.id.rl_per_four);
        tipsLayout= view.findViewById(R.id.personal_tipss);
        tipsText= view.findViewById(R.id.tv_tipss);
        personImage= view.findViewById(R.id.iv_person);

        // Must run after every findViewById above, because it writes to these views and may start
        // a fetch whose callback writes to them too.
        loadCachedProfile();

        newFunctionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the new-function screen needs a network; offline, only a toast is shown.
                if (isNetworkAvailable(getActivity()))
                {
                    startActivity(new Intent(getActivity(),NewFunctionActivity.class));
                    // Once set, this flag makes onResume hide the tips badge from then on.
                    PrefUtil.putBoolean(getActivity(),"newfunction",true);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.about_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable(getActivity()))
                {
                    startActivity(new Intent(getActivity(),OpinionActivity.class));
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.about_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The about screen and the tutorial screen open without a network check.
                startActivity(new Intent(getActivity(),AboutNewActivity.class));
            }
        });

        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable(getActivity()))
                {
                    startActivity(new Intent(getActivity(),AdviceContactUsActivity.class));
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.about_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

        tutorialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(),AdviceWebtutorialActivity.class));
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a login key, a dialog is shown instead of the chooser. The button
                // labelled by dilaog_button_yes opens LoginActivity, and the one labelled by
                // dilaog_button_no only dismisses the dialog.
                if (TextUtils.isEmpty(loginMd5)){
                    // Built on the attached context; setCancelable(false) leaves the buttons as
                    // the only way to close it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle(getActivity().getString(R.string.app_name));
                    builder.setMessage(getActivity().getString(R.string.setting_login));
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setCancelable(false);
                    builder.setNegativeButton(getActivity().getString(R.string.dilaog_button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                        }
                    }).setPositiveButton(getActivity().getString(R.string.dilaog_button_no),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }else {
                    showPhotoChooser();
                }


            }
        });
    }

    /**
     * Returns true as soon as any network reports CONNECTED. A missing ConnectivityManager, a null
     * array or an empty array gives false.
     */
    private boolean isNetworkAvailable(Context context){
        ConnectivityManager connectivityManager= (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager==null)
        {
            return false;
        }
        else
        {
            NetworkInfo[] networkInfos= connectivityManager.getAllNetworkInfo();
            if (networkInfos!=null)
            {
                for (int i=0;i<networkInfos.length;i++)
                {
                    if (networkInfos[i].getState()==NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    private void showPhotoChooser()
    {
        // Three buttons: gallery, camera, and dismiss, which cancels the dialog.
        photoChooseView = getActivity().getLayoutInflater().inflate(R.layout.photo_choose_dialog, null);
        photoChooseView.findViewById(R.id.photo_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGallery();
            }
        });
        photoChooseView.findViewById(R.id.cemra_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
        photoChooseView.findViewById(R.id.dissmis_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.cancel();
            }
        });

        // The dialog is created after its buttons are wired; their listeners read photoDialog only
        // when clicked, by which time it is assigned.
        photoDialog = new Dialog(appContext, R.style.transparentFrameWindowStyle);
        photoDialog.setContentView(photoChooseView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        photoDialogWindow = photoDialog.getWindow();
        photoDialogWindow.setWindowAnimations(R.style.main_menu_animstyle);

        // Full width, wrap-content height, x offset 0 and y offset set to the display height. The
        // edited attributes are passed back through onWindowAttributesChanged before show.
        WindowManager.LayoutParams lp = photoDialogWindow.getAttributes();
        lp.x = 0;
        lp.y = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        photoDialog.onWindowAttributesChanged(lp);
        photoDialog.setCanceledOnTouchOutside(true);
        photoDialog.show();

    }

    /**
     * Without the camera permission, it asks for it and returns; onRequestPermissionsResult then
     * starts the camera if the user grants it.
     */
    private void openCamera() {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraPermissionRequest);
        } else {
            startCamera();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera request is handled here; other codes are left to the base class call
        // above.
        if (requestCode == cameraPermissionRequest){

            // 请求被取消时结果数组为空
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                // Denial, or a cancelled request, leads to a dialog whose positive button opens
                // this app's system settings page.
                showPermissionDialog(getString(R.string.camera_permission_set));
            }
        }
    }

    private void showPermissionDialog(String msg) {
        // The builder is created on every call, but it is used only while permissionDialog is
        // still null.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(appContext, R.style.AlertDialog));
        if (permissionDialog == null) {
            permissionDialog = builder
                    .setCancelable(false)
                    .setMessage(msg)
                    .setNegativeButton(R.string.dilaog_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionDialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.PersonalFragment_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openAppSettings();
                        }
                    }).create();
        }
        // The isShowing check keeps repeated denials from stacking a second show of the same
        // dialog.
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI makes the settings screen open on this app's own details page.
        Uri uri = Uri.parse("package:" + appContext.getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * 调用照相机
     */
    private void startCamera()
    {
        // The directory must exist before the camera app is asked to write head.jpg into it.
        SDCardHelper.ensureDirectory(avatarDir);
        Intent cameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        File imageFile = new File(avatarDir,
                "head.jpg");
        imageUri = Uri.fromFile(imageFile);
        // The camera writes the full image to this file instead of returning it, so the request 2
        // branch reads head.jpg rather than the result intent.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Request code 2 routes the result to the camera branch of onActivityResult.
        startActivityForResult(cameraIntent, 2);
        LogUtil.info("走了调用相机拍照");

    }

    /**
     * 调用系统相册
     */
    private void pickFromGallery()
    {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 1 routes the picked image's URI to the gallery branch of onActivityResult.
        startActivityForResult(intent, 1);
        LogUtil.info("走了相册里取照片");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code dismisses the chooser dialog whatever the result code was. Requests 1
        // and 2 hand a URI to cropImage, and request 3 takes the cropped bitmap.
        switch (requestCode) {
            case 1:
                LogUtil.error("resultCode1---"+resultCode);
                if (resultCode == getActivity().RESULT_OK) {
                    // The gallery returns the picked image as the intent's data URI.
                    Uri uri = data.getData();
                    cropImage(uri);
                    LogUtil.info("走了裁剪方法");
                }

                photoDialog.dismiss();
                break;
            case 2:

                LogUtil.error("resultCode2---"+resultCode);
                if (resultCode == getActivity().RESULT_OK){
                    // The camera result intent is not read; the photo is the file passed as
                    // EXTRA_OUTPUT in startCamera.
                    File temp = new File(avatarDir + "/head.jpg");
                    LogUtil.error("temp---" + temp);
                    Uri uri = Uri.fromFile(temp);
                    cropImage(uri);
                    LogUtil.info("走了裁剪方法");
                }

                photoDialog.dismiss();
                break;
            //用于裁剪，获取
            case 3:
                LogUtil.info("3走的data==" + data);
                if (data != null) {
                    Bundle extras = data.getExtras();
                    LogUtil.info("3走的bundle==" + extras);
                    // A crop app may answer without the bitmap; then nothing is saved or shown.
                    if (extras != null && extras.getParcelable("data") != null) {
                        Bitmap photo = extras.getParcelable("data");
                        final BitmapDrawable drawable = new BitmapDrawable(getResources(), photo);
                        // Saving comes before the upload because uploadAvatar sends the file at
                        // head.jpg, not the bitmap in memory.
                        saveAvatar(photo);
                        if (isNetworkAvailable(getActivity())) {
                            if (loginMd5 != null) {
                                uploadAvatar();
                            } else {
                                LogUtil.error("没有用户登录，不上传");
                            }
                        }else {
                            ToastUtil.showToast(getActivity(), R.string.device_net_work);
                        }

                        // The new avatar is shown whether or not the upload was started.
                        avatarView.setImageDrawable(drawable);
                        backgroundLayout.setBackground(BlurUtils.blur(photo, getActivity()));
                        personImage.setVisibility(View.INVISIBLE);
                    }
                }

                photoDialog.dismiss();
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queues a multipart upload of head.jpg with "from" and the md5 through the shared
     * DownloadManager. The callbacks only log, so the screen does not report success or failure.
     */
    private void uploadAvatar() {
        if (FileUtils.fileExists(avatarDir+"head.jpg")){
            LogUtil.error("-----------------------------------------------------------------------");

        }
        String uploadUrl = MyApplication.getInstance().getUpload_Image();

        RequestParams params = new RequestParams();
        params.addBodyParameter("from", "YOUR_APP_FROM_ID");
        params.addBodyParameter("md5", loginMd5);
        params.addBodyParameter("file", new File(avatarDir + "head.jpg"));
        try {
            downloadManager.addUpload(uploadUrl, params, new DownloadRequestCallBack() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    super.onLoading(total, current, isUploading);
                    // Percent sent, e.g. 512 of 2048 bytes gives 0.25 * 100 = 25.
                    LogUtil.error("uploaimage - :" + (int)(current * 1.0 / total * 100));
                }

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    super.onSuccess(responseInfo);
                    LogUtil.error("成功");

                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    super.onFailure(error, msg);
                    LogUtil.error("失败");
                }

                @Override
                public void onCancelled() {
                    super.onCancelled();
                }
            });

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks a crop activity for a square crop of the image, scaled to 300 by 300 and returned
     * inline in the result's "data" extra because return-data is true. The result arrives as
     * request 3.
     */
    public void cropImage(Uri uri)
    {
        if (uri == null) {
            LogUtil.error("uri为空");
        }
        // A null URI is logged and still passed on to the crop intent.
        imageUri = uri ;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
        LogUtil.info("裁剪方法,返回3");
    }
    /**
     * Writes the bitmap as a JPEG at quality 100 over head.jpg. If external storage is not
     * mounted, nothing is written and no error is reported.
     */
    private void saveAvatar(Bitmap bitmap)
    {
        //将Bitmap 转化为File
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            BufferedOutputStream bos = null;
            File file = new File(avatarDir);
            // mkdirs has no effect when the directory already exists.
            file.mkdirs();// 创建文件夹
            String fileName = avatarDir + "head.jpg";
            try {
                // 输出文件
                bos = new BufferedOutputStream(new FileOutputStream(fileName));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }finally {
                // The stream is flushed and closed in finally, so the file is completed even
                // though only a missing file is caught above.
                if (bos != null) {
                    try {
                        bos.flush();
                        bos.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        LogUtil.debug("PersonFragment------------onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with clearContext in onPause, so the receiver holds the activity only while this
        // fragment is resumed.
        BleReceiver.setContext(getActivity());

        LogUtil.error("into------"+PrefUtil.getString2(getActivity(),"into",""));
        // A non-empty "into" value triggers one fresh read of the login key and one fetch.
        // Removing the key afterwards keeps later resumes from fetching again until it is set
        // anew.
        if (!TextUtils.isEmpty(PrefUtil.getString2(getActivity(),"into",""))){
            loginMd5=PrefUtil.getString2(getActivity(),"LoginMd5","");
            if (TextUtils.isEmpty(loginMd5)){
                LogUtil.error("personmd5为空，不请求网络");
            }else {
                LogUtil.error("into=======");
                fetchUserInfo();
            }
            PrefUtil.remove(getActivity(),"into");
        }
        LogUtil.debug("PersonFragment------------onResume");

        // Runs on every resume.
        PromotionChecker.checkPromotion(appContext);

        boolean isNewFunction=PrefUtil.getBoolean2(getActivity(),"newfunction",false);
        LogUtil.error("____"+isNewFunction);
        // The tips row is hidden once the new-function screen has been opened; until then its text
        // is set to "2".
        if (isNewFunction){
            tipsLayout.setVisibility(View.GONE);
        }else {
            tipsText.setText("2");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the context that onResume handed to BleReceiver.
        BleReceiver.clearContext(getActivity());
        LogUtil.debug("PersonFragment------------onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.debug("PersonFragment------------onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtil.debug("PersonFragment------------onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.debug("PersonFragment------------onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtil.debug("PersonFragment------------onDetach");
    }


}
