// Stand-in for ImageSlider (com.denzcoskun.imageslider), which no registry serves here: the
// slides stand side by side in a horizontal scroller, each a tile with its image address (the
// image itself is not fetched); a tap reports that slide's index to the click listener.
package com.denzcoskun.imageslider;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.denzcoskun.imageslider.interfaces.ItemClickListener;
import com.denzcoskun.imageslider.models.SlideModel;

import java.util.List;

public class ImageSlider extends HorizontalScrollView {
    private final LinearLayout slides;
    private ItemClickListener itemClickListener;

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        slides = new LinearLayout(context);
        addView(slides);
    }

    public void setImageList(List<SlideModel> imageList, boolean centerCrop) {
        slides.removeAllViews();
        for (int i = 0; i < imageList.size(); i++) {
            final int index = i;
            TextView slide = new TextView(getContext());
            slide.setText(imageList.get(i).imageUrl);
            slide.setGravity(Gravity.CENTER);
            slide.setTextColor(Color.WHITE);
            slide.setBackgroundColor(i % 2 == 0 ? 0xFF1565C0 : 0xFF2E7D32);
            slide.setOnClickListener(v -> {
                if (itemClickListener != null) itemClickListener.onItemSelected(index);
            });
            int lebar = getResources().getDisplayMetrics().widthPixels;
            slides.addView(slide, new LinearLayout.LayoutParams(lebar, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }
}
