package com.belrorio.emailtemplateslite.model;

import java.io.Serializable;

/**
 * An e-mail template as stored in the templates table. It is Serializable so it can travel in a
 * Bundle to the editor.
 */
public class Template implements Serializable {

    /**
     * Fixed, so a Template serialized into a Bundle still reads back after unrelated changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String description;
    private String color;
    private String text;
    private String email;
    private String cc;
    private String bcc;
    private String subject;
    /**
     * The stored "position" column, which gives the list its user-defined order.
     */
    private long index;
    /**
     * The row's place on screen, set by the adapter when the row is drawn and read when sorting.
     */
    private long position;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public long getIndex() {
        return index;
    }

    /**
     * Gaps between values are allowed. The list only sorts by them, so stored values 2 and 5
     * simply show in that order.
     */
    public void setIndex(long index) {
        this.index = index;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
