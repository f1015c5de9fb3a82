/*
 * One survey answer choice with text, an image url and a selection flag.
 */
package com.prilaren.userresearch.data.model;

public class Option {

    public String content;

    public String imgUrl;

    public boolean isSelected;
}
