/*
 * Runs a configured shell command as a connection step and reports whether it exited with zero.
 * execute reads the "command" and "type" properties, passes the command to executeShell, and sets
 * the context's result success flag from the returned exit code. executeShell starts the process,
 * drains stdout on the calling thread while a second thread drains stderr through loadStream, then
 * waits for exit. Its finally block may store the combined output on the context as a string or
 * int, depending on the type field that execute sets beforehand.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.CommonFunctionUtils;
import com.quavovik.eibs.util.StringUtil;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;

public class CommandConnection extends AbsConnection
{
    /**
     * Set by execute and read in executeShell's finally block, so a direct call to executeShell
     * uses whatever value was last stored.
     */
    private String type     = "";
    /**
     * Charset name used by loadStream; replaced by the connection definition's encoding on each
     * execute.
     */
    private String encode   = "GBK";

    @Override
    public void execute(Context context)
    {
        encode = connectionDef.getEncoding();

        context.setCurrentInstance(this);
        String command = getPropertyValue("command", false);
        type = getPropertyValue("type", true);

        // Starts non-zero so that a blank command counts as a failure.
        int success = 1;

        if (!StringUtil.isEmpty(command))
        {
            success = executeShell(command, context);
            logger.info(context, "shell [" + command + "] invoke " + (success == 0));
        }

        // Only exit code 0 is success; for example, exit code 2 or a blank command both set
        // success to false.
        if (success == 0)
        {
            context.getResultMsg().setSuccess(true);
        }
        else
        {
            context.getResultMsg().setSuccess(false);
        }
    }

    public int executeShell(String shellCommand, Context context)
    {
        shellCommand = shellCommand.trim();
        // Collapsing whitespace runs into single spaces lets the later split on one space give one
        // argument per token, e.g. "ls   -l" becomes ["ls", "-l"].
        shellCommand = shellCommand.replaceAll("\\s+", " ");
        logger.info(context, "[command is]" + shellCommand);
        int success = 0;
        StringBuffer stringBuffer = new StringBuffer();
        InputStream in = null;
        InputStream errorin = null;
        int exitValue = 0;
        try
        {
            Process pid = null;
            String[] cmdarray;
            Runtime runtime = Runtime.getRuntime();
            // Commands containing * or | go through /bin/sh -c so that the shell does globbing and
            // piping; other commands are split and run directly, so quotes are passed through
            // literally.
            if (shellCommand.contains("*"))
            {
                logger.debug(context, "[command include *]");

                // run through the shell so that * globs are expanded
                cmdarray = new String[] { "/bin/sh", "-c", shellCommand };

                pid = runtime.exec(cmdarray, null, null);
            }
            else if (!shellCommand.contains("|"))
            {
                // normal str
                cmdarray = shellCommand.split("\\ ");

                logger.info(context, "[exec is ready]" + CommonFunctionUtils.toJson(cmdarray));

                pid = runtime.exec(cmdarray);
            }
            else
            {
                // for use pipe '|'
                cmdarray = new String[] { "/bin/sh", "-c", shellCommand };
                pid = runtime.exec(cmdarray, null, null);
            }
            if (pid != null)
            {
                in = pid.getInputStream();
                errorin = pid.getErrorStream();
                final InputStream errorStream = errorin;
                FutureTask<String> errorTask = new FutureTask<String>(new Callable<String>()
                {
                    public String call()
                    {
                        return loadStream(errorStream);
                    }
                });
                // Reading stderr at the same time keeps the process from blocking on a full error
                // pipe while stdout is read; errorTask.get waits for that read to end.
                new Thread(errorTask).start();
                stringBuffer.append(loadStream(in) + "\r\n");
                String error = errorTask.get();
                logger.info(context, "error=" + error);
                stringBuffer.append(error + "\r\n");
                exitValue = pid.waitFor();
                success = exitValue;
                logger.info(context, "pid flag=" + exitValue);
            }
            else
            {
                stringBuffer.append("没有pid" + "\r\n");
            }
        }
        catch (Exception ioe)
        {
            logger.info(context, "ioeerror", ioe);
            success = 1;
            stringBuffer.append("执行Shell命令时发生异常：" + "\r\n" + ioe.getMessage() + "\r\n");
            // Because the exception is rethrown, the success value set above is never returned,
            // though the finally block still runs first.
            throw new InterfaceException("00801", "read file error.", ioe);
        }
        finally
        {
            // Holds stdout followed by stderr, each with a trailing CRLF, trimmed as a whole.
            String shellMsg = stringBuffer.toString().trim();
            logger.info(context, "shell mssage:" + shellMsg);

            if (!StringUtil.isEmpty(type))
            {
                type = type.toLowerCase();
                if (type.equals("string"))
                {
                    context.setObject(shellMsg);
                }
                else if (type.equals("int"))
                {
                    // parseInt needs the whole trimmed text to be a number, e.g. stdout "42" with
                    // empty stderr gives 42.
                    context.setObject(Integer.parseInt(shellMsg));
                }
            }

            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(errorin);
        }

        return success;
    }

    public String loadStream(InputStream in)
    {
        String str = "";
        try
        {
            // Reads the stream to its end in the encode charset; on failure it logs and returns
            // "", and the stream is closed either way.
            str = IOUtils.toString(in, encode);
        }
        catch (Exception e)
        {
            logger.error(context, "loadStream", e);
            return str;
        }
        finally
        {
            IOUtils.closeQuietly(in);
        }
        return str;
    }
}
