/*
 * Pro card counts: daily member gift, picFree, and extra purchased cards.
 */
package com.calvinia.muscle.aimuscle.server.respond;

public class ProCardInfo {

    /**
     * 会员每日赠送 pro卡图片数量
     */
    public int vipGift;
    public int picFree;
    /**
     * 额外购买 pro卡数量
     */
    public int extraBuy;
}
