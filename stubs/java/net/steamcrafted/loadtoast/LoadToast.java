// Stand-in for the LoadToast library (net.steamcrafted.loadtoast), which no registry serves here:
// a small progress spinner and text laid over the activity's content, shown and hidden on call.
package net.steamcrafted.loadtoast;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadToast {
    private final Activity activity;
    private final LinearLayout panel;
    private final ProgressBar progress;
    private final TextView text;

    public LoadToast(Context context) {
        activity = (Activity) context;
        panel = new LinearLayout(context);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(24, 12, 24, 12);
        progress = new ProgressBar(context);
        text = new TextView(context);
        text.setPadding(16, 0, 0, 0);
        panel.addView(progress, new LinearLayout.LayoutParams(48, 48));
        panel.addView(text);
        panel.setVisibility(View.GONE);
    }

    public LoadToast setText(String message) {
        text.setText(message);
        return this;
    }

    public LoadToast setTextColor(int color) {
        text.setTextColor(color);
        return this;
    }

    public LoadToast setBackgroundColor(int color) {
        panel.setBackgroundColor(color);
        return this;
    }

    public LoadToast setProgressColor(int color) {
        progress.setIndeterminateTintList(ColorStateList.valueOf(color));
        return this;
    }

    public LoadToast setTranslationY(int pixels) {
        panel.setTranslationY(pixels);
        return this;
    }

    /**
     * The panel joins the content frame on the first show() only. show() and hide() then just
     * switch its visibility at once, where the library animates its toast in and out.
     */
    public void show() {
        if (panel.getParent() == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        panel.setVisibility(View.VISIBLE);
        panel.bringToFront();
    }

    public void hide() {
        panel.setVisibility(View.GONE);
    }
}
