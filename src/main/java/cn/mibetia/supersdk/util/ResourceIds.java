/*
 * Groups resource ids into nested holders, so callers can name the agreement text, loading dialog
 * style and loading drawable without touching R directly.
 */
package cn.mibetia.supersdk.util;

import com.game.sdk.R;

/**
 * The resources the registration screen takes by id.
 */
public class ResourceIds {

    public static class StringRes {
        public static final int ewanAgreement = R.string.ewan_supersdk_cw_user_agreement_content;
    }

    public static class StyleRes {
        public static final int loadingDialog = R.style.supersdk_dialog;
    }

    public static class DrawableRes {
        public static final int loadingProgress = R.drawable.xs_loading;
    }
}
