// Stand-in for ImageSlider's slide (com.denzcoskun.imageslider), which no registry serves here:
// one slide, named by its image address.
package com.denzcoskun.imageslider.models;

public class SlideModel {
    public final String imageUrl;

    public SlideModel(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
