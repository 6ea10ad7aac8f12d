/*
 * Holds up to ten text values for one list row. They are set once in the constructor and read back
 * through one getter each. There are no setters, so a row changes only by replacing it with a new
 * Model.
 */
package com.seltenia.PDDSVM;

public class Model {


    private String  Cell1;
    private String  Cell2;
    private String  Cell3;
    private String  Cell4;
    private String  Cell5;
    private String  Cell6;
    private String  Cell7;
    private String  Cell8;
    private String  Cell9;
    private String  Cell10;


    /**
     * Values are stored as given, nulls included. The two screens leave the unused trailing cells
     * null and call toString only on the cells they fill: cells 1 to 5 for notices, cells 1 and 2
     * for videos.
     */
    public Model(String cell1, String cell2, String cell3, String cell4, String cell5, String cell6, String cell7, String cell8, String cell9, String cell10){

        this.Cell1 = cell1;
        this.Cell2 = cell2;
        this.Cell3 = cell3;
        this.Cell4 = cell4;
        this.Cell5 = cell5;
        this.Cell6 = cell6;
        this.Cell7 = cell7;
        this.Cell8 = cell8;
        this.Cell9 = cell9;
        this.Cell10 = cell10;
    }

    public String getCell1() {
        return Cell1;
    }

    public String getCell2() {
        return Cell2;
    }

    public String getCell3() {
        return Cell3;
    }

    public String getCell4() {
        return Cell4;
    }

    public String getCell5() {
        return Cell5;
    }

    public String getCell6() {
        return Cell6;
    }

    public String getCell7() {
        return Cell7;
    }

    public String getCell8() {
        return Cell8;
    }

    public String getCell9() {
        return Cell9;
    }

    public String getCell10() {
        return Cell10;
    }
}
