/*
 * Base screen for the app's activities. It registers each instance with ActivityStack for its
 * lifetime, can wrap the subclass layout in a shared template, swaps fragments inside the
 * template's panel, and leads the user through a chain of runtime permission requests. onCreate
 * sets the template and finds its views; the subclass's own setContentView call then inflates its
 * layout into mainBody and triggers init(). Every onStart begins the chain location → storage →
 * phone state. Each step either continues at once when the permission is already granted, or
 * continues from onRequestPermissionsResult once the user answers. A denial shows one shared,
 * non-cancelable dialog that leads either to the app's system settings or to exiting the app.
 */
package com.selbefen.go_play.activity.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selbefen.go_play.R;
import com.selbefen.go_play.util.ActivityStack;
import com.selbefen.go_play.util.LogUtil;

/**
 * 界面基类
 */

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Read once, in onCreate, so a subclass must change it before super.onCreate runs, for example
     * in its constructor. When false, no template is set and setContentView falls back to the
     * plain activity behaviour.
     */
    protected boolean isTemplate = true;
    /**
     * Container inside the template that receives the subclass layout. It stays null when the
     * template is off, and that null is what sends setContentView down the default path.
     */
    public LinearLayout mainBody;
    protected Toolbar toolbar;
    /**
     * Fragment currently shown in the panel. switchFragmentContent compares against it to choose
     * between adding, showing or doing nothing.
     */
    protected Fragment mFragmentContent;
    protected FrameLayout mTipInfoLayout;
    /**
     * Request codes that onRequestPermissionsResult uses to tell which step of the permission
     * chain answered, so they must stay distinct from each other.
     */
    private int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 200;
    private int LOCATION_REQUEST_CODE = 199;
    private int READ_PHONE_STATE_REQUEST_CODE = 196;
    /**
     * Created lazily by permissionDialog and reused for later denials, so one activity never
     * stacks several permission dialogs.
     */
    private Dialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added here and removed in onDestroy, so ActivityStack holds the activity from create to
        // destroy.
        ActivityStack.addActivity(this);
        // A non-null bundle means the activity is being recreated. That is only logged; nothing is
        // restored here.
        if(savedInstanceState != null) {
            LogUtil.error("------------恢复------------->>");
        }
        // The template goes in before the subclass's own layout. initWidget must run after it so
        // the lookups find the template's views.
        if (isTemplate) {
            setContentView(R.layout.core_template);
            initWidget();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from the settings screen re-checks and re-requests any
        // permission still missing.
        askForLocationPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.removeActivity(this);
    }

    /**
     * 界面初始化
     */
    protected abstract void init();

    /**
     * Both ids must exist in core_template. An override that skips this leaves mainBody null, and
     * subclass layouts then replace the whole screen.
     */
    protected void initWidget() {
        mainBody = findViewById(R.id.view_mainBody_id);
        mTipInfoLayout = findViewById(R.id.fl_panent_id);
    }

    @Override
    public void setContentView(int layoutId) {
        // The template itself is set directly and does not call init(). Every other layout ends in
        // init(), so subclasses place their view setup there.
        if (layoutId == R.layout.core_template) {
            super.setContentView(layoutId);
        } else {
            if (mainBody == null) {
                super.setContentView(layoutId);
            } else {
                // Previous content is cleared first, so a second call replaces the layout rather
                // than stacking it. The inflated view is sized to fill mainBody.
                mainBody.removeAllViews();
                mainBody.addView(getLayoutInflater().inflate(layoutId, null), new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            }
            init();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen. The item is still passed to super
            // afterwards.
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Generic wrapper so callers get the view typed as whatever they assign it to.
     */
    protected <T extends View> T findView(int id) {
        return findViewById(id);
    }

    /**
     * Shows fragment to in the template panel, hiding the current one instead of removing it so
     * its state survives. Cases: nothing shown yet → add to; to differs and is not yet added →
     * hide current, add to; to already added → hide current, show to; to is already current →
     * empty transaction.
     */
    protected void switchFragmentContent(int containerId, Fragment to) {
        /**
         * 事务处理
         */
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mFragmentContent != null) {
            if (mFragmentContent != to) {
                if (!to.isAdded()) {  //先判断是否被添加
                    transaction.hide(mFragmentContent).add(R.id.fl_panent_id, to);
                } else {
                    transaction.hide(mFragmentContent).show(to);
                }
            }
        } else {
            transaction.add(R.id.fl_panent_id, to);
        }
        // commitAllowingStateLoss lets this run after onSaveInstanceState without throwing. The
        // change can then be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
        /**
         * 保留添加或者显示的Fragment.
         */
        mFragmentContent = to;
    }

    /**
     * Marks to as current and sets bundle as its arguments before any transaction touches it. It
     * then either shows an already-added to over from, or adds it to the panel tagged by class
     * name and pushed on the back stack so Back returns to the previous fragment.
     */
    private void commitFragment(Fragment from, Fragment to, Bundle bundle) {
        mFragmentContent = to;
        if (bundle != null) {
            to.setArguments(bundle);
        }
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        if (from == null) {
            fragTransaction.remove(to).commit();
            fragTransaction.add(R.id.fl_panent_id, to, to.getClass().getName());
            fragTransaction.addToBackStack(null);
            fragTransaction.commit();
        } else {
            if (to.isAdded()) {
                fragTransaction.hide(from).show(to).commit();
                // Runs the hide/show synchronously, so the new fragment is visible by the time
                // this method returns.
                getSupportFragmentManager().executePendingTransactions();
            } else {
                fragTransaction.remove(to).commit();
                fragTransaction.hide(from).add(R.id.fl_panent_id, to, to.getClass().getName());
                fragTransaction.addToBackStack(null);
                fragTransaction.commit();
            }
        }
    }

    //获取权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //请求被取消时结果为空
        if (grantResults.length == 0) {
            return;
        }
        // On grant, each branch continues the chain: location leads to storage, storage leads to
        // phone state, and phone state ends it. Only the first result is read because each request
        // asks for a single permission.
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {  // 申请外部存储权限
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                askForPhoneStatePermission();
            } else {
                permissionDialog(getString(R.string.read_external_storage_permission_set));
            }
        } else if (requestCode == LOCATION_REQUEST_CODE) { //申请定位权限
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                askForSavePermission();
            } else {
                permissionDialog(getString(R.string.locate_permission_set));
            }
        } else if (requestCode == READ_PHONE_STATE_REQUEST_CODE) { //申请电话权限
            // A granted phone-state permission needs no next step, so only the denial is handled.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                permissionDialog(getString(R.string.read_phone_state_permission_set));
            }
        }
    }

    //请求定位权限
    private void askForLocationPermission() {
        // requestPermissions is asynchronous, so just after it the permission is still missing and
        // the check below is false. In that case the chain resumes from the callback instead.
        if ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{
                            "android.permission.ACCESS_FINE_LOCATION"},
                    LOCATION_REQUEST_CODE);
        }
        //已经拥有定位权限那么请求读写权限
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            askForSavePermission();
        }
    }

    //请求读写权限
    private void askForSavePermission() {
        // Same two-check pattern as the location step, with storage feeding into phone state.
        if ((ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{
                            "android.permission.WRITE_EXTERNAL_STORAGE"},
                    WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        }
        //已经拥有读写权限那么请求电话权限
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            askForPhoneStatePermission();
        }
    }

    //请求电话权限
    private void askForPhoneStatePermission() {
        // Last link of the chain. Nothing follows it here or in the callback.
        if ((ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{
                            "android.permission.READ_PHONE_STATE"},
                    READ_PHONE_STATE_REQUEST_CODE);
        }
    }

    /**
     * 未获取权限提示
     */
    private void permissionDialog(String info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is built once and reused; its message is set to this denial's each time.
        if (permissionDialog == null) {
            // Not cancelable: the user must choose either cancel, which exits the whole app
            // through ActivityStack, or settings, which dismisses the dialog and opens this app's
            // details page.
            permissionDialog = builder.setCancelable(false).setMessage(info).setNegativeButton(R.string.dilaog_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityStack.exitApp(BaseActivity.this.getBaseContext());
                }
            }).setPositiveButton(R.string.PersonalFragment_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startAppSettings();
                }
            }).create();
        }

        ((AlertDialog) permissionDialog).setMessage(info);
        // Keeps a second denial from calling show() on a dialog that is already up, while its
        // message is still updated above.
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    //启动系统设置界面
    private void startAppSettings() {
        final String ACTION_APPLICATION_DETAILS_SETTINGS = "android.settings.APPLICATION_DETAILS_SETTINGS";
        Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI points the settings screen at this app's own entry.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }
}
