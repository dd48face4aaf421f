package com.Mellador.bit.entity;

/**
 * A saved action: its name, the action number sent to the robot, and the robot type
 * (0 = Alienbot, 1 = uHandbit). The id is the database row id, set once the row is stored.
 */
public class ActionInfo {
    private long id;
    private String name;
    private int number;
    private int type;

    public ActionInfo(String name, int number, int type) {
        this.name = name;
        this.number = number;
        this.type = type;
    }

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

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
