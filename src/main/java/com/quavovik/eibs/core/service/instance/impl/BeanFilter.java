/*
 * Fills a JavaBean from field values and reads bean values back through expressions. For an "out"
 * filter, execute loads the class named by the required classname property and creates an instance
 * with its no-argument constructor. It then runs the inherited filter processing and stores the
 * filled object in the context. packField writes each value to the bean property named by the
 * field's etag expression.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;

public class BeanFilter extends AbsFilter {

	private Class<?> typeClass;
	private Object object;

	public void execute(Context context) {
		context.setCurrentInstance(this);
		String type = getFilterDef().getType();

		if (type.equals("out")) {
			String classname = getRequiredPropertyValue("classname");
			try {
				typeClass = Class.forName(classname);
			} catch (Exception e) {
				throw new InterfaceException("00701", "class [" + classname + "] not found.", e);
			}

			try {
				object = typeClass.newInstance();
			} catch (Exception e) {
				throw new InterfaceException("00702", "create instance of class [" + typeClass + "] error.", e);
			}
		}
		// typeClass and object must be set before this call so that packField has a bean to write
		// into.
		super.execute(context);
		if (type.equals("out")) {
			context.setObject(object);
		}

	}

	@Override
	protected void packField(IFieldDef fieldDef, Object fieldValue) {
		fieldValue = dealValueByType(fieldValue, fieldDef.getType());
		String etag = (String) elParser.getExPression(context, fieldDef.getEtag(), null);

		// An empty etag means the field maps to no property and is skipped without error.
		if (StringUtil.isEmpty(etag)) {
			return;
		}

		// 得到类的相关信息
		BeanInfo beanInfo = null;

		try {
			beanInfo = Introspector.getBeanInfo(typeClass);
		} catch (Exception e) {
			throw new InterfaceException("00703", "get beaninfo of class [" + typeClass + "] error.", e);
		}

		// 找出类的字段
		PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
		// 遍历类的所有字段，赋予相应的值
		int j = 0;
		// j is declared outside the loop so the check below can tell a match, where break leaves j
		// under the length, from no match.
		for (; j < propertyDescriptors.length; j++) {
			PropertyDescriptor descriptor = propertyDescriptors[j];
			String propertyName = descriptor.getName();

			// 找到了proerty字段
			if (propertyName.equals(etag)) {
				Object[] args = new Object[1];
				args[0] = fieldValue;

				// A null value writes nothing, yet the property still counts as found.
				if (args[0] != null) {
					logger.debug(context, "pack property:[" + propertyName + "]," + "value:[" + args[0] + "]");

					try {

						// 如果属性定义的类型是list，且值也是个list，有特殊处理时，把当前值加入到已有值里面
						if (fieldValue instanceof List && "add".equals(context.getVariable("handle_list"))) {
							@SuppressWarnings("unchecked")
							List<Object> list = (List<Object>) descriptor.getReadMethod().invoke(object, null);

							// If the getter returns null, nothing is added and no list is created.
							if (list != null)
								list.addAll((List<?>) fieldValue);
						} else {
							// 一般情况，以属性定义的名字为方法调用对象的方法，方法参数为属性值
							descriptor.getWriteMethod().invoke(object, args);
						}

					} catch (Exception e) {
						throw new InterfaceException("00704", "write property [" + propertyName + "] error", e);
					}

				}
				break;

			}
		}
		if (j >= propertyDescriptors.length) {
			throw new InterfaceException("00707", "property [" + etag + "] of class [" + typeClass + "] not exists.");
		}
	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		String etag = (String) elParser.getExPression(context, fieldDef.getEtag(), null);
		try {
			// For example, an etag of "name" becomes the expression "${this.name}".
			return elParser.getExPression(context, "${this." + etag + "}", null);
		} catch (Exception e) {
			throw new InterfaceException("00706", "get bean value [" + etag + "]error.", e);
		}
	}

}
