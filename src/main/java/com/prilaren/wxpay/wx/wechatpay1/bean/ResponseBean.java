/*
 * Result code plus a string payload; ResponseBase builds its fixed instances through the
 * two-argument constructor, while the no-argument constructor and setters allow bean-style
 * filling.
 */
package com.prilaren.wxpay.wx.wechatpay1.bean;

public class ResponseBean {
    private int resultCode;
    private String data;

    public ResponseBean() {
    }

    public String getData() {
        return data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public ResponseBean(int resultCode, String data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
