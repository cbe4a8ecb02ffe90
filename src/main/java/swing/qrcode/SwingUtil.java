/*
 * Shows an image from a file path in a window and later reveals a line of text under it.
 * showQrCode must run before showUserInfo, which uses the static btn1 that showQrCode creates.
 */
package swing.qrcode;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class SwingUtil {
	public static JButton btn1;
	public static JFrame f;

	public static void main(String[] args) throws InterruptedException {

		String path = "d:/qrcode.png";

		showQrCode(path);

		showUserInfo("sample_user");
	}

	public static void showQrCode(String path) {
		JButton btn = null;
		// setTitle below replaces the title passed here.
		f = new JFrame("BorderLayout");
		f.setLocation(300, 200);
		f.setSize(500, 500);
		f.setTitle("设备租赁二维码");
		btn = new JButton("");
		btn.setIcon(new ImageIcon(path));

		btn.setSize(300, 300);
		// The JFrame content pane uses BorderLayout by default, so "Center" and "South" place the
		// two buttons.
		f.add(btn, "Center");
		// Stays hidden until showUserInfo sets its text.
		btn1 = new JButton("");
		btn1.setVisible(false);
		f.add(btn1, "South");
		f.setVisible(true);
		// Closing the window ends the whole JVM.
		f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	}

	public static void showUserInfo(String info) {
		btn1.setText(info);
		btn1.setVisible(true);
		btn1.updateUI();
	}
}
