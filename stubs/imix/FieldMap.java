/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * Fields (kept in the order they were first set) and repeating groups, by group count tag. Adding a group
 * also sets the group's count field (a NumInGroup field) to the number of groups, as on the wire.
 */
package imix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldMap {

	private final Map<Integer, Field<?>> fields = new LinkedHashMap<Integer, Field<?>>();

	private final Map<Integer, List<Group>> groups = new LinkedHashMap<Integer, List<Group>>();

	public void setField(Field<?> field) {
		fields.put(field.getTag(), field);
	}

	public void setString(int tag, String value) {
		setField(new Field<String>(tag, value));
	}

	public void setInt(int tag, int value) {
		setField(new Field<Integer>(tag, value));
	}

	public String getString(int tag) throws FieldNotFound {
		Field<?> field = fields.get(tag);
		if (field == null) {
			throw new FieldNotFound("field " + tag + " not found");
		}
		return String.valueOf(field.getObject());
	}

	/** The fields, as Field objects. */
	public Iterator<Field<?>> iterator() {
		return fields.values().iterator();
	}

	/** Adds group as the next group under its count tag. */
	public void addGroup(Group group) {
		List<Group> list = groups.computeIfAbsent(group.getFieldTag(), tag -> new ArrayList<Group>());
		list.add(group);
		setInt(group.getFieldTag(), list.size());
	}

	/** Is there a num-th group (1-based) under countTag? */
	public boolean hasGroup(int num, int countTag) {
		List<Group> list = groups.get(countTag);
		return list != null && num >= 1 && num <= list.size();
	}

	/** Copies the num-th group (1-based) under group's count tag into group. */
	public Group getGroup(int num, Group group) throws FieldNotFound {
		if (!hasGroup(num, group.getFieldTag())) {
			throw new FieldNotFound("group " + group.getFieldTag() + " number " + num + " not found");
		}
		FieldMap found = groups.get(group.getFieldTag()).get(num - 1);
		FieldMap into = group;
		into.fields.clear();
		into.fields.putAll(found.fields);
		into.groups.clear();
		into.groups.putAll(found.groups);
		return group;
	}

	/** The count tags of the groups held, as Integer. */
	public Iterator<Integer> groupKeyIterator() {
		return groups.keySet().iterator();
	}
}
