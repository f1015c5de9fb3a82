/*
 * Holds the image resource id, two text lines, a button label and a tag for one splash page, all
 * set by the constructor and left public.
 */
package com.calvinia.muscle.editor.bean;

public class SplashPage {

    public int imageId;//图片
    public String title;//标题1
    public String message;//标题2
    public String buttonText;//按钮
    public String tag;//TAG

    public SplashPage(int imageId, String title, String message, String buttonText, String tag) {
        this.imageId = imageId;
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.tag = tag;
    }
}
