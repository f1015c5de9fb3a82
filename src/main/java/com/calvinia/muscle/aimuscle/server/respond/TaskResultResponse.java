/*
 * Task results keyed by string, with the ProCardInfo counts.
 */
package com.calvinia.muscle.aimuscle.server.respond;

import java.util.Map;

public class TaskResultResponse {

    public ProCardInfo proCardInfo;

    public Map<String, TaskResult> results;

}
