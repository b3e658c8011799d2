package unnamed;

import java.io.Serializable;

/**
 * A lecture as the study screens read it. Statuses: 3 is done (downStatus, cacheDownStatus) or
 * shows no document (status); lastPos is 1-based; isOver 2 is read.
 */
public class Lecture implements Serializable {
    public String lectureId;
    public String courseId;
    public String courseSesstionId;
    public int itemType;
    public int status;
    public String url;
    public int downStatus;
    public String filePath;
    public int cacheDownStatus;
    public String cacheFilePath;
    public int cacheStart;
    public int lastPos;
    public int isOver;
}
