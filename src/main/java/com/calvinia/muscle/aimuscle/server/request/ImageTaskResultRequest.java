/*
 * Request carrying task ids for a task result query.
 */
package com.calvinia.muscle.aimuscle.server.request;

public class ImageTaskResultRequest {

    public String taskIds;
}
