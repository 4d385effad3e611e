/*
 * A slide bean filled through setters. getSubTitle is its only getter, so the slide's image URL is
 * read from the sub title. The int image stays 0 until setImage is called.
 */
package com.dalvolin.blueberry.models;

/**
 * A featured slide. The sub title holds the image URL.
 */
public class FeaturedListItems {

    private String title;
    private String subTitle;
    private int image;

    public FeaturedListItems() {
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setImage(int image) {
        this.image = image;
    }
}
