/*
 * Holds one picture, its title and an id string; they are set once in the constructor and only
 * read afterwards, as GridViewAdapter's cells read them.
 */
package com.seltenia.PDDSVM;

import android.graphics.Bitmap;

public class ImageItem {
    private Bitmap image;
    private String title;
    private String imageId;

    public ImageItem(Bitmap image, String title, String imageId) {
        this.image = image;
        this.title = title;
        this.imageId = imageId;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getImageId() {
        return imageId;
    }
}
