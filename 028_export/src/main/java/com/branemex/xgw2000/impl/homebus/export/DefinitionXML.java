/*
 * Pairs parsed field and action arrays; appliances read both through package access.
 */
package com.branemex.xgw2000.impl.homebus.export;

public class DefinitionXML {
	FieldDefinition[] fields;
	ActionDefinition[] actions;
	public DefinitionXML(FieldDefinition[] fields, ActionDefinition[] actions) {
		this.fields = fields;
		this.actions = actions;
	}
}
