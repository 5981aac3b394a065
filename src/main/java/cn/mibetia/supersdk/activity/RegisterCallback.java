/*
 * Reacts to the result of a registration request on behalf of a RegisterActivity, holding the
 * account and password that were submitted. Success and failure both close the loading dialog
 * first. Failure shows the message through the activity's package-private error-view accessor.
 * Success saves credentials through AccountFileService and returns the response to the SdkManager
 * callback. When the server returns a username, a dialog shows it, and if the response's package
 * is installed, pressing the button launches that package and exits at once.
 */
package cn.mibetia.supersdk.activity;

import android.view.View;

import cn.mibetia.supersdk.core.SdkManager;
import cn.mibetia.supersdk.model.AccountResponse;
import cn.mibetia.supersdk.util.PackageUtil;
import cn.mibetia.supersdk.util.AccountFileService;
import cn.mibetia.supersdk.util.StringUtil;
import cn.mibetia.supersdk.common.MessageDialog;
import cn.mibetia.supersdk.openinternal.Callback;
import cn.mibetia.supersdk.openinternal.Response;

class RegisterCallback
  implements Callback
{
  /**
   * Kept from construction because the no-username path saves exactly the credentials that were
   * submitted.
   */
  private final String account;
  private final String password;
  final RegisterActivity activity;

  RegisterCallback(RegisterActivity activity, String account, String password)
  {
    this.activity = activity;
    this.account = account;
    this.password = password;
  }

  @Override
  public void onSuccess(final Response response)
  {
    activity.hideLoading();
    
    AccountFileService userHelper = new AccountFileService(activity);
    final AccountResponse accountResponse = (AccountResponse)response;
    final String packageName = accountResponse.getPackageName();

    final boolean isInstallPkg = PackageUtil.isInstalled(activity, packageName);
    // A returned username replaces the typed credentials: only it is saved, and the user sees it
    // before anything else happens.
    if (!StringUtil.isEmpty(accountResponse.getUsername())) {
      userHelper.saveUsername(activity, accountResponse.getUsername());
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          String tips = "确定";
          if (isInstallPkg) {
            tips = "进入游戏";
          }
          new MessageDialog(activity, "  提  示  ", 
            "您的账号已经经过转换了！\n用户名：" + 
            accountResponse.getUsername(), 
            tips, 
            new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
              // Here the activity finishes and the process exits right after the launch, with no
              // exit confirmation.
              if (isInstallPkg) {
                PackageUtil.startApp(activity, packageName);
                activity.finish();
                RegisterActivity.exitApp(activity);
              } else {
                if (SdkManager.getInstance().getCallback() != null) {
                  SdkManager.getInstance().getCallback().onSuccess(response);
                }
                activity.finish();
              }
            }
          }).show();
        }
      });
    }
    else {
      // Without a returned username the submitted pair is saved and the response goes straight to
      // the SDK callback; this path does not check for the installed package.
      userHelper.saveAccount(activity, this.account, this.password);
      if (SdkManager.getInstance().getCallback() != null) {
        SdkManager.getInstance().getCallback().onSuccess(response);
      }
      activity.finish();
    }
  }

  @Override
  public void onFail(int errorCode, final String msg) {
    activity.hideLoading();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        RegisterActivity.getErrorInfoView(activity).setVisibility(View.VISIBLE);
        RegisterActivity.getErrorInfoView(activity).setText(msg);
      }
    });
  }
}
