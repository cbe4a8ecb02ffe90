/*
 * Turns a list of Property name/type pairs into the source of a Serializable class with one
 * private field, one getter and one setter per property, and appends that source to the inherited
 * buffer.
 */
package com.quavovik.eibs.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 普通java bean：私有属性加getter/setter
 */
public class JavaBean extends Bean {
	private static final long serialVersionUID = 1L;

	private List<Property> props = new ArrayList<Property>();

	public List<Property> getProps() {
		return props;
	}

	@Override
	public void execute() {
		if (packageName.length() != 0)
			sb.append("package " + packageName + ";\n\n");
		sb.append("public class " + className + " implements java.io.Serializable {\n");
		sb.append("\tprivate static final long serialVersionUID = 1L;\n\n");
		for (Property prop : props) {
			sb.append("\tprivate " + prop.getType() + " " + prop.getName() + ";\n");
		}
		for (Property prop : props) {
			String type = prop.getType();
			String name = prop.getName();
			// Only the first letter is upper-cased. Property userName of type boolean yields
			// isUserName() and setUserName(boolean), while type Boolean, not being the primitive,
			// gets getUserName().
			String bname = name.substring(0, 1).toUpperCase() + name.substring(1);
			String getter = ("boolean".equals(type) ? "is" : "get") + bname;
			sb.append("\n\tpublic " + type + " " + getter + "() {\n");
			sb.append("\t\treturn " + name + ";\n");
			sb.append("\t}\n");
			sb.append("\n\tpublic void set" + bname + "(" + type + " " + name + ") {\n");
			sb.append("\t\tthis." + name + " = " + name + ";\n");
			sb.append("\t}\n");
		}
		sb.append("}\n");
	}
}
