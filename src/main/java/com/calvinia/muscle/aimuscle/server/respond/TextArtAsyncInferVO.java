/*
 * Async inference reply with task id, queue data and pro cards.
 */
package com.calvinia.muscle.aimuscle.server.respond;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class TextArtAsyncInferVO {

    /**
     * 0=正常
     */
    @JsonIgnore
    public int resultCode = 0;

    public String taskId;

    public int pos;

    public int sec;

    public TextArtProCardInfoVO procards;

    /**
     * resultCode is never read from JSON, so this is false unless code assigns -10008.
     */
    @JsonIgnore
    public boolean gpuReject() {
        return resultCode == -10008;
    }

}
