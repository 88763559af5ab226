// Stand-in for the Spotlight library (com.wooplr.spotlight), which no registry serves here.
// HalamanUtama.showHelp builds one and nothing calls showHelp: the builder keeps the heading and
// text, and show() returns a view holding them, ready to be laid over the target.
package com.wooplr.spotlight;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SpotlightView extends FrameLayout {
    public SpotlightView(Activity activity) {
        super(activity);
    }

    public static class Builder {
        private final Activity activity;
        private String heading = "", subHeading = "";
        private int maskColor;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder introAnimationDuration(long ms) { return this; }
        public Builder enableRevealAnimation(boolean enable) { return this; }
        public Builder performClick(boolean enable) { return this; }
        public Builder fadeinTextDuration(long ms) { return this; }
        public Builder headingTvColor(int color) { return this; }
        public Builder headingTvSize(int size) { return this; }
        public Builder headingTvText(String text) { heading = text; return this; }
        public Builder subHeadingTvColor(int color) { return this; }
        public Builder subHeadingTvSize(int size) { return this; }
        public Builder subHeadingTvText(String text) { subHeading = text; return this; }
        public Builder maskColor(int color) { maskColor = color; return this; }
        public Builder target(View view) { return this; }
        public Builder lineAnimDuration(long ms) { return this; }
        public Builder lineAndArcColor(int color) { return this; }
        public Builder dismissOnTouch(boolean enable) { return this; }
        public Builder dismissOnBackPress(boolean enable) { return this; }
        public Builder enableDismissAfterShown(boolean enable) { return this; }
        public Builder usageId(String id) { return this; }

        /**
         * Here every setter except the two texts and the mask colour is ignored, and show() only
         * returns a view that is not attached. The library's show() lays the spotlight over the
         * activity's window itself.
         */
        public SpotlightView show() {
            SpotlightView view = new SpotlightView(activity);
            view.setBackgroundColor(maskColor);
            TextView text = new TextView(activity);
            text.setText(heading + "\n" + subHeading);
            view.addView(text);
            return view;
        }
    }
}
