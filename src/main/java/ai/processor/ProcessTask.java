/*
 * Public-field holder for one processing job; TextArtApi reads prompt, both cfg weights and
 * fileUrl on submit, and taskId on queries.
 */
package ai.processor;

public class ProcessTask {
    public String id;
    public String srcPath;
    public String maskPath;
    public String prompt;
    public float textCfg;
    public float imgCfg;

    public int status;
    public String uploadPath;
    public String fileUrl;
    public String taskId;
    public int position;
    public int seconds;
    public boolean polling;
    public String resultUrl;
    public String resultPath;
}
