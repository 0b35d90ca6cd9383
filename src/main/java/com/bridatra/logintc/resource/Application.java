/*
 * Read-only holder for an application's id, name, type and domain id: the constructor sets the
 * values once without checks, and only getters expose them, so any of them may be null.
 */
package com.bridatra.logintc.resource;

public class Application {

    private String id = null;
    private String name = null;
    private String type = null;
    private String domainId = null;

    public Application(String id, String name, String type, String domainId) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.domainId = domainId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDomainId() {
        return domainId;
    }

}
