package com.belrorio.emailtemplateslite.model;

/**
 * A table's name and the names of its columns, the schema that DBHelper.checkDbIsValid checks a
 * backup against.
 */
public class Table {

    private String name;
    private String[] columns;

    /**
     * The columns array is kept as given, so later changes to the caller's array show here.
     */
    public Table(String name, String[] columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public String[] getColumns() {
        return columns;
    }
}
