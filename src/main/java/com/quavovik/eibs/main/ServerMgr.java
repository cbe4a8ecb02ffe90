/*
 * Command-line admin client that sends commands to a management port and prints each reply. Every
 * request is a four-digit, zero-padded decimal length followed by the command text, so "-help"
 * goes out as "0005-help". Every reply is read as four ASCII digits giving a byte count, then that
 * many bytes, decoded as UTF-8. The first command is the third argument, or "-help" when there is
 * none. After it, commands are read line by line from standard input, each on a new connection,
 * until "quit" is entered.
 */
package com.quavovik.eibs.main;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;

/**
 * 管理端客户端连接，通过管理端口连接程序。
 */
public class ServerMgr {

    public static void main(String[] args) throws UnknownHostException,
            IOException {//USage:java ServerMgr 127.0.0.1 9998
        // Host and port are required; the command argument is optional.
        if (args.length<2){
            System.out.println("argument not enough.");
            return;
        }

        String host=args[0];
        // Only digits pass, so a signed or negative port is rejected here; a digit string too long
        // for an int still makes parseInt throw.
        if (!args[1].matches("\\d+")){
            System.out.println("port should be a number.");
            return;
        }
        int port=Integer.parseInt(args[1]);
        Socket socket=new Socket(host,port);
        String cmd=null;
        if (args.length<3){
            cmd="-help";
        }else {
            cmd=args[2];
        }

        //发送初始命令（默认为帮助命令）
        String msg=String.format("%04d", cmd.length())+cmd;
        IOUtils.write(msg.getBytes(),socket.getOutputStream());
        byte[] retBytes=new byte[4];
        // readFully blocks until exactly four bytes arrive, and throws EOFException if the stream
        // ends first.
        IOUtils.readFully(socket.getInputStream(), retBytes);
        int len=Integer.parseInt(new String(retBytes));

        retBytes=new byte[len];
        IOUtils.readFully(socket.getInputStream(),retBytes);
        System.out.println(new String(retBytes,"utf-8"));
        // Each exchange uses its own connection, so the initial socket is closed before the loop
        // opens new ones.
        IOUtils.closeQuietly(socket);

        //循环发送命令
        Scanner input=new Scanner(System.in);
        while(true){
            System.out.println("Please enter your command:");

            cmd="";
            cmd=new StringBuffer(input.nextLine()).toString();
            System.out.println("cmd="+cmd);
            // Only an exact "quit" ends the program, and nothing is sent for it.
            if (cmd.equals("quit")) return;

            msg=String.format("%04d", cmd.length())+cmd;

            socket=new Socket(host,port);
            IOUtils.write(msg.getBytes(),socket.getOutputStream());

            retBytes=new byte[4];
            IOUtils.readFully(socket.getInputStream(), retBytes);
            len=Integer.parseInt(new String(retBytes));

            retBytes=new byte[len];
            IOUtils.readFully(socket.getInputStream(),retBytes);
            System.out.println(new String(retBytes,"utf-8"));
            IOUtils.closeQuietly(socket);
        }
    }

}
