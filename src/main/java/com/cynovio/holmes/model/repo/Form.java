/*
 * ORMLite row of a form. formMobileId is the locally generated key, and task is stored as the
 * taskId foreign column. fields is an eager foreign collection filled through FormField.form
 * whenever a form is read, and isFirstElementNotHeader1 inspects it.
 */
package com.cynovio.holmes.model.repo;

import com.cynovio.holmes.model.FieldType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;

/**
 * A form of a task; its fields point back at it through their formId column.
 */
@DatabaseTable(tableName = "form")
public class Form {

    @DatabaseField(generatedId = true)
    private int formMobileId;

    /**
     * transient leaves the task out of Java serialization.
     */
    @DatabaseField(columnName = "taskId", foreign = true)
    private transient Task task;

    @DatabaseField
    private String id;

    @DatabaseField
    private String objectId;

    @DatabaseField
    private String title;

    /** Public fields: the upgrade steps read their column annotation through property references. */
    @DatabaseField
    public String templateId;

    @DatabaseField
    private int sequence;

    /**
     * Boxed, so a form may have no repeatable value at all.
     */
    @DatabaseField
    private Boolean repeatable;

    @DatabaseField
    private Date createdDate;

    @DatabaseField
    private Date lastModifiedDate;

    /**
     * Public column with no accessors, separate from createdDate.
     */
    @DatabaseField
    public Date createdOn;

    /**
     * Eager, so reading a form also reads all of its fields at once.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "form")
    private Collection<FormField> fields;

    public int getFormMobileId() { return formMobileId; }
    public void setFormMobileId(int formMobileId) { this.formMobileId = formMobileId; }
    public Task getTask() { return task; }
    public void setTask(Task task) { this.task = task; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getObjectId() { return objectId; }
    public void setObjectId(String objectId) { this.objectId = objectId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }
    public int getSequence() { return sequence; }
    public void setSequence(int sequence) { this.sequence = sequence; }
    public Boolean getRepeatable() { return repeatable; }
    public void setRepeatable(Boolean repeatable) { this.repeatable = repeatable; }
    public Date getCreatedDate() { return createdDate; }
    public void setCreatedDate(Date createdDate) { this.createdDate = createdDate; }
    public Date getLastModifiedDate() { return lastModifiedDate; }
    public void setLastModifiedDate(Date lastModifiedDate) { this.lastModifiedDate = lastModifiedDate; }
    public Collection<FormField> getFields() { return fields; }
    public void setFields(Collection<FormField> fields) { this.fields = fields; }

    /** True when the form has no fields or its first field is not a HEADER1. */
    public boolean isFirstElementNotHeader1() {
        // Looks at whatever the iterator yields first, which follows the collection's order, not
        // the fields' sequence values. A collection ordered [TEXT, HEADER1] gives true.
        return fields == null || fields.isEmpty() || fields.iterator().next().getType() != FieldType.HEADER1.getIntValue();
    }
}
