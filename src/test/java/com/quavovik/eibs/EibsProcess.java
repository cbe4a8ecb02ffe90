/*
 * Runs the server, client and management programs in separate JVMs over a copied conf directory
 * for tests, and talks to them over local TCP. java builds the command line. run waits for a
 * short-lived program and returns its exit code. startServer launches a long-running server on a
 * fresh management port and returns only once that port answers a real command. talk and command
 * use the same framing: a 4-digit decimal length, then the message. The usual order is
 * copyConf(projectConf()), then replace as needed, then run or startServer, and close when done.
 */
package com.quavovik.eibs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 测试用: 在独立 JVM 中按 README 的启动行运行 Server / Client / ServerMgr,
 * 配置目录 (conf) 放在 classpath 首位并作为工作目录。
 */
public class EibsProcess implements AutoCloseable {

	/**
	 * The child JVM. Its stdout and stderr both go to log.
	 */
	public final Process process;
	/**
	 * The management port, passed to the server as its only argument.
	 */
	public final int port;
	public final File log;

	private EibsProcess(Process process, int port, File log) {
		this.process = process;
		this.port = port;
		this.log = log;
	}

	/**
	 * Binding port 0 makes the OS pick a free port, and the socket is closed again before
	 * returning. The set, guarded by this method's class lock, makes the loop retry until it gets
	 * a port this JVM has not handed out before.
	 */
	public static synchronized int freePort() throws IOException {
		// 同一进程里不重复给出同一个端口
		while (true) {
			try (ServerSocket s = new ServerSocket(0)) {
				if (givenPorts.add(s.getLocalPort())) {
					return s.getLocalPort();
				}
			}
		}
	}

	private static final Set<Integer> givenPorts = new HashSet<Integer>();

	/** 把 from (例如项目的 conf/) 复制到一个新的临时目录 */
	public static Path copyConf(Path from) throws IOException {
		// Each call gets its own temporary copy, so tests can edit it without touching the
		// project's conf. The shutdown hook deletes the copy when the test JVM exits.
		Path to = Files.createTempDirectory("eibs-conf");
		FileUtils.copyDirectory(from.toFile(), to.toFile());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(to.toFile())));
		return to;
	}

	public static Path projectConf() {
		// Resolved against the test JVM's working directory.
		return Paths.get("conf").toAbsolutePath();
	}

	/** 替换 conf 中某个文件里的文字 (例如端口) */
	public static void replace(Path conf, String file, String from, String to) throws IOException {
		// Replaces every occurrence in the file. If the text is absent, the file is rewritten
		// unchanged and no error is raised.
		Path p = conf.resolve(file);
		String s = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
		Files.write(p, s.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	public static ProcessBuilder java(Path conf, String mainClass, String... args) {
		List<String> cmd = new ArrayList<String>();
		// Uses the same Java installation as the test JVM.
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(Arrays.asList(System.getProperty("run.jvm.args", "").trim().split("\\s+")));
		String lib = Paths.get("target", "lib").toAbsolutePath() + File.separator + "*";
		// conf comes first, so its resources override those in target/classes. The "*" wildcards
		// are expanded by the java launcher.
		cmd.add("-cp");
		// conf/lib/* : 测试放入的额外 jar (例如测试范围的 JDBC 驱动)
		cmd.add(conf + File.pathSeparator + Paths.get("target", "classes").toAbsolutePath() + File.pathSeparator + lib
				+ File.pathSeparator + conf.resolve("lib") + File.separator + "*");
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		// The working directory is conf, so relative paths in the programs resolve inside the
		// copy.
		return new ProcessBuilder(cmd).directory(conf.toFile()).redirectErrorStream(true);
	}

	/** 运行 Client / ServerMgr 等到结束, 返回退出码; 输出写入 conf/run.log */
	public static int run(Path conf, String stdin, String mainClass, String... args) throws Exception {
		// Each call overwrites run.log.
		File out = conf.resolve("run.log").toFile();
		Process p = java(conf, mainClass, args).redirectOutput(out).start();
		if (stdin != null) {
			// Closing stdin after writing gives the child end-of-input. When stdin is null, the
			// stream is left open.
			try (OutputStream os = p.getOutputStream()) {
				os.write(stdin.getBytes(StandardCharsets.UTF_8));
			}
		}
		// After 120 seconds the child is killed and the call throws.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException("timeout: " + mainClass);
		}
		return p.exitValue();
	}

	/** 启动 main.Server, 等管理端口可连 */
	public static EibsProcess startServer(Path conf) throws Exception {
		int port = freePort();
		File log = conf.resolve("server.log").toFile();
		Process p = java(conf, "com.quavovik.eibs.main.Server", String.valueOf(port)).redirectOutput(log).start();
		EibsProcess server = new EibsProcess(p, port, log);
		// 管理端口对只连不发的连接会结束监听, 所以用真实命令探测
		long end = System.currentTimeMillis() + 60000;
		// Only a refused connection is retried. Any other IOException, such as a 60-second read
		// timeout, propagates at once.
		while (true) {
			try {
				server.command("sl");
				return server;
			} catch (java.net.ConnectException e) {
				// Gives up after 60 seconds or as soon as the child has exited, and puts the
				// server log into the message.
				if (System.currentTimeMillis() > end || !p.isAlive()) {
					server.close();
					throw new IllegalStateException("server did not start:\n" + server.log());
				}
				Thread.sleep(200);
			}
		}
	}

	/**
	 * Polls every 200 ms and returns true on the first connection that succeeds.
	 */
	public static boolean waitPort(int port, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		return false;
	}

	/** 等端口关闭 (关闭的监听端口可能还会短暂地接受连接) */
	public static boolean waitClosed(int port, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// A successful connect means the port is still open, so the loop waits and tries
			// again. The first refused connect returns true.
			try (Socket s = new Socket("127.0.0.1", port)) {
				Thread.sleep(100);
			} catch (IOException e) {
				return true;
			}
		}
		return false;
	}

	/** 发管理命令: 4 位长度 + 命令; 应答同样的格式 */
	public String command(String cmd) throws IOException {
		return talk(port, cmd);
	}

	/** 4 位长度 + 报文, 读同样格式的应答 (管理端口, shortSocket 服务) */
	public static String talk(int port, String cmd) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(60000);
			byte[] b = cmd.getBytes(StandardCharsets.UTF_8);
			OutputStream os = s.getOutputStream();
			// The length counts UTF-8 bytes and is zero-padded: "sl" is sent as "0002sl".
			os.write(String.format("%04d", b.length).getBytes(StandardCharsets.UTF_8));
			os.write(b);
			InputStream in = s.getInputStream();
			byte[] len = new byte[4];
			// readFully blocks until all 4 bytes arrive, throws at end of stream, and is bounded
			// by the 60-second socket timeout.
			IOUtils.readFully(in, len);
			// The header is read as a decimal byte count: "0005" means five more bytes follow.
			byte[] reply = new byte[Integer.parseInt(new String(len, StandardCharsets.UTF_8))];
			IOUtils.readFully(in, reply);
			return new String(reply, StandardCharsets.UTF_8);
		}
	}

	public String log() throws IOException {
		// Returns "" before the server has created the log.
		return log.exists() ? FileUtils.readFileToString(log, StandardCharsets.UTF_8) : "";
	}

	@Override
	public void close() throws InterruptedException {
		// The waitFor result is ignored; close returns after at most 30 seconds even if the
		// process is still alive.
		process.destroyForcibly();
		process.waitFor(30, TimeUnit.SECONDS);
	}
}
