/*
 * Helpers for the server service tests. conf builds a fresh configuration directory from the
 * project's conf, adds svc.xml from the test classes and writes services.xml from service(...)
 * fragments. talk, read and send carry raw bytes over loopback with 30 s timeouts, and read
 * returns a short result at end of stream or on reset, so tests can assert a closure as an empty
 * reply. udpPort, bindable and waitFile poll for ports and files that the server creates on its
 * own threads.
 */
package com.quavovik.eibs.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

import com.quavovik.eibs.EibsProcess;

/**
 * 服务测试的配置目录: 发布的 conf/ 加上 svc 接口文件与测试写的 services.xml
 */
final class ServiceConf {

	private ServiceConf() {
	}

	/** 新的 conf 目录: services 为 service(...) 拼成的 &lt;service&gt; 节点 */
	static Path conf(String services) throws IOException {
		Path conf = EibsProcess.copyConf(EibsProcess.projectConf());
		FileUtils.copyFile(resource("services/svc.xml"), conf.resolve("cfg/main/svc.xml").toFile());
		// hotDeploy off and state on are fixed for the whole file, and each service still sets its
		// own state.
		write(conf, "cfg/etc/services.xml", "<root><services hotDeploy=\"off\" state=\"on\">" + services + "</services></root>");
		return conf;
	}

	static File resource(String name) {
		// The path is relative to the working directory, so it resolves only when tests run from
		// the project root, where target/test-classes lies.
		return Paths.get("target", "test-classes", name).toFile();
	}

	/** 测试类的 class 文件复制到 conf 目录 (它在 Server 的类路径上) */
	static void copyClass(Path conf, Class<?> c) throws IOException {
		// For example, class a.b.C becomes a/b/C.class, both under test-classes and under conf.
		String rel = c.getName().replace('.', '/') + ".class";
		FileUtils.copyFile(resource(rel), conf.resolve(rel).toFile());
	}

	static void write(Path conf, String file, String text) throws IOException {
		Path p = conf.resolve(file);
		Files.createDirectories(p.getParent());
		Files.write(p, text.getBytes(StandardCharsets.UTF_8));
	}

	/** &lt;service id type state [expression]&gt; 与 property 名/值对 */
	static String service(String id, String type, boolean on, String... props) {
		// props are read as name/value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		StringBuilder sb = new StringBuilder("<service id=\"").append(id).append("\" type=\"").append(type)
				.append("\" state=\"").append(on ? "on" : "off").append("\" description=\"test\">");
		for (int i = 0; i < props.length; i += 2) {
			sb.append("<property name=\"").append(props[i]).append("\" value=\"").append(props[i + 1]).append("\"/>");
		}
		return sb.append("</service>").toString();
	}

	static int udpPort() throws IOException {
		// Binding port 0 finds a free UDP port, which is released on close so the caller can bind
		// it later.
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** UDP 端口已释放 (接收中的 DatagramSocket 关闭后稍后才释放) */
	static boolean bindable(int port) throws InterruptedException {
		// Tries up to 50 times, 100 ms apart, which is about 5 s.
		for (int i = 0; i < 50; i++) {
			try (DatagramSocket s = new DatagramSocket(port)) {
				return true;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		return false;
	}

	/** 发送 data, 读到 len 字节或对方关闭为止 */
	static byte[] talk(int port, byte[] data, int len) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(30000);
			// Reads up to len bytes; if the server closes first the result is shorter, and ""
			// means the connection closed without a reply.
			s.getOutputStream().write(data);
			return read(s.getInputStream(), len);
		}
	}

	static String talk(int port, String data, int len) throws IOException {
		return new String(talk(port, data.getBytes(StandardCharsets.UTF_8), len), StandardCharsets.UTF_8);
	}

	/** 读 len 字节, 对方关闭 (或连接被重置) 时返回已读到的部分 */
	static byte[] read(InputStream in, int len) throws IOException {
		byte[] b = new byte[len];
		int n = 0;
		try {
			// Stops at len bytes or at end of stream (-1); n < len keeps the requested count above
			// zero.
			for (int r; n < len && (r = in.read(b, n, len - n)) > 0;) {
				n += r;
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is an IOException, so it is caught first and rethrown, and a
			// silent server fails the test instead of looking like a closed connection.
			throw e;
		} catch (IOException e) {
			// 连接被重置: 按已读到的返回
		}
		// Truncates to the bytes read, so an immediate close gives 0 bytes.
		return java.util.Arrays.copyOf(b, n);
	}

	static void send(OutputStream os, String s) throws IOException {
		os.write(s.getBytes(StandardCharsets.UTF_8));
		os.flush();
	}

	/** 等 path 出现 (服务在自己的线程里运行交易) */
	static String waitFile(Path path, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Waits for a non-empty file, not just one that exists, because the transaction may create
		// it before writing; returns null once millis has passed.
		while (!Files.exists(path) || Files.size(path) == 0) {
			if (System.currentTimeMillis() > end) {
				return null;
			}
			Thread.sleep(100);
		}
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}
}
