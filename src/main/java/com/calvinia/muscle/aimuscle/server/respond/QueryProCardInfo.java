package com.calvinia.muscle.aimuscle.server.respond;

/**
 * Same counters as ProCardInfo, but the trial count uses the key "free".
 */
public class QueryProCardInfo {

    /**
     * 会员每日赠送 pro卡数量 图片生成，同时 直接返回 用户 ProCard 信息
     */
    public int vipGift;
    /**
     * 试用者每人赠送 pro卡数量
     */
    public int free;

    /**
     * 额外购买 pro卡数量
     */
    public int extraBuy;
}
