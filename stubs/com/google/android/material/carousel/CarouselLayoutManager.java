package com.google.android.material.carousel;

/** Stand-in for Material's CarouselLayoutManager (not on the class path). */
public class CarouselLayoutManager {
    public void M() {
    }
}
