/*
 * Builds and shows one-button alert dialogs from a message resource id or a plain string. The OK
 * button has no click listener, so pressing it only closes the dialog. The overloads differ only
 * in whether a title is set or a dismiss listener is attached. Each one creates the dialog and
 * shows it at once, so the Context passed in must be able to host a dialog.
 */
package com.lanlelio.lanlelio_openroads.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class Alerts  {

    public static void showAlertDialog(Context context, int msgResourceId) {
        // -1 means no title; the three-argument overload checks for it and then leaves the title
        // unset.
        showAlertDialog(context, msgResourceId, -1);
    }

    public static void showAlertDialog(Context context, int msgResourceId,
                                       int titleResourceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msgResourceId).setPositiveButton(
                android.R.string.ok, null);
        if (titleResourceId != -1) {
            builder.setTitle(titleResourceId);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showAlertDialog(
            Context context,
            int msgResourceId,
            DialogInterface.OnDismissListener dismissListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msgResourceId).setPositiveButton(
                android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        // With a null listener nothing is told when the dialog closes; pressing OK still closes
        // it.
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        dialog.show();
    }

    public static void showAlertDialog(
            Context context,
            String msg,
            DialogInterface.OnDismissListener dismissListener) {

        // Same steps as the resource-id overload, but the message text is used as given rather
        // than looked up.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg).setPositiveButton(
                android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        dialog.show();
    }
}
