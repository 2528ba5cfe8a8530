package com.sellerex.titan;

import android.app.AlertDialog;
import android.text.TextUtils;

/**
 * A plain message box for the game: up to three buttons, each shown only when its label is not
 * empty. Pressing any of them closes the box.
 */
public class NativeDialogManager {

    public static void ShowDialog(final String title, final String message, final String button1, final String button2, final String button3) {
        final GameApp gameApp = GameApp.getInstance();
        if (gameApp == null) {
            return;
        }
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(gameApp)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false);
                if (!TextUtils.isEmpty(button1)) {
                    builder.setPositiveButton(button1, null);
                }
                if (!TextUtils.isEmpty(button2)) {
                    builder.setNegativeButton(button2, null);
                }
                if (!TextUtils.isEmpty(button3)) {
                    builder.setNeutralButton(button3, null);
                }
                builder.show();
            }
        });
    }
}
