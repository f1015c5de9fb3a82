/*
 * Queue status returned for a task: state code, people ahead and seconds taken.
 */
package com.calvinia.muscle.aimuscle.server.respond;

/**
 * 后台返回json对象
 */
public class QueryTaskStatusVO {

    /**
     * 任务状态
     */
    public int status;
    /**
     * 排队人数
     */
    public int pos;
    /**
     * 耗时
     */
    public int sec;

    /**
     * Prints all three fields, e.g. QueryTaskStatusVO{status=1, pos=3, sec=20}.
     */
    @Override
    public String toString() {
        return "QueryTaskStatusVO{" +
                "status=" + status +
                ", pos=" + pos +
                ", sec=" + sec +
                '}';
    }
}
