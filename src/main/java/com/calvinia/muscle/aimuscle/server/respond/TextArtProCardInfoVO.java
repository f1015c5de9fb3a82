package com.calvinia.muscle.aimuscle.server.respond;

/**
 * The counters apply to the card kind given by consumeType in the request.
 */
public class TextArtProCardInfoVO {

    /**
     * 试用者每人赠送 pro卡数量
     * consumeType = 0 图片卡
     * consumeType = 1 视频卡
     */
    public int free;
    /**
     * 会员每日赠送 pro卡数量 图片生成，同时 直接返回 用户 ProCard 信息
     * consumeType = 0 图片卡
     * consumeType = 1 视频卡
     */
    public int vipGift;
    /**
     * 额外购买 pro卡数量
     * consumeType = 0 图片卡
     * consumeType = 1 视频卡
     */
    public int extraBuy;
}
