package unnamed;

/**
 * One study record: course session (si), viewing session (vs), item, item type (it), position
 * (sp) and interaction type (ad).
 */
public class StudyRecord {
    String si;
    String vs;
    String itemId;
    String it;
    String sp;
    String ad;

    public void setSi(String si) {
        this.si = si;
    }

    public void setVs(String vs) {
        this.vs = vs;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setIt(String it) {
        this.it = it;
    }

    public void setSp(String sp) {
        this.sp = sp;
    }

    public void setAd(String ad) {
        this.ad = ad;
    }
}
