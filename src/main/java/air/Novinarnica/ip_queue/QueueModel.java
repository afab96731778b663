/*
 * Value object for one queued request: an id and HTTP method name, plus, for progress entries, a
 * model string, book id, action, percent and a timestamp string. Fields are set only through the
 * constructors and read through getters. Gson stores the private fields under their own names, so
 * renaming one changes the JSON keys QueueHelper writes and reads back.
 */
package air.Novinarnica.ip_queue;

import com.dalmeria.studio.data.Record;

public class QueueModel {

    /**
     * Sets only id and httpMethod; every other field stays null.
     */
    public QueueModel(String id, String httpMethod, Record record) {
        this.id = id;
        this.httpMethod = httpMethod;
    }

    public QueueModel(String id, String httpMethod,String model, Integer mBookId, String action, Integer percent,String current) {
        this.id = id;
        this.httpMethod = httpMethod;
        this.model = model;
        this.mBookId = mBookId;
        this.action = action;
        this.percent = percent;
        this.currentDateAndTime = current;
    }

    /**
     * Gson leaves null fields out when writing by default, so entries from the short constructor
     * are stored with just id and httpMethod.
     */
    private String id;
    private String httpMethod;
    private String model;
    private Integer mBookId;
    private String action;
    private Integer percent;
    private String currentDateAndTime;

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getModel() {
        return model;
    }

    public Integer getmBookId() {
        return mBookId;
    }

    public String getAction() {
        return action;
    }

    public Integer getPercent() {
        return percent;
    }

    public String getCurrentDateAndTime() {
        return currentDateAndTime;
    }

    /**
     * QueueHelper calls equalsIgnoreCase on this value, so an entry with a null id makes its
     * removal methods throw.
     */
    public String getId() {
        return id;
    }
}
