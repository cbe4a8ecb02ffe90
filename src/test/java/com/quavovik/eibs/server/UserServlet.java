package com.quavovik.eibs.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.quavovik.eibs.main.Client;

/**
 * 测试用的用户 servlet: http 服务按 class 属性加载它 (测试把 class 文件复制到 conf 目录);
 * 无参构造时交易取自 initparam, 以 _ 或 $ 开头的服务用 (接口, 交易, args) 构造。
 * 参数 q 作为交易的 this[0], 交易结果写回。
 */
public class UserServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private String iface;
	private String trans;

	public UserServlet() {
	}

	public UserServlet(String iface, String trans, Object[] args) {
		this.iface = iface;
		this.trans = trans;
	}

	@Override
	public void init() {
		// iface is null only after the no-arg constructor. Both names then come from init
		// parameters, e.g. initparam "iface|svc,trans|echo".
		if (iface == null) {
			iface = getInitParameter("iface");
			trans = getInitParameter("trans");
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Without a q parameter, null is passed as this[0].
		resp.getWriter().print(Client.scall(iface, trans, new Object[] { req.getParameter("q") }).getContent());
	}
}
