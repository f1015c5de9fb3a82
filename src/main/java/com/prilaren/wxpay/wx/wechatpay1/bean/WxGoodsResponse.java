/*
 * Goods list response that maps each billing id to its brief.
 */
package com.prilaren.wxpay.wx.wechatpay1.bean;

import java.util.Map;

public class WxGoodsResponse {

    public Map<String, WXPayGoodsBrief> goods;//计费id, 具体属性

}
