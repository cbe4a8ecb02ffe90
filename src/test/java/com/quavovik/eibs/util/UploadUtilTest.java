/*
 * Runs an embedded Jetty server with one servlet that passes each multipart POST to
 * UploadUtil.upload and prints its boolean result. The test posts files through post(), which
 * builds the multipart body by hand. It checks that allowed files are stored in the target
 * directory, a rejected extension is not written, and an unwritable target also yields false.
 */
package com.quavovik.eibs.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/** Jetty 中的 servlet 用 UploadUtil 接收 multipart 上传: 允许的扩展名存入目录, 其余拒收并返回 false */
public class UploadUtilTest {

	public static class UploadServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;
		/**
		 * Static so the test can set the target directory before the servlet is registered; each
		 * test run sets it again.
		 */
		static String dir;

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().print(UploadUtil.upload(req, resp, dir));
		}
	}

	@Test
	public void savesAllowedFilesOfAMultipartPost() throws Exception {
		Path tmp = Files.createTempDirectory("upload");
		UploadServlet.dir = tmp.resolve("files").toString();
		// Port 0 lets Jetty choose a free port, read back from the first connector.
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new UploadServlet()), "/up");
		server.setHandler(context);
		server.start();
		try {
			String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/up";
			byte[] big = new byte[10000]; // 超过 6 KB 缓冲, 先暂存在目录里
			big[9999] = 7;
			// The name dir\b.zip is stored as b.zip in the target directory, as the next checks
			// show.
			assertEquals("true", post(url, "a.txt", "hello".getBytes(), "dir\\b.zip", big));
			assertEquals("hello", FileUtils.readFileToString(new File(UploadServlet.dir, "a.txt"), StandardCharsets.UTF_8));
			assertArrayEquals(big, FileUtils.readFileToByteArray(new File(UploadServlet.dir, "b.zip")));

			// An .exe upload is answered with false and leaves no file behind.
			assertEquals("false", post(url, "run.exe", "MZ".getBytes()));
			assertFalse(new File(UploadServlet.dir, "run.exe").exists());

			// 写不了的文件 (同名的非空目录占着位置) 也返回 false
			Files.createDirectories(tmp.resolve("files").resolve("c.zip").resolve("x"));
			assertEquals("false", post(url, "c.zip", big));
		} finally {
			server.stop();
			FileUtils.deleteQuietly(tmp.toFile());
		}
	}

	/** name, content, name, content... 作为 multipart/form-data 的文件域 */
	static String post(String url, Object... files) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XYZ");
		try (OutputStream out = c.getOutputStream()) {
			for (int i = 0; i < files.length; i += 2) {
				out.write(("--XYZ\r\nContent-Disposition: form-data; name=\"f" + i + "\"; filename=\"" + files[i]
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write((byte[]) files[i + 1]);
				out.write("\r\n".getBytes());
			}
			out.write("--XYZ--\r\n".getBytes());
		}
		// Reads the normal response stream, so an error status fails the call with an IOException.
		return IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8);
	}
}
