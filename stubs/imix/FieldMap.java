/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * Fields (kept in the order they were first set) and repeating groups, by group count tag. Adding a group
 * also sets the group's count field (a NumInGroup field) to the number of groups, as on the wire.
 */
package imix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldMap implements Serializable {
	private static final long serialVersionUID = 1L;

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

	public Field<?> getField(int tag) throws FieldNotFound {
		Field<?> field = fields.get(tag);
		if (field == null) {
			throw new FieldNotFound("field " + tag + " not found");
		}
		return field;
	}

	public String getString(int tag) throws FieldNotFound {
		Object value = getField(tag).getObject();
		return value == null ? null : value.toString();
	}

	public boolean isSetField(int tag) {
		return fields.containsKey(tag);
	}

	/** The fields, as Field objects. */
	public Iterator<Field<?>> iterator() {
		return Collections.unmodifiableCollection(fields.values()).iterator();
	}

	/** Adds a copy of group as the next group under its count tag. */
	public void addGroup(Group group) {
		List<Group> list = groups.get(group.getFieldTag());
		if (list == null) {
			list = new ArrayList<Group>();
			groups.put(group.getFieldTag(), list);
		}
		Group copy = new Group(group.getFieldTag(), group.delim());
		copy.setFields(group);
		list.add(copy);
		setInt(group.getFieldTag(), list.size());
	}

	public List<Group> getGroups(int countTag) {
		List<Group> list = groups.get(countTag);
		return list == null ? Collections.<Group>emptyList() : Collections.unmodifiableList(list);
	}

	public int getGroupCount(int countTag) {
		return getGroups(countTag).size();
	}

	/** Is there a num-th group (1-based) under countTag? */
	public boolean hasGroup(int num, int countTag) {
		return num >= 1 && num <= getGroupCount(countTag);
	}

	/** Copies the num-th group (1-based) under group's count tag into group. */
	public Group getGroup(int num, Group group) throws FieldNotFound {
		if (!hasGroup(num, group.getFieldTag())) {
			throw new FieldNotFound("group " + group.getFieldTag() + " number " + num + " not found");
		}
		group.setFields(groups.get(group.getFieldTag()).get(num - 1));
		return group;
	}

	/** The count tags of the groups held, as Integer. */
	public Iterator<Integer> groupKeyIterator() {
		return Collections.unmodifiableSet(groups.keySet()).iterator();
	}

	/** Replaces this map's fields and groups with (copies of) those of other. */
	protected void setFields(FieldMap other) {
		fields.clear();
		groups.clear();
		fields.putAll(other.fields);
		for (Map.Entry<Integer, List<Group>> e : other.groups.entrySet()) {
			List<Group> list = new ArrayList<Group>();
			for (Group g : e.getValue()) {
				Group copy = new Group(g.getFieldTag(), g.delim());
				copy.setFields(g);
				list.add(copy);
			}
			groups.put(e.getKey(), list);
		}
	}

	/** tag=value pairs separated by SOH, groups after their count field. */
	protected void appendTo(StringBuilder sb) {
		for (Field<?> field : fields.values()) {
			sb.append(field).append('\001');
			List<Group> list = groups.get(field.getTag());
			if (list != null) {
				for (Group g : list) {
					g.appendTo(sb);
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendTo(sb);
		return sb.toString();
	}
}
