/*
 * Builds styled Snackbars for a parent view. Each factory creates one with LENGTH_INDEFINITE, then
 * replaces that with a fixed duration in milliseconds and recolours the bar and its text from
 * color resources. The snackbar is returned unshown, so the caller must call show().
 */
package com.veltaren.utils;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

public class SnackbarCreator {

    /**
     * Durations in milliseconds passed to setDuration: error bars last 10 s and info bars 50 s.
     */
    private static int DURATION_SNACK_ERRO = 10000;
    private static int DURATION_SNACK_INFO = 50000;

    public static Snackbar createInfoSnackbar(Context context, View parent, String msg) {
        Snackbar snackbar = Snackbar.make(parent, msg, Snackbar.LENGTH_INDEFINITE);
        // TODO - parametrizar;
        snackbar.setDuration(DURATION_SNACK_INFO);
        View view = snackbar.getView();
        view.setBackgroundColor(context.getResources().getColor(R.color.snackbar_default_background_color));
        // snackbar_text is the message TextView inside the Snackbar layout; its colour is set
        // separately from the bar background.
        TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
        tv.setTextColor(context.getResources().getColor(R.color.snackbar_default_text_color));
        return snackbar;
    }

    public static Snackbar createErrorSnackbar(Context context, View parent, String msg) {
        Snackbar snackbar = Snackbar.make(parent, msg, Snackbar.LENGTH_INDEFINITE);
        // TODO - parametrizar;
        snackbar.setDuration(DURATION_SNACK_ERRO);
        View view = snackbar.getView();
        view.setBackgroundColor(context.getResources().getColor(R.color.snackbar_error_background_color));
        TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
        tv.setTextColor(context.getResources().getColor(R.color.snackbar_error_text_color));
        return snackbar;
    }
}
