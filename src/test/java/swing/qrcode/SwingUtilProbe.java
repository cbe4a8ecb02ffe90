/*
 * Runs in its own JVM on a display: it opens the QR code window and the user info through
 * SwingUtil, then reads the window state on the event thread. It prints title, visibility, icon
 * size, info text, layout order and the window centre, one key=value per line. It then compares
 * the screen pixel at the centre with the image's centre pixel and exits. Arguments are the image
 * path and the user info text.
 */
package swing.qrcode;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * 测试用: 在有显示 (Xvfb) 的 JVM 中调 SwingUtil.showQrCode / showUserInfo, 把窗口里看到的写到标准输出。
 * 参数: 图片路径, 用户信息。
 */
public class SwingUtilProbe {

	public static void main(String[] args) throws Exception {
		SwingUtil.showQrCode(args[0]);
		SwingUtil.showUserInfo(args[1]);
		Robot robot = new Robot();
		// Waits until pending window events have been handled, so the window is laid out before it
		// is read.
		robot.waitForIdle();
		StringBuilder out = new StringBuilder();
		// Swing components are read on the event dispatch thread; invokeAndWait blocks until the
		// lines are appended.
		SwingUtilities.invokeAndWait(() -> {
			JButton qr = (JButton) ((BorderLayout) SwingUtil.f.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
			JButton info = SwingUtil.btn1;
			out.append("title=").append(SwingUtil.f.getTitle()).append('\n');
			out.append("showing=").append(SwingUtil.f.isShowing()).append('\n');
			out.append("icon=").append(qr.getIcon().getIconWidth()).append('x').append(qr.getIcon().getIconHeight()).append('\n');
			out.append("info=").append(info.isShowing() ? info.getText() : "").append('\n');
			// True when the info button's top edge is at or below the QR button's bottom edge.
			out.append("below=").append(info.getY() >= qr.getY() + qr.getHeight()).append('\n');
			Point p = qr.getLocationOnScreen();
			out.append("center=").append(p.x + qr.getWidth() / 2).append(',').append(p.y + qr.getHeight() / 2).append('\n');
		});
		// Pulls the two centre numbers back out of the collected text.
		String[] c = out.toString().replaceAll("(?s).*center=(\\d+),(\\d+).*", "$1 $2").trim().split(" ");
		// 窗口中央显示的就是那张图: 与图片中央的颜色相同
		BufferedImage img = ImageIO.read(new java.io.File(args[0]));
		boolean same = robot.getPixelColor(Integer.parseInt(c[0]), Integer.parseInt(c[1])).getRGB() == img.getRGB(img.getWidth() / 2, img.getHeight() / 2);
		System.out.print(out.append("pixel=").append(same).append('\n'));
		System.out.flush();
		SwingUtil.f.dispose();
		// Exits explicitly, since the AWT threads would otherwise keep the JVM running.
		System.exit(0);
	}
}
