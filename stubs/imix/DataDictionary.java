/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * The data dictionary: field numbers, names and types, read from a QuickFIX-style dictionary XML file
 * (<field number="35" name="MsgType" type="STRING"/> elements, e.g. IMIX10.xml) in the directory given to
 * ImixApplication.initialize.
 */
package imix;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import cmdsimix.client.core.ImixApplication;

public class DataDictionary {

	private final Map<Integer, String> names = new HashMap<Integer, String>();

	private final Map<Integer, FieldType> types = new HashMap<Integer, FieldType>();

	public DataDictionary(String location) throws ConfigError {
		File file = new File(ImixApplication.getPath(), location);
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getElementsByTagName("field");
			for (int i = 0; i < list.getLength(); i++) {
				Element field = (Element) list.item(i);
				// <field name required/> inside a message definition only refers to a field
				if (field.hasAttribute("number")) {
					int tag = Integer.parseInt(field.getAttribute("number"));
					names.put(tag, field.getAttribute("name"));
					types.put(tag, FieldType.forName(field.getAttribute("type")));
				}
			}
		} catch (Exception e) {
			throw new ConfigError("cannot read data dictionary " + file, e);
		}
	}

	/** Name of the field with this tag, or null when the dictionary does not define it. */
	public String getFieldName(int tag) {
		return names.get(tag);
	}

	/** Type of the field with this tag, or null when the dictionary does not define it. */
	public FieldType getFieldTypeEnum(int tag) {
		return types.get(tag);
	}
}
