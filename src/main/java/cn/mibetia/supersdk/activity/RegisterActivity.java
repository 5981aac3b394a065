/*
 * Shows a registration screen prefilled with a generated username and password, checks the
 * agreement box and the field lengths on submit, and sends the account to RegisterApi.register
 * along with an openId taken from the launching intent. The result comes back through an inline
 * Callback. On success, the account or the returned username is saved through AccountFileService.
 * The activity then either launches the package named in the response and offers to quit, or
 * passes the response to the SdkManager callback and finishes. Dialogs are posted with
 * runOnUiThread, and loadingDialog is the one shared dialog that showLoading and hideLoading
 * create and clear.
 */
package cn.mibetia.supersdk.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Locale;

import cn.mibetia.supersdk.core.RegisterApi;
import cn.mibetia.supersdk.core.SdkManager;
import cn.mibetia.supersdk.model.AccountResponse;
import cn.mibetia.supersdk.util.PackageUtil;
import cn.mibetia.supersdk.util.AccountFileService;
import cn.mibetia.supersdk.util.ResourceIds;
import cn.mibetia.supersdk.util.StringUtil;
import cn.mibetia.supersdk.common.RegisterPage;
import cn.mibetia.supersdk.common.MessageDialog;
import cn.mibetia.supersdk.openinternal.Callback;
import cn.mibetia.supersdk.openinternal.LogUtil;
import cn.mibetia.supersdk.openinternal.Response;

public class RegisterActivity extends Activity {

    private RegisterPage registerView;
    private TextView errorInfoView;
    private Button submitButton;
    private EditText accountInput;
    private EditText pwdInput;
    private CheckBox agreementCheckBox;
    private TextView agreementLinkView;
    /**
     * Loaded once in init from string resources and shown in a dialog when the agreement link is
     * tapped.
     */
    String agreementText;
    /**
     * Taken from the OPENID_TAG intent extra in onCreate; stays null when the extra is absent and
     * is passed unchanged to RegisterApi.register.
     */
    private String openId = null;

    /**
     * The loading dialog currently in use; set and cleared only inside UI-thread runnables from
     * showLoading and hideLoading, and null when none is shown.
     */
    private ProgressDialog loadingDialog = null;

    /**
     * Intent extra key under which a caller passes the openId into this activity.
     */
    public static String OPENID_TAG = "OPENID_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.i("", "====================!!!!!!!!!!!!!!!============");
        registerView = new RegisterPage(this);
        setContentView(registerView);
        // Read before init wires up the submit button, so the field is already set when any
        // registration request uses it.
        openId = getIntent().getStringExtra(OPENID_TAG);
        init();
    }

    private void init() {
        // The username is "ew", two random characters, the millisecond timestamp from index 9 on,
        // and two more random characters; for a 13-digit timestamp ending in 1234 that middle part
        // is just 1234.
        long currentTime = System.currentTimeMillis();
        String time = String.valueOf(currentTime);
        LogUtil.i("testing", "time=" + time);
        // 生成默认的用户名和密码
		String username = "ew" + StringUtil.randomChar() + StringUtil.randomChar() + time.substring(9, time.length()) + StringUtil.randomChar() + StringUtil.randomChar();
		// Password is "ew" plus a SecureRandom value in 0..99999999 padded to eight ASCII digits,
		// so 42 becomes ew00000042; every default password is ten characters, above the
		// six-character minimum checked on submit.
		String pwd = "ew" + String.format(Locale.US, "%08d", new SecureRandom().nextInt(100000000));

        // All widgets come from the layout held by registerView, so onCreate must build and set
        // that view before init runs.
        errorInfoView = registerView.getRegisterLayout().getErrorInfoTv();
        submitButton = registerView.getRegisterLayout().getMiddleBtn();
        accountInput = registerView.getRegisterLayout().getAccountEt();
        pwdInput = registerView.getRegisterLayout().getPwdEt();
        accountInput.setText(username);
        pwdInput.setText(pwd);
        agreementCheckBox = registerView.getRegisterLayout().getAccountCb();
        agreementLinkView = registerView.getRegisterLayout().getEwanAgreementTv();
        agreementText = getResources().getString(ResourceIds.StringRes.ewanAgreement);
        agreementLinkView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                new MessageDialog(RegisterActivity.this, "  用户协议  ",
                        agreementText, true, "确定", null).show();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Nothing is validated or sent until the agreement box is checked; otherwise a
                // prompt dialog asks the user to read and accept the agreement first.
                if (!agreementCheckBox.isChecked()) {
                    new MessageDialog(RegisterActivity.this, "    提示    ",
                            "   请先阅读并同意用户协议！", "确定", null).show();
                } else {
                    final String account = accountInput.getText().toString();
                    final String password = pwdInput.getText().toString();
                    // Both fields need at least six characters, with the username checked first.
                    // An empty field gets an "empty" message and lengths 1 to 5 get a "too short"
                    // message, so "abc" is rejected as too short. The request is sent only when
                    // both fields pass.
                    if (account == null || account.length() <= 5) {
                        errorInfoView.setVisibility(View.VISIBLE);
                        if (account != null && account.length() > 0) {
                            errorInfoView.setText("用户名至少为6位！");
                        } else {
                            errorInfoView.setText("用户名为空！");
                        }
                    } else {
                        if (password == null || password.length() <= 5) {
                            errorInfoView.setVisibility(View.VISIBLE);
                            if (password != null && password.length() > 0) {
                                errorInfoView.setText("密码至少为6位！");
                            } else {
                                errorInfoView.setText("密码为空！");
                            }
                        } else {
                            // The loading dialog stays up until the callback calls hideLoading,
                            // which it does on both success and failure.
                            showLoading();
                            RegisterApi.register(RegisterActivity.this, account,
                                    password, openId, new Callback() {

                                        @Override
                                        public void onSuccess(final Response response) {
                                            hideLoading();
                                            AccountFileService userHelper = new AccountFileService(RegisterActivity.this);
                                            // The success response is cast to AccountResponse. Its
                                            // package name decides whether another app is
                                            // launched, and its username decides which of the two
                                            // paths follows.
                                            final AccountResponse accountResponse = (AccountResponse) response;
                                            final String packageName = accountResponse.getPackageName();

                                            final boolean isInstallPkg = PackageUtil.isInstalled(
                                                    RegisterActivity.this, packageName);
                                            // A non-empty returned username means the server
                                            // supplied a different name: only that name is saved,
                                            // and the user must confirm a dialog showing it before
                                            // going on.
                                            if (!StringUtil.isEmpty(accountResponse.getUsername())) {
                                                userHelper.saveUsername(
                                                        RegisterActivity.this,
                                                        accountResponse.getUsername());
                                                // Dialog creation is posted to the UI thread so it
                                                // works whichever thread delivers onSuccess.
                                                runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        String tips = "确定";
                                                        // The button label changes when the response's
                                                        // package is installed, because pressing it will
                                                        // launch that app.
                                                        if (isInstallPkg) {
                                                            tips = "进入游戏";
                                                        }
                                                        new MessageDialog(
                                                                RegisterActivity.this,
                                                                "  提  示  ",
                                                                "您的账号已经经过转换了！\n用户名："
                                                                        + accountResponse
                                                                        .getUsername(),
                                                                tips,
                                                                new View.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(View arg0) {
                                                                        // If the package is installed, launch it and then
                                                                        // ask to quit. Otherwise hand the response to the
                                                                        // SDK callback, if one is registered, and close this
                                                                        // screen.
                                                                        if (isInstallPkg) {
                                                                            PackageUtil
                                                                                    .startApp(
                                                                                            RegisterActivity.this,
                                                                                            packageName);
                                                                            showExitDialog();
                                                                        } else {
                                                                            if (SdkManager
                                                                                    .getInstance()
                                                                                    .getCallback() != null) {
                                                                                SdkManager
                                                                                        .getInstance()
                                                                                        .getCallback()
                                                                                        .onSuccess(
                                                                                                response);
                                                                            }
                                                                            finish();
                                                                        }
                                                                    }
                                                                }).show();
                                                    }
                                                });
                                            } else {
                                                // With no returned username, the typed account and
                                                // password are stored together, then the same
                                                // launch-or-return choice is made without a
                                                // confirmation dialog.
                                                userHelper.saveAccount(
                                                        RegisterActivity.this,
                                                        account, password);
                                                if (isInstallPkg) {
                                                    PackageUtil
                                                            .startApp(RegisterActivity.this,
                                                                    packageName);
                                                    showExitDialog();
                                                } else {
                                                    if (SdkManager.getInstance().getCallback() != null) {
                                                        SdkManager.getInstance().getCallback()
                                                                .onSuccess(response);
                                                    }
                                                    finish();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFail(int errorCode, final String msg) {
                                            // On failure the server message is shown in the inline
                                            // error view and the screen stays open for another
                                            // attempt.
                                            hideLoading();
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    errorInfoView
                                                            .setVisibility(View.VISIBLE);
                                                    errorInfoView.setText(msg);
                                                }
                                            });
                                        }
                                    });
                        }
                    }
                }
            }
        });
    }

    /**
     * Quitting goes through a dialog whose only button finishes this activity and then calls exit.
     * It is posted to the UI thread because it is reached from callbacks and from exitHandler.
     */
    private void showExitDialog() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new MessageDialog(RegisterActivity.this, "  提  示  ",
                        "退出游戏！", "确 定", new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        finish();
                        exit();
                    }
                }
                ).show();
            }
        });
    }

    /**
     * 显示加载框
     */
    protected void showLoading() {
        // Any current dialog is dismissed first. Both calls post from the same thread, so the hide
        // runnable runs before the new dialog is assigned to loadingDialog.
        hideLoading();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadingDialog = new ProgressDialog(RegisterActivity.this,
                        ResourceIds.StyleRes.loadingDialog);
                loadingDialog.setMessage("正在加载...");
                loadingDialog.setIndeterminate(false);
                // Not cancelable, so the user cannot dismiss it while a request is running; only
                // hideLoading closes it.
                loadingDialog.setCancelable(false);
                loadingDialog.setIndeterminateDrawable(getResources()
                        .getDrawable(ResourceIds.DrawableRes.loadingProgress));
                loadingDialog.show();
            }
        });
    }

    /**
     * 隐藏加载框
     */
    protected void hideLoading() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The null check makes repeated calls harmless: the first dismisses and clears the
                // field, and later ones do nothing.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press is consumed so the user cannot leave mid-registration; only repeated
        // key events reach the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        // Above API level 7 (ECLAIR_MR1) the home screen is brought up and the process is ended
        // with System.exit; on older levels ActivityManager.restartPackage is used instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is set so the home intent starts in its own task rather than this
            // activity's.
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            System.exit(0);
        } else {
            ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            mActivityManager.restartPackage(getPackageName());
        }
    }

    // 供同包的 RegisterCallback 访问私有成员
    static TextView getErrorInfoView(RegisterActivity activity) {
        return activity.errorInfoView;
    }

    /**
     * Package-private bridge to the private exit method; RegisterCallback uses it to end the app
     * after launching another package.
     */
    static void exitApp(RegisterActivity activity) {
        activity.exit();
    }

    /**
     * Bound to the looper of the thread that creates the activity; any message it receives,
     * whatever its content, opens the exit dialog.
     */
    Handler exitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showExitDialog();
        }
    };

}
