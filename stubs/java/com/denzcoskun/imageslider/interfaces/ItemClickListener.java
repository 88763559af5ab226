// Stand-in for ImageSlider's click interface (com.denzcoskun.imageslider), which no registry serves here.
package com.denzcoskun.imageslider.interfaces;

public interface ItemClickListener {
    void onItemSelected(int position);
}
