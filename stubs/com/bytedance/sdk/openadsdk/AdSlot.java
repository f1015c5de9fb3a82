// Stand-in for the Pangle (CSJ) ad SDK: an ad request description.
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    private String codeId;
    private int adCount;
    private float expressViewWidth;
    private float expressViewHeight;
    private TTAdLoadType adLoadType;

    /**
     * Only the code id can be read back in this stub. The ad SDK's AdSlot also has getters for the
     * other values, such as the ad count.
     */
    public String getCodeId() {
        return codeId;
    }

    public static class Builder {

        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setAdCount(int adCount) {
            slot.adCount = adCount;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            slot.expressViewWidth = width;
            slot.expressViewHeight = height;
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType type) {
            slot.adLoadType = type;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
