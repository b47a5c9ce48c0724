/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.util.metatype;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mbs.services.metatype.MetaTypeProviderExtern;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A metatype provider parsed from metatype XML: a MetaData root holding OCD elements (id, name,
 * description) with AD children (id, name, type, cardinality, default, and Property name/value
 * children) and Icon children (resource, size). It externalizes as the XML it was read from.
 */
public class MetaTypeProviderInfo implements MetaTypeProviderExtern {
  private byte[] xml;
  private final Map ocds = new LinkedHashMap();

  public MetaTypeProviderInfo() {
  }

  public MetaTypeProviderInfo(InputStream is) throws Exception {
    readXML(is);
  }

  private void readXML(InputStream is) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buff = new byte[4096];
    for (int n; (n = is.read(buff)) != -1;) {
      bytes.write(buff, 0, n);
    }
    xml = bytes.toByteArray();
    ocds.clear();
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(xml)).getDocumentElement();
    NodeList list = root.getElementsByTagName("OCD");
    for (int i = 0; i < list.getLength(); i++) {
      ObjectClassInfo ocd = new ObjectClassInfo((Element) list.item(i));
      ocds.put(ocd.getID(), ocd);
    }
  }

  public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
    return (ObjectClassDefinition) ocds.get(id);
  }

  public String[] getLocales() {
    return null;
  }

  public void writeObject(OutputStream os) throws Exception {
    DataOutputStream dos = new DataOutputStream(os);
    dos.writeInt(xml.length);
    dos.write(xml);
    dos.flush();
  }

  public void readObject(InputStream is) throws Exception {
    DataInputStream dis = new DataInputStream(is);
    byte[] b = new byte[dis.readInt()];
    dis.readFully(b);
    readXML(new ByteArrayInputStream(b));
  }
}
