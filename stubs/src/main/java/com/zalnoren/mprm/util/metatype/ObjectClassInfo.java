/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.util.metatype;

import com.zalnoren.util.hash.HashIntObjNS;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.mbs.services.metatype.AttributeDefinitionEx;
import org.mbs.services.metatype.ObjectClassDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** One OCD element of a metatype XML; icons stay as their resource locations by size. */
public class ObjectClassInfo implements ObjectClassDefinitionEx {
  private final Element ocd;
  private final List ads = new ArrayList();
  private final HashIntObjNS icons = new HashIntObjNS();

  ObjectClassInfo(Element ocd) {
    this.ocd = ocd;
    NodeList list = ocd.getElementsByTagName("AD");
    for (int i = 0; i < list.getLength(); i++) {
      ads.add(new AttributeInfo((Element) list.item(i)));
    }
    list = ocd.getElementsByTagName("Icon");
    for (int i = 0; i < list.getLength(); i++) {
      Element icon = (Element) list.item(i);
      icons.put(Integer.parseInt(icon.getAttribute("size")), icon.getAttribute("resource"));
    }
  }

  public String getID() {
    return ocd.getAttribute("id");
  }

  public String getName() {
    return ocd.getAttribute("name");
  }

  public String getDescription() {
    return ocd.getAttribute("description");
  }

  /**
   * An empty selection gives an empty array here, while the OSGi ObjectClassDefinition contract
   * returns null when no attribute matches the filter.
   */
  public AttributeDefinition[] getAttributeDefinitions(int filter) {
    List result = new ArrayList();
    for (int i = 0; i < ads.size(); i++) {
      AttributeInfo ad = (AttributeInfo) ads.get(i);
      if (filter == ALL || (filter == REQUIRED) == ad.required) {
        result.add(ad);
      }
    }
    return (AttributeDefinition[]) result.toArray(new AttributeDefinition[result.size()]);
  }

  public AttributeDefinition getAttributeDefinition(String id) {
    for (int i = 0; i < ads.size(); i++) {
      if (((AttributeInfo) ads.get(i)).getID().equals(id)) {
        return (AttributeDefinition) ads.get(i);
      }
    }
    return null;
  }

  /** The icon resources by size, or null when there is none. */
  public HashIntObjNS getIcons() {
    return icons.size() == 0 ? null : icons;
  }

  /** Icons of parsed XML are only referenced by location (see getIcons). */
  public InputStream getIcon(int size) {
    return null;
  }

  public ObjectClassDefinition[] getObjectClassDefinitions() {
    return null;
  }

  private static class AttributeInfo implements AttributeDefinitionEx {
    private final Element ad;
    private final boolean required;

    AttributeInfo(Element ad) {
      this.ad = ad;
      required = !"false".equals(ad.getAttribute("required"));
    }

    public String getID() {
      return ad.getAttribute("id");
    }

    public String getName() {
      return ad.getAttribute("name");
    }

    public String getDescription() {
      return ad.getAttribute("description");
    }

    public int getCardinality() {
      String c = ad.getAttribute("cardinality");
      return c.length() == 0 ? 0 : Integer.parseInt(c);
    }

    public int getType() {
      String[] names = {"String", "Long", "Integer", "Short", "Character", "Byte", "Double",
        "Float", "BigInteger", "BigDecimal", "Boolean", "Password"};
      for (int i = 0; i < names.length; i++) {
        if (names[i].equals(ad.getAttribute("type"))) {
          return i + 1;
        }
      }
      return STRING;
    }

    public String[] getOptionValues() {
      return null;
    }

    public String[] getOptionLabels() {
      return null;
    }

    public String validate(String value) {
      return null;
    }

    /**
     * The default is split at every comma, backslash-escaped ones included, unlike the OSGi
     * metatype XML format, where a backslash escapes a comma inside one value.
     */
    public String[] getDefaultValue() {
      return ad.hasAttribute("default") ? ad.getAttribute("default").split("\\s*,\\s*") : null;
    }

    public Dictionary getProperties() {
      NodeList list = ad.getElementsByTagName("Property");
      if (list.getLength() == 0) {
        return null;
      }
      Dictionary props = new Hashtable();
      for (int i = 0; i < list.getLength(); i++) {
        Element p = (Element) list.item(i);
        props.put(p.getAttribute("name"), p.getAttribute("value"));
      }
      return props;
    }
  }
}
