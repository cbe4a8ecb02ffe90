/*
 * Turns an exception into a SysCode holding an id and error text for the current Context, logging
 * the exception on the way. An InterfaceException supplies its own id and message; any other
 * exception maps to id 10000 with no message. The id is then resolved against the context's
 * ErrorCodes table, and the text is looked up among context variables keyed by the id, falling
 * back to the exception message.
 */
package com.quavovik.eibs.util;

import com.quavovik.eibs.common.log.TrnLogFactory;
import com.quavovik.eibs.core.exception.ErrorCodes;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.exception.SysCode;
import com.quavovik.eibs.core.model.IInterfaceDef;
import com.quavovik.eibs.core.service.Context;

import java.io.EOFException;
import java.util.List;

public class ExceptionUtil
{

	/**
	 * 根据异常得到错误码
	 * @param context
	 * @param e
	 * @return
	 */
	public static SysCode getErrorCode(Context context, Exception e)
	{

		String ref = null;

		String codeId = null;

		String message = null;

		if (e instanceof InterfaceException)
		{

			InterfaceException iException = (InterfaceException) e;

			codeId = iException.getId();

			message = iException.getMessage();

			// A wrapped cause is logged instead of the InterfaceException itself, and an
			// EOFException cause is not logged at all.
			if (iException.getException() == null)
			{
				TrnLogFactory.getTrnLog().error(context, iException);
			} else
			{

				if (!(((InterfaceException) e).getException() instanceof EOFException))
				{
					TrnLogFactory.getTrnLog().error(context, iException.getException());
				}
			}
		} else
		{
			TrnLogFactory.getTrnLog().error(context, "error", e);
			codeId = "10000";
		}

		SysCode sysCode = new SysCode();

		ErrorCodes errorCodes = context.getErrorCodes();

		// Without an error code table the raw id and message are returned unchanged.
		if (errorCodes == null)
		{
			sysCode.setId(codeId);
			sysCode.setErrorText(message);
			return sysCode;
		}

		List<SysCode> sysCodes = errorCodes.getSysCodes();

		IInterfaceDef interfaceDef = context.getInterfaceDef();

		// Client-type interfaces skip the ref mapping: the id stays as given and only the text
		// lookup applies.
		if (interfaceDef != null && "client".equals(interfaceDef.getType()))
		{
			String description = (String) context.getVariable(codeId);
			sysCode.setId(codeId);
			if (!StringUtil.isEmpty(description))
			{
				sysCode.setErrorText(description);
			} else
			{
				sysCode.setErrorText(message);
			}
			return sysCode;
		}

		// The first entry whose id matches replaces the id with its ref; an entry with id 10000
		// and ref E01 turns 10000 into E01.
		for (SysCode innerCode : sysCodes)
		{
			if (innerCode.getId().equals(codeId))
			{
				ref = innerCode.getRef();
				sysCode.setId(ref);
				break;
			}
		}

		// If no entry matched, or the matched ref was empty, the original id is kept.
		if (StringUtil.isEmpty(sysCode.getId()))
		{
			sysCode.setId(codeId);
		}

		String description = (String) context.getVariable(codeId);

		if (!StringUtil.isEmpty(description))
		{
			sysCode.setErrorText(description);
		} else
		{
			sysCode.setErrorText(message);
		}

		// With a ref and a known interface the text is read from the variable
		// "<interfaceId>.<ref>", overriding the earlier text even when that lookup gives null.
		if (!StringUtil.isEmpty(ref) && interfaceDef != null)
		{
			String id = interfaceDef.getId() + "." + ref;
			sysCode.setErrorText((String) context.getVariable(id));
		}

		return sysCode;
	}
}
