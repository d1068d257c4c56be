/*
 * Shows a small progress popup with an animated GIF and returns it so the caller can dismiss it
 * later. The popup has no title or dimming, uses a transparent background, is 200 by 200 pixels
 * and centred. The back button cannot close it.
 */
package com.solnemex.lastanswer.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.solnemex.lastanswer.R;

import lal.adhish.gifprogressbar.GifView;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static CustomDialog showDialog(Context context) {
        CustomDialog dialog = new CustomDialog(context);
        // Must run before setContentView, because Android rejects window feature requests once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A dim amount of zero leaves the screen behind the popup fully visible.
        window.setDimAmount(0.0f);
        // Only a call to dismiss() on the returned dialog closes it.
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.progress_dialog_view);


        GifView gifimg = dialog.findViewById(R.id.progressBar);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the current attributes first means only the size and gravity set below change.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // WindowManager sizes are raw pixels, so the popup's apparent size varies with screen
        // density.
        layoutParams.width = 200;
        layoutParams.height = 200;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);
        gifimg.setImageResource(R.drawable.rolling);
        dialog.show();
        return dialog;
    }
}
