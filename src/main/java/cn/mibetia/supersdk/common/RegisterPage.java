/*
 * Inflates the registration layout straight into this frame and exposes its views through an inner
 * helper. The helper's getters look each view up by id on every call, so they always reflect the
 * current hierarchy.
 */
package cn.mibetia.supersdk.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.game.sdk.R;

/**
 * The registration page: the ewan_register layout in a frame.
 */
public class RegisterPage extends FrameLayout {

    private final RegisterLayout registerLayout;

    public RegisterPage(Activity activity) {
        super(activity);
        // attachToRoot is true, so the layout's root becomes a child of this frame and
        // findViewById on the frame reaches its views.
        LayoutInflater.from(activity).inflate(R.layout.ewan_register, this, true);
        registerLayout = new RegisterLayout();
    }

    public RegisterLayout getRegisterLayout() {
        return registerLayout;
    }

    /** The views of the page that RegisterActivity binds. */
    public class RegisterLayout {

        /**
         * Each getter returns null when the inflated layout has no view with that id; the cast on
         * that null does not fail.
         */
        public TextView getErrorInfoTv() {
            return (TextView) findViewById(R.id.tv_error_info);
        }

        public Button getMiddleBtn() {
            return (Button) findViewById(R.id.btn_register);
        }

        public EditText getAccountEt() {
            return (EditText) findViewById(R.id.et_account);
        }

        public EditText getPwdEt() {
            return (EditText) findViewById(R.id.et_password);
        }

        public CheckBox getAccountCb() {
            return (CheckBox) findViewById(R.id.cb_agreement);
        }

        public TextView getEwanAgreementTv() {
            return (TextView) findViewById(R.id.tv_agreement);
        }
    }
}
