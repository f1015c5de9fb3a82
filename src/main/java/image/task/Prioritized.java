/*
 * Lets a task report the priority used to order it in queues.
 */
package image.task;

/**
 * 任务的优先级
 *
 */
public interface Prioritized {
    int priority();
}
