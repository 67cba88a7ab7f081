/*
 * ORMLite row of a chat message, keyed by a string id that callers set. It has from/to and
 * fromId/toId columns and two flags, read and sent, that both start false.
 */
package com.cynovio.holmes.model.repo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A chat message between agents, keyed by its web id.
 */
@DatabaseTable(tableName = "message")
public class Message {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String userId;

    @DatabaseField
    private String from;

    @DatabaseField
    private String fromId;

    @DatabaseField
    private String to;

    @DatabaseField
    private String toId;

    @DatabaseField
    private String content;

    /**
     * DATE_LONG stores the timestamp as epoch milliseconds in a long column, so ordering by it is
     * numeric.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date timestamp;

    /**
     * Boxed, so setRead(null) can store null. sent is a primitive and is always true or false.
     */
    @DatabaseField
    private Boolean read = false;

    @DatabaseField
    private boolean sent = false;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getFromId() { return fromId; }
    public void setFromId(String fromId) { this.fromId = fromId; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public String getToId() { return toId; }
    public void setToId(String toId) { this.toId = toId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public Date getTimestamp() { return timestamp; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
    public Boolean getRead() { return read; }
    public void setRead(Boolean read) { this.read = read; }
    public boolean isSent() { return sent; }
    public void setSent(boolean sent) { this.sent = sent; }
}
