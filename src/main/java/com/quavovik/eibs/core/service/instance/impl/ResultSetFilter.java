/*
 * Reads typed column values from a JDBC result set that an earlier step left in the context.
 * execute stores that set in rs, runs the inherited filter logic while rs is set, and then closes
 * the executor's statement and result set. During that run, getFieldValue and the accessors read
 * whichever row the cursor is on, so the order of next() calls decides which row each field sees.
 * A missing result set stops the step with 01901.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.JdbcExecutor;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class ResultSetFilter extends AbsFilter {

    /**
     * Cursor shared by all accessors. It is replaced on each execute and read only while the
     * inherited execute runs.
     */
    private ResultSet rs;

    @Override
    public void execute(Context context) {

        logger.info(context, "############ResultSetFilter数据库结果集解析处理中.############");

        context.setCurrentInstance(this);

        rs = (ResultSet) context.getObject();
        if (rs == null) {
            throw new InterfaceException("01901");
        }
        JdbcExecutor executor = null;
        try {
            executor = context.getResource().getExecutor();
            super.execute(context);
        } finally {
            // This runs even when the inherited execute throws. If closing also fails, its 01902
            // exception replaces the earlier one.
            close(executor, "01902");
        }

        logger.info(context, "############ResultSetFilter has finisehd running.############");
    }

    private void close(JdbcExecutor executor, String error) {
        try {
            executor.closeWithoutConn();
        } catch (SQLException e) {
            throw new InterfaceException(error, "Close resultSet and preparedStatement exception occurs.", e);
        }
    }

    /**
     * Counts rows by moving to the last row and reading its number, then rewinds before the first
     * row so a following next() starts at row one. This needs a scrollable result set; an empty
     * set gives 0.
     */
    public int getSize() throws SQLException {
        rs.last();
        int num = rs.getRow();
        rs.beforeFirst();
        return num;
    }

    public String getString(String s) throws SQLException {
        return rs.getString(s);
    }

    public double getDouble(String s) throws SQLException {
        return rs.getDouble(s);
    }

    public Date getDate(String s) throws SQLException {
        java.sql.Date date = rs.getDate(s);
        if (date != null) {
            return new Date(rs.getDate(s).getTime());
        } else {
            return null;
        }
    }

    public int getInt(String s) throws SQLException {
        return rs.getInt(s);
    }

    public Object getObject(String s) throws SQLException {
        return rs.getObject(s);
    }

    public boolean next() throws SQLException {
        return rs.next();
    }

    @Override
    public Object getFieldValue(IFieldDef fieldDef) {
        String type = fieldDef.getType();
        String arg = fieldDef.getEtag();

        try {
            if ("date".equals(type)) {
                return getDate(arg);
            } else if ("String".equals(type)) {
                try {
                    if (getString(arg) == null) return null;
                    // The text is turned into bytes with the platform default charset and then
                    // decoded with the filter encoding. An unknown encoding name raises 00403.
                    return new String(getString(arg).getBytes(), filterDef.getEncoding());
                } catch (UnsupportedEncodingException e) {
                    throw new InterfaceException("00403");
                }
            } else if ("int".equals(type)) {
                return getInt(arg);
            } else if ("double".equals(type)) {
                return getDouble(arg);
            } else {
                return getObject(arg);
            }
        } catch (SQLException e) {
            throw new InterfaceException("01903", new StringBuilder("get result of [").append(arg).append("] error.").toString(), e);
        }
    }
}
