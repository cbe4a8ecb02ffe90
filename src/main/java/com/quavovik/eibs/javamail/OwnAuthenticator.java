/*
 * Supplies one fixed user name and password to JavaMail whenever a session asks for
 * authentication; the no-argument constructor leaves both null.
 */
package com.quavovik.eibs.javamail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class OwnAuthenticator extends Authenticator{
	
   String userName = null;
   
   String password = null;
   
   public OwnAuthenticator(){}
   
   public OwnAuthenticator(String username, String password) {
      userName = username;
      this.password = password;
   }
   
   protected PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(userName, password);
   }
}
