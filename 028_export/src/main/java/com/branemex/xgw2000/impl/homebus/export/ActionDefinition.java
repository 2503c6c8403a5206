/*
 * Holds one action's id, display name, parameter names, LDAPSearch filter and three further string
 * attributes (line, typeAtr, group), all set once in the constructor and only read afterwards
 * through getters.
 */
package com.branemex.xgw2000.impl.homebus.export;

public class ActionDefinition {
    private String actionID;
    private String actionName;
    private String[] paramNames;
    private LDAPSearch filter;
    private String line;
    private String typeAtr;
    private String group;

    public ActionDefinition(String id, String name, String[] params, LDAPSearch actionFilter,String line,String typeAtr,String group) {
        this.actionID = id;
        this.actionName = name;
        this.paramNames = params;
        this.filter = actionFilter;
        this.line = line;
        this.typeAtr = typeAtr;
        this.group = group;
    }

    public String getActionID() {
        return this.actionID;
    }

    public String getActionName() {
        return this.actionName;
    }

    public String[] getParamNames() {
        return this.paramNames;
    }

    /**
     * Tests only for null, so an empty array still counts as having parameters; the array returned
     * by getParamNames is the same reference passed to the constructor.
     */
    public boolean hasParams() {
        return this.paramNames != null;
    }

    public LDAPSearch getFilter() {
        return this.filter;
    }

    public String getLine() {
        return this.line;
    }

    public String getTypeAtr() {
        return this.typeAtr;
    }

    public String getGroup() {
        return this.group;
    }
}
