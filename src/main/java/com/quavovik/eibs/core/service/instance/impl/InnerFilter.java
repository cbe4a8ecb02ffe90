package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.model.IFieldDef;

/**
 * 内部过滤器: 没有当前连接或过滤器时, 表达式 (EL 1.0) 在它上面调用 AbsFilter 的公共方法.
 */
public class InnerFilter extends AbsFilter {

	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		return null;
	}
}
