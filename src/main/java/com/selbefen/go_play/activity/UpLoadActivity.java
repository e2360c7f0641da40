/*
 * Lets the user publish a local video file to YouTube through the application's shared
 * UploadManager, after Google Play services sign-in. onCreate reads the clip name and file path
 * from the intent extras. It also restores the account name from saved state or default
 * preferences, and builds an OAuth2 credential and a Plus client. Pressing the upload button with
 * a non-empty title stores the title and description and connects the client; onConnected then
 * calls upload(), which resolves the path to a MediaStore content URI and hands it to
 * UploadManager. A failed connection starts a resolution whose result comes back through
 * onActivityResult, which may open the account chooser, save the chosen account and connect again.
 * While the activity is resumed, a local broadcast receiver starts any authorization Intent
 * broadcast with the REQUEST_AUTHORIZATION_INTENT action.
 */
package com.selbefen.go_play.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.YouTube.Auth;
import com.selbefen.go_play.YouTube.UploadManager;
import com.selbefen.go_play.YouTube.utils.VideoData;
import com.selbefen.go_play.activity.core.BaseActivity;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.ExtraKeys;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.util.ActivityStack;
import com.selbefen.go_play.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;

import java.io.File;
import java.util.Arrays;

public class UpLoadActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Key used both in the saved instance Bundle and in default SharedPreferences for the chosen
     * account name.
     */
    public static final String ACCOUNT_KEY = "accountName";
    public static final String YOUTUBE_WATCH_URL_PREFIX = "http://www.youtube.com/watch?v=";
    public static final String MESSAGE_KEY = "message";
    public static final String YOUTUBE_ID = "youtubeId";
    private static final String TAG = "MainActivity";
    /**
     * Request codes for started activities and resolutions; onActivityResult acts on 0, 2 and 3,
     * and any other code passes through the switch with no action.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
    private static final int REQUEST_GMS_ERROR_DIALOG = 1;
    private static final int REQUEST_ACCOUNT_PICKER = 2;

    private static final int REQUEST_AUTHORIZATION = 3;
    private static final int RESULT_PICK_IMAGE_CROP = 4;
    /**
     * Action the local receiver listens for; the extra under REQUEST_AUTHORIZATION_INTENT_PARAM
     * carries the Intent to start.
     */
    public static final String REQUEST_AUTHORIZATION_INTENT = "com.google.example.yt.RequestAuth";
    public static final String REQUEST_AUTHORIZATION_INTENT_PARAM = "com.google.example.yt.RequestAuth.param";
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();
    /**
     * OAuth2 credential for Auth.SCOPES whose selected account follows mChosenAccountName; it is
     * set in onCreate and again when an account is picked.
     */
    GoogleAccountCredential credential;

    /**
     * Null until an account is restored, loaded from preferences or picked in the chooser.
     */
    private String mChosenAccountName;
    private UploadManager uploadManager;
    private MyApplication myApplication;
    private UploadBroadcastReceiver broadcastReceiver;

    private String mVideoPath;
    private String name;

    private Uri mFileURI = null;
    public GoogleApiClient mGoogleApiClient;
    private Uri mFileUri;
    private Button mUploadButton;
    private boolean isLoading;
    private VideoData mVideoData;
    private String videoTitle;
    private String videoDescription;
    private static final int RESULT_VIDEO_CAP = 5;
    private static final int REQUEST_DIRECT_TAG = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_load);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.up_laod_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        myApplication = (MyApplication) getApplication();
        uploadManager = myApplication.getUploadManager();

        // The launching intent must carry extras, since getExtras() is dereferenced here; the name
        // and path strings themselves may still be null.
        name = getIntent().getExtras().getString(ExtraKeys.nameKey);
        mVideoPath = getIntent().getExtras().getString(ExtraKeys.publishPathKey);

        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(Auth.SCOPES));
        // Exponential backoff governs how the credential retries its token requests.
        credential.setBackOff(new ExponentialBackOff());

        // A recreated activity takes the name from its saved Bundle, and a fresh start reads the
        // last saved one from preferences, which is null if none was ever saved.
        if (savedInstanceState != null) {
            mChosenAccountName = savedInstanceState.getString(ACCOUNT_KEY);
        } else {
            loadAccount();
        }
        // A null name leaves the credential without an account, which haveGooglePlayServices
        // treats as the cue to open the chooser.
        credential.setSelectedAccountName(mChosenAccountName);

        // The Plus client only gates the upload: a successful connection calls onConnected, which
        // starts upload().
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .build();


        final EditText editTitle = (EditText) findViewById(R.id.up_load_add_title);

        final EditText editDescribe = (EditText) findViewById(R.id.up_load_add_describe);

        mUploadButton = (Button) findViewById(R.id.up_laod);
        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While isLoading is true, a press only shows a toast and starts nothing.
                if (isLoading) {
                    Toast.makeText(UpLoadActivity.this, R.string.upload_loading, Toast.LENGTH_SHORT).show();
                } else {
                    videoTitle = editTitle.getText().toString();

                    // An empty title shows an inline error on the field and does not connect.
                    if (ActivityStack.isEmpty(videoTitle)) {
                        editTitle.setError(getResources().getText(R.string.upload_title_not_null));
                    } else {
                        videoDescription = editDescribe.getText().toString();
                        // connect() is asynchronous; the outcome arrives in onConnected or
                        // onConnectionFailed.
                        mGoogleApiClient.connect();
                    }
                }
            }
        });
    }


    @Override
    protected void init() {
    }

    /**
     * Nothing is uploaded and no toast is shown when the media store has no row for mVideoPath;
     * otherwise the name, URI, account, title and description go to UploadManager.
     */
    public void upload() {
        mFileUri = getVideoContentUri(this, new File(mVideoPath));
        Log.e("", "mFileUri:" + mFileUri + ", strPath:" + mVideoPath + ", lastModified:" + new File(mVideoPath).lastModified());
        if (mFileUri != null) {
            uploadManager.upLoad(name, mFileUri, mChosenAccountName, videoTitle, videoDescription);
            Toast.makeText(this, R.string.youtube_upload_started, Toast.LENGTH_LONG).show();
        }
    }

    public static Uri getVideoContentUri(Context context, File videoFile) {
        String filePath = videoFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=? ", new String[]{filePath}, null);
        // the file may not be known to the media store
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/video/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } finally {
            // The finally block closes the cursor on every exit, including the early null return.
            cursor.close();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The Plus client is dropped when the user backs out of the screen.
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with BleReceiver.clearContext in onPause.
        BleReceiver.setContext(this);
        // The receiver is created once and reused across resume and pause cycles.
        if (broadcastReceiver == null)
            broadcastReceiver = new UploadBroadcastReceiver();

        IntentFilter localIntentFilter = new IntentFilter(REQUEST_AUTHORIZATION_INTENT);
        // Registered in onResume and unregistered in onPause, so authorization requests are
        // handled only while the activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, localIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BleReceiver.clearContext(this);
        // The null check guards the unregister call.
        if (broadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // The client is disconnected on every pause, so an upload that has not reached
        // onConnected() yet needs another press after returning, unless it returns from the
        // sign-in or the account chooser, which connect it again.
        mGoogleApiClient.disconnect();
        if (isFinishing()) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // On success, the account chooser opens only if no account is selected yet, else the
                // client connects again. Otherwise availability is checked again, which may show the
                // error dialog once more.
                if (resultCode == Activity.RESULT_OK) {
                    haveGooglePlayServices();
                } else {
                    checkGooglePlayServicesAvailable();
                }
                break;


            case REQUEST_ACCOUNT_PICKER:
                // A cancelled chooser or a result without extras leaves the current account
                // unchanged.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        mChosenAccountName = accountName;
                        credential.setSelectedAccountName(accountName);
                        // Persisting the name lets a later fresh start load it and skip the
                        // chooser.
                        saveAccount();
                        // Connecting again leads to onConnected, which runs the upload with the
                        // new account.
                        mGoogleApiClient.connect();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:

                // A declined or cancelled authorization sends the user back to the account
                // chooser; on RESULT_OK nothing more happens here.
                if (resultCode != Activity.RESULT_OK) {
                    LogUtil.error("RESULT_OK REQUEST_AUTHORIZATION");
                    chooseAccount();
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the account after recreation.
        outState.putString(ACCOUNT_KEY, mChosenAccountName);
    }


    /**
     * Shows an error dialog corresponding to given connection status code.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        // runOnUiThread lets callers on any thread show the dialog; its result comes back as
        // REQUEST_GOOGLE_PLAY_SERVICES.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, UpLoadActivity.this,
                        REQUEST_GOOGLE_PLAY_SERVICES).show();
            }
        });
    }


    /**
     * Checks whether Google Play services report a user-recoverable error.
     *
     * @return false if a recoverable error was found and its dialog shown, otherwise true.
     */
    private boolean checkGooglePlayServicesAvailable() {
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Status codes that are not user-recoverable, including success, also return true.
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return true;
    }

    /**
     * Runs after a Play services resolution returns RESULT_OK.
     */
    private void haveGooglePlayServices() {
        if (credential.getSelectedAccountName() == null) {
            // no account selected yet, so let the user pick one
            LogUtil.error("up haveGooglePlayServices");
            chooseAccount();
        } else {
            mGoogleApiClient.connect();
        }
    }


    private void chooseAccount() {
        // The picked account comes back in onActivityResult under REQUEST_ACCOUNT_PICKER.
        startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Loads account name from SharedPreferences
     */
    private void loadAccount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mChosenAccountName = sp.getString(ACCOUNT_KEY, null);
    }

    /**
     * Stores account name to SharedPreferences
     */
    private void saveAccount() {
        // commit() writes synchronously, so the name is on disk before connect() is called.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(ACCOUNT_KEY, mChosenAccountName).commit();
    }


    @Override
    public void onConnected(Bundle bundle) {
        Toast.makeText(this, mGoogleApiClient.isConnected() + "", Toast.LENGTH_SHORT).show();
        upload();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures without a resolution are ignored; a resolution's outcome returns as
        // REQUEST_GOOGLE_PLAY_SERVICES.
        if (connectionResult.hasResolution()) {
            Toast.makeText(this, R.string.connection_to_google_play_failed, Toast.LENGTH_SHORT).show();
            Log.e(TAG, String.format("Connection to Play Services Failed, error: %d, reason: %s", connectionResult.getErrorCode(), connectionResult.toString()));
            try {
                connectionResult.startResolutionForResult(this, REQUEST_GOOGLE_PLAY_SERVICES);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, e.toString(), e);
            }
        }
    }

    /**
     * Works like getVideoContentUri, but first decodes percent-escapes in the path, so "a%20b.mp4"
     * is matched as "a b.mp4". It returns null for a null path or when no row matches, because
     * videoId then stays 0.
     */
    public Uri getUri(String path) {
        if (path == null)
            return null;
        String decodedPath = Uri.decode(path);
        Log.d(TAG, "decodedPath is " + decodedPath);

        ContentResolver cr = this.getContentResolver();
        StringBuffer selection = new StringBuffer();
        selection.append("(").append(MediaStore.Video.Media.DATA).append("=?").append(")");
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, selection.toString(), new String[]{decodedPath}, null);
        cursor.moveToFirst();
        int videoId = 0;
        Uri uri = null;
        // Each matching row overwrites videoId, so the last match wins.
        while (!cursor.isAfterLast()) {
            videoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            cursor.moveToNext();
        }
        cursor.close();
        if (videoId != 0) {
            uri = Uri.parse("content://media/external/video/media/" + videoId);
            Log.d(TAG, "uri is " + uri);
        }
        if (uri != null) {
            return uri;
        }
        return null;
    }


    /**
     * Starts the Intent carried under REQUEST_AUTHORIZATION_INTENT_PARAM for a result, which
     * onActivityResult handles under REQUEST_AUTHORIZATION.
     */
    private class UploadBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(REQUEST_AUTHORIZATION_INTENT)) {
                Log.d(TAG, "Request auth received - executing the intent");
                Intent toRun = intent.getParcelableExtra(REQUEST_AUTHORIZATION_INTENT_PARAM);
                startActivityForResult(toRun, REQUEST_AUTHORIZATION);
            }
        }
    }
}
