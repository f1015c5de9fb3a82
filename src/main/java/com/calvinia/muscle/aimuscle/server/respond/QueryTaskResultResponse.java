/*
 * Task results keyed by string, with the user's current pro card counts.
 */
package com.calvinia.muscle.aimuscle.server.respond;

import java.util.Map;

public class QueryTaskResultResponse {

    public QueryProCardInfo proCardInfo;

    public Map<String, TaskResult> results;

}
