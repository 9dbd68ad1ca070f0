package com.duanqu.aizhufu;

import android.content.DialogInterface;

/**
 * A button listener with an empty body, so a click only does the dialog's built-in dismissal.
 */
final class LoginWeiboActivity$LoginDialogHandler$2 implements DialogInterface.OnClickListener
{
    final LoginWeiboActivity.LoginDialogHandler handler;

    LoginWeiboActivity$LoginDialogHandler$2(LoginWeiboActivity.LoginDialogHandler ldialoghandler)
    {
        handler = ldialoghandler;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
    }
}
