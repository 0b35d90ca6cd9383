package com.bridatra.logintc.resource;

/**
 * A user as read from the directory and sent to a domain sync. username, email and name are set
 * by the constructor and may be null; the aliases and the phone stay null until set.
 */
public class User {

    private String username = null;
    private String email = null;
    private String name = null;
    private String alias1 = null;
    private String alias2 = null;
    private String alias3 = null;
    private String phone = null;

    public User(String username, String email, String name) {
        this.username = username;
        this.email = email;
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getAlias1() {
        return alias1;
    }

    public void setAlias1(String alias1) {
        this.alias1 = alias1;
    }

    public String getAlias2() {
        return alias2;
    }

    public void setAlias2(String alias2) {
        this.alias2 = alias2;
    }

    public String getAlias3() {
        return alias3;
    }

    public void setAlias3(String alias3) {
        this.alias3 = alias3;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * A user has one phone number, so this sets it.
     */
    public void addPhone(String phone) {
        this.phone = phone;
    }

}
