/*
 * Starts Xvfb, reads the display number it chooses, and writes a solid 120x120 PNG to a temporary
 * directory. SwingUtilProbe then runs in a child JVM on that display. The test checks the probe's
 * exit code and the lines it prints. Xvfb and the directory are removed in finally.
 */
package swing.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Assume;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;

/**
 * SwingUtil 在 Xvfb (Debian 包 xvfb, .ci/run 安装) 的虚拟显示上打开窗口显示二维码图片, 下方显示用户信息。
 * 测试自己启动 Xvfb; 没有 Xvfb 时跳过。
 */
public class SwingUtilTest {

	@Test
	public void showsTheImageAndTheUserInfoUnderIt() throws Exception {
		Process xvfb;
		try {
			// With -displayfd 1, Xvfb picks a free display number and writes it to its standard
			// output.
			xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24", "-nolisten", "tcp")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException e) {
			// If Xvfb cannot be started the test is skipped, not failed.
			Assume.assumeNoException("no Xvfb", e);
			return;
		}
		Path tmp = Files.createTempDirectory("swing");
		try {
			String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
			assertTrue("Xvfb did not start", display != null && display.matches("\\d+"));
			File png = tmp.resolve("qrcode.png").toFile();
			// A single colour fills the image, so the centre pixel seen on screen matches the
			// image centre whenever the picture is shown.
			BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(200, 30, 60));
			g.fillRect(0, 0, 120, 120);
			g.dispose();
			ImageIO.write(img, "png", png);
			String probe = "swing/qrcode/SwingUtilProbe.class";
			// The probe class is copied under its package path into the directory given to
			// EibsProcess.java.
			FileUtils.copyFile(Paths.get("target", "test-classes", probe).toFile(), tmp.resolve(probe).toFile());

			ProcessBuilder pb = EibsProcess.java(tmp, "swing.qrcode.SwingUtilProbe", png.getPath(), "用户 Ann").redirectErrorStream(false);
			pb.environment().put("DISPLAY", ":" + display);
			Process p = pb.redirectError(tmp.resolve("err.txt").toFile()).start();
			// Standard output is read fully before waitFor, and stderr goes to a file, so the
			// child cannot block on a full pipe.
			String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			// On a non-zero exit the message shows both the probe's output and its error file.
			assertEquals(out + FileUtils.readFileToString(tmp.resolve("err.txt").toFile(), StandardCharsets.UTF_8), 0, p.exitValue());
			assertTrue(out, out.contains("title=设备租赁二维码\nshowing=true\nicon=120x120\ninfo=用户 Ann\nbelow=true\n"));
			assertTrue(out, out.contains("pixel=true"));
		} finally {
			xvfb.destroy();
			xvfb.waitFor(10, TimeUnit.SECONDS);
			FileUtils.deleteQuietly(tmp.toFile());
		}
	}
}
