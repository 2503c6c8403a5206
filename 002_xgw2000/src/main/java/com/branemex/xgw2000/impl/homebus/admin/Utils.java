package com.branemex.xgw2000.impl.homebus.admin;

import com.zalnoren.util.resprovider.ResourceProvider;

import java.io.IOException;
import java.util.Locale;

import org.mbs.services.metatype.MetaDataManager;
import org.mbs.services.metatype.MetaTypeProviderExtern;
import org.mbs.services.metatype.ObjectClassDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Utils class for manipulation with metatyping definition and metadata.
 *
 */
public class Utils {

  private MetaDataManager metaDataManager;

  /**
   * Setter for dependency - MetaDataManager.
   *
   * @param manager
   *            The new MetaDataManager.
   */
  public void setMetaDataManager(MetaDataManager manager) {
    metaDataManager = manager;
  }



  /**
   * Getter for metatyping definition of the passed PID.
   *
   * @param type
   *          - the PID for a CU/IC.
   * @return The ObjectClassDefinition for the passed PID.
   * @throws IOException if the metatyping cannot be read
   */
  public ObjectClassDefinition getObjectClassDefinition(String type) throws IOException {

    ObjectClassDefinition ret = null;

    MetaTypeProviderExtern mtpe = null;

    // get the metatyping
    try {
      mtpe = metaDataManager.getAggregatedMetaTypeProvider(type);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Unable to read aggregated metatyping for type " + type + ":" + e);
    }

    if (mtpe != null) {
      ret = ((MetaTypeProvider) mtpe).getObjectClassDefinition(type, null);
    } else {
      throw (new IllegalArgumentException("Cannot find metatype for CU type: " + type));
    }

    return ret;
  }


  /**
   * Getter for the actions metatyping definition of the passed object class definition. If the
   * passed object class definition isn't ObjectClassDefinitionEx or the passed actionId is not a
   * valid id for some of the internal object class definitions, then null is returned.
   *
   * @param cuObjectDefinition
   *          - ObjectClassDefinition for CU.
   * @param actionId
   *          - the action ID.
   * @param locale
   *            locale for accessing appliance metadata.
   * @param resourceProvider
   *            resource provider for loading translations.
   * @return It returns the action object class definition. It returns null if the passed object
   *         class definition isn't ObjectClassDefinitionEx or if the passed actionId is not a valid
   *         id for some of the internal object class definitions.
   */
  public ObjectClassDefinition getActionDefinition(ObjectClassDefinition cuObjectDefinition, String actionId, Locale locale,
      ResourceProvider resourceProvider) {

    String newID = actionId;

    if (cuObjectDefinition instanceof ObjectClassDefinitionEx) {
      ObjectClassDefinitionEx ocdx = (ObjectClassDefinitionEx) cuObjectDefinition;
      ObjectClassDefinition[] actions = ocdx.getObjectClassDefinitions();

      if (actions != null) {
        for (int i = 0; i < actions.length; i++) {
          ObjectClassDefinition action = actions[i];

          if (newID.equals(action.getID())) {
            return (action);
          }
        }
      }
    }

    return null;
  }


  /**
   * Returns the AttributeDefinition core for the given attribute name.
   *
   * @param ocd
   *          the ObjectClassDefinition
   * @param attributeId
   *          the attribute name
   * @return Returns the AttributeDefinition core for this attribute name.
   */
  public AttributeDefinition getAttribute(ObjectClassDefinition ocd, String attributeId) {
    AttributeDefinition[] vars = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);

    for (int i = 0; i < vars.length; i++) {
      AttributeDefinition ad = vars[i];

      if (attributeId.equals(ad.getID())) {
        return (ad);
      }
    }

    return null;
  }

  /**
   * Returns the AttributeDefinition core for the given attribute name. Ignores the character
   * casing.
   *
   * @param ocd
   *          the ObjectClassDefinition
   * @param attributeId
   *          the attribute name
   * @return Returns the AttributeDefinition core for this attribute name.
   */
  public AttributeDefinition getAttributeCaseInsensitive(ObjectClassDefinition ocd, String attributeId) {
    AttributeDefinition[] vars = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);

    for (int i = 0; i < vars.length; i++) {
      AttributeDefinition ad = vars[i];

      if (attributeId.equalsIgnoreCase(ad.getID())) {
        return (ad);
      }
    }

    return null;
  }

}
