package de.zalrotro.util;

/**
 * One row of the usage log: its id, the JSON text of the event, the time it was stored and the
 * session it belongs to.
 */
public class SmobilLog {

    private long id;
    private String log;
    /**
     * Kept as text exactly as set; nothing here parses or checks its format.
     */
    private String timestamp;
    /**
     * Session is plain text too; rows are not grouped by it here.
     */
    private String session;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }
}
