/*
 * Tests conn_misc transactions for mail and LDAP, each against a server the test starts on
 * loopback and stops in finally. The mail test uses a GreenMail SMTP server on a free port, and
 * the LDAP test uses an UnboundID in-memory directory with a system-chosen port. The local call
 * returns only the content, so return codes are read through ConnSupport directly.
 */
package com.quavovik.eibs.conn;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.quavovik.eibs.EibsProcess;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** JavaMailConnection (SimpleMailSender) 对 GreenMail SMTP; LdapConnection 对 UnboundID 内存 LDAP */
public class MailLdapConnectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Object call(String trans, Object... args) {
		return ConnSupport.call("misc", trans, args).getContent();
	}

	@Test
	public void sendsMailWithAndWithoutAttachment() throws Exception {
		// The port goes to the mail transaction. The user registered below with password pw is
		// what lets a send authenticate.
		int port = EibsProcess.freePort();
		GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.setUser("eibs@localhost", "eibs", "pw");
		mail.start();
		try {
			// Arguments: port, password, attachment path, where an empty path means no attachment.
			// The content is true when the mail was sent.
			assertEquals(true, call("mail", port, "pw", ""));
			File att = ConnSupport.write(tmp.newFile("附件.txt"), "att");
			assertEquals(true, call("mail", port, "pw", att.getPath()));
			// A wrong password gives false, and nothing is delivered, so the messages below come
			// from the two successful sends only.
			assertEquals(false, call("mail", port, "bad", ""));

			MimeMessage[] got = mail.getReceivedMessages();
			assertEquals(4, got.length); // 两封信, 各两个收件人
			int plain = 0;
			for (MimeMessage m : got) {
				assertEquals("主题", m.getSubject());
				// The mail with an attachment is Multipart: part 0 holds the text body and part 1
				// the file.
				if (m.getContent() instanceof Multipart) {
					Multipart mp = (Multipart) m.getContent();
					assertEquals("正文", mp.getBodyPart(0).getContent());
					// The non-ASCII file name arrives MIME-encoded, and decodeText turns it back
					// into 附件.txt.
					assertEquals("附件.txt", MimeUtility.decodeText(mp.getBodyPart(1).getFileName()));
					assertEquals("att", mp.getBodyPart(1).getContent());
				} else {
					assertEquals("正文", m.getContent());
					plain++;
				}
			}
			// Two plain copies and two multipart copies make up the four.
			assertEquals(2, plain);
		} finally {
			mail.stop();
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void searchesLdapEntries() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=eibs");
		cfg.addAdditionalBindCredentials("cn=admin", "pw");
		// Port 0 lets the system choose, and getListenPort reads the actual port back for the URL.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(cfg);
		// Entries are added parent first, because a child entry needs its parent to exist.
		ldap.add("dn: dc=eibs", "objectClass: domain", "dc: eibs");
		ldap.add("dn: ou=people,dc=eibs", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: uid=a,ou=people,dc=eibs", "objectClass: inetOrgPerson", "uid: a", "cn: Alice", "sn: A");
		ldap.add("dn: uid=b,ou=people,dc=eibs", "objectClass: inetOrgPerson", "uid: b", "cn: Bob", "sn: B");
		ldap.startListening();
		String url = "ldap://127.0.0.1:" + ldap.getListenPort();
		try {
			// Arguments: url, bind DN, password, filter, comma-separated attributes. With an empty
			// filter the result holds only the two inetOrgPerson entries, each a map of the
			// requested attributes.
			List<Map<String, String>> all = (List<Map<String, String>>) call("ldap", url, "cn=admin", "pw", "", "uid,cn");
			// Sorting by uid makes the check independent of search order. The expected string also
			// relies on each map keeping uid before cn.
			all.sort((x, y) -> x.get("uid").compareTo(y.get("uid")));
			assertEquals("[{uid=a, cn=Alice}, {uid=b, cn=Bob}]", all.toString());
			// 匿名绑定, 过滤条件
			assertEquals("[{cn=Bob}]", call("ldap", url, "", "", "(cn=B*)", "cn").toString());
			// A wrong bind password gives 01601. ConnSupport is called here because the local call
			// drops the return code.
			assertEquals("01601", ConnSupport.call("misc", "ldap", url, "cn=admin", "bad", "", "").getReturnCode());
		} finally {
			ldap.shutDown(true);
		}
	}
}
