/*
 * Pairs the field and action definitions parsed from one XML file; appliances read both arrays
 * directly.
 */
package com.branemex.xgw2000.impl.homebus.admin;

/**
 * Definition holder for homebus appliance .
 *
 */
public class DefinitionXML {
    FieldDefinition[] fields;
    ActionDefinition[] actions;
    public DefinitionXML(FieldDefinition[] fields, ActionDefinition[] actions) {
        this.fields = fields;
        this.actions = actions;
    }
}
