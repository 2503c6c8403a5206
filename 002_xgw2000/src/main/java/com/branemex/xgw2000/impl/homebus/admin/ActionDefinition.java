/*
 * Holds one action's settings: id, name resource string, parameter names, an LDAPSearch filter,
 * and line, typeAtr and group strings. All are set once by the constructor, there are no setters,
 * and the getters return the stored references.
 */
package com.branemex.xgw2000.impl.homebus.admin;

public class ActionDefinition {

  private String actionID;
  private String actionName;
  private String[] paramNames;
  private LDAPSearch filter;
  private String line;
  private String typeAtr;
  private String group;


  public ActionDefinition (String id, String resourceStr,
      String[] params, LDAPSearch actionFilter, String line, String typeAtr, String group) {

    this.actionID = id;
    this.actionName = resourceStr;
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

  public boolean hasParams() {
    // Only null means no parameters, so an empty params array still counts as having parameters.
    return (this.paramNames != null);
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
} // ActionDefinition
