/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * The data dictionary: field numbers, names and types, read from a QuickFIX-style dictionary XML file
 * (<field number="35" name="MsgType" type="STRING"/> elements, e.g. IMIX10.xml). The location is looked
 * up as a file, then in the directory given to ImixApplication.initialize, then on the classpath.
 */
package imix;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import cmdsimix.client.core.ImixApplication;

public class DataDictionary {

	private static final Map<String, DataDictionary> LOADED = new ConcurrentHashMap<String, DataDictionary>();

	private final Map<Integer, String> names = new HashMap<Integer, String>();

	private final Map<Integer, FieldType> types = new HashMap<Integer, FieldType>();

	public DataDictionary(String location) throws ConfigError {
		DataDictionary loaded = LOADED.get(location);
		if (loaded == null) {
			loaded = new DataDictionary(find(location));
			LOADED.put(location, loaded);
		}
		names.putAll(loaded.names);
		types.putAll(loaded.types);
	}

	private DataDictionary(URL url) throws ConfigError {
		try (InputStream in = url.openStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			NodeList list = factory.newDocumentBuilder().parse(in).getElementsByTagName("field");
			for (int i = 0; i < list.getLength(); i++) {
				Element field = (Element) list.item(i);
				if (field.hasAttribute("number")) {
					int tag = Integer.parseInt(field.getAttribute("number").trim());
					names.put(tag, field.getAttribute("name"));
					types.put(tag, FieldType.forName(field.getAttribute("type")));
				}
			}
		} catch (Exception e) {
			throw new ConfigError("cannot read data dictionary " + url, e);
		}
	}

	private static URL find(String location) throws ConfigError {
		try {
			File file = new File(location);
			String appPath = ImixApplication.getPath();
			if (!file.isFile() && !file.isAbsolute() && appPath != null) {
				File dir = new File(appPath);
				file = new File(dir.isDirectory() ? dir : dir.getAbsoluteFile().getParentFile(), location);
			}
			if (file.isFile()) {
				return file.toURI().toURL();
			}
		} catch (Exception e) {
			throw new ConfigError("bad data dictionary location " + location, e);
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = (loader != null ? loader : DataDictionary.class.getClassLoader()).getResource(location);
		if (url == null) {
			throw new ConfigError("data dictionary " + location + " not found");
		}
		return url;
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
