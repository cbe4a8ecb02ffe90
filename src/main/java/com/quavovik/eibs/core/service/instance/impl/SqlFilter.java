/*
 * Runs SQL statements and stored procedures described by a filter's field definitions, and hands
 * out counter and sequence values. For each field the etag is evaluated into SQL text by elParser.
 * A few keywords (commit, begin, allcommit, close, rollback, autocommit-true) are handled as
 * transaction control instead of being executed. Any other text goes to executeProcedure if it
 * starts with CALL or "{", otherwise to executeSql. Both of these use the JdbcExecutor held as the
 * context object when there is one, else the resource's executor. The counter and sequence helpers
 * open a separate executor on the cnt connection and serialize through static locks, so they are
 * shared by every instance in the JVM.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IArgumentDef;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.JdbcExecutor;
import com.quavovik.eibs.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 通过简单的sql获取结果集
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class SqlFilter extends AbsFilter {

    // Static monitor shared by getCNTinr and getCNTinr1, so the read-then-update of the cnt table
    // runs one call at a time across all SqlFilter instances in this JVM.
    private static Object lock = new Object();

    // Static monitor for getSeqNextVal only; the getSeqNextValDb2 overloads lock on the instance
    // instead.
    private static Object seqLock = new Object();

    public SqlFilter() {
    }

    // The current instance is set before delegating to AbsFilter.execute.
    public void execute(Context context) {
        context.setCurrentInstance(this);
        super.execute(context);
    }

    @Override
    protected void packField(IFieldDef fieldDef, Object fieldValue) {
        // The etag must evaluate to a non-null String; the keyword comparisons are exact and
        // case-sensitive, so "COMMIT" falls through and is executed as SQL.
        String sql = (String) elParser.getExPression(context, fieldDef.getEtag(), null);
        if ("commit".equals(sql)) {
            databaseCommit();
            return;
        } else if ("begin".equals(sql)) {
            try {
                context.getJotmHelper().begin();
            } catch (Exception e) {
                context.getJotmHelper().rollback();
                throw new InterfaceException("02501", "Global transaction begin error.", e);
            }
            return;
        } else if ("allcommit".equals(sql)) {
            try {
                context.getJotmHelper().commit();
            } catch (Exception e) {
                context.getJotmHelper().rollback();
                throw new InterfaceException("02501", "Global transaction commit error.", e);
            }
            return;
        }
        // Only SELECT text, matched case-insensitively, stores its result as the context object;
        // update counts are dropped. Because executeSql looks for a JdbcExecutor in the context
        // object, a later statement then falls back to the resource executor.
        Object result = executeSql(sql, fieldDef);
        if (sql.toUpperCase().startsWith("SELECT")) {
            context.setObject(result);
        }
    }

    // The keywords differ from packField. "begin" only turns off auto-commit on the resource
    // executor, and SQL errors from begin or autocommit-true are logged while true is still
    // returned. allcommit and rollback return false after a global rollback instead of throwing.
    public Object getFieldValue(IFieldDef fieldDef) {
        String sql = (String) elParser.getExPression(context, fieldDef.getEtag(), null);
        if ("commit".equals(sql)) {
            databaseCommit();
            return true;
        } else if ("close".equals(sql)) {
            close();
            return true;
        } else if ("begin".equals(sql)) {
            try {
                context.getResource().getExecutor().setAutoCommit(false);
            } catch (SQLException e) {
                logger.error(context, "error", e);
            }
            return true;
        } else if ("autocommit-true".equals(sql)) {
            try {
                context.getResource().getExecutor().setAutoCommit(true);
            } catch (SQLException e) {
                logger.error(context, "error", e);
            }
            return true;
        } else if ("allcommit".equals(sql)) {
            try {
                context.getJotmHelper().commit();
                return true;
            } catch (Exception e) {
                context.getJotmHelper().rollback();
                return false;
            }
        } else if ("rollback".equals(sql)) {
            try {
                context.getResource().getExecutor().rollBack();
                return true;
            } catch (Exception e) {
                context.getJotmHelper().rollback();
                return false;
            }
        }
        // Routing example: "{call p(?)}" and "call p(?)" both go to executeProcedure; "select *
        // from t" and "update t set ..." go to executeSql.
        if (sql.toUpperCase().startsWith("CALL") || sql.startsWith("{")) {
            return executeProcedure(sql, fieldDef);
        } else {
            return executeSql(sql, fieldDef);
        }
    }

    private void close() {
        try {
            context.getResource().getExecutor().close();
        } catch (SQLException e1) {
            throw new InterfaceException("02502", "Close connection error.", e1);
        }
    }

    // If the commit fails, the executor is closed before 02501 is thrown. If closing also fails,
    // the 02502 close error is what propagates.
    private void databaseCommit() {
        JdbcExecutor executor = context.getResource().getExecutor();
        try {
            executor.commit();
        } catch (SQLException e) {
            try {
                executor.close();
            } catch (SQLException e1) {
                throw new InterfaceException("02502", "Close connection error.", e1);
            }
            throw new InterfaceException("02501", "SQLConnection exception occurs.", e);
        }
    }

    /**
     * 执行存储过程
     */
    private Object executeProcedure(String sql, IFieldDef fieldDef) {
        List<IArgumentDef> args = fieldDef.getAuguments();
        JdbcExecutor executor = null;
        Object obj = context.getObject();
        if (obj instanceof JdbcExecutor) {
            executor = (JdbcExecutor) obj;
        } else {
            executor = context.getResource().getExecutor();
        }
        // One row of four slots per argument: slot 0 holds the SQL type (OUT/INOUT only), slot 1
        // the direction, slot 2 the value (IN/INOUT only) and slot 3 the argument id. Slots that
        // do not apply stay null.
        int size = args.size();
        Object[][] params = new Object[size][4];
        for (int i = 0; i < size; i++) {
            IArgumentDef argumentDef = args.get(i);
            // The direction is trimmed and uppercased, so " inout " matches INOUT; a null
            // direction throws before any SQL runs.
            String direction = argumentDef.getDirection().trim().toUpperCase();
            params[i][3] = argumentDef.getId();
            params[i][1] = direction;
            if (direction.equals("OUT") || direction.equals("INOUT")) {
                String argValue = argumentDef.getType().toUpperCase();
                // CURSOR is given -10 directly. Any other type name is uppercased and resolved by
                // getReflectField against java.sql.Types, e.g. "varchar" is looked up as VARCHAR.
                if (argValue.equals("CURSOR")) {
                    params[i][0] = -10;
                } else {
                    params[i][0] = getReflectField(Types.class, argValue);
                }
            }
            if (direction.equals("IN") || direction.equals("INOUT")) {
                Object objValue = elParser.getExPression(context, argumentDef.getValue(), null);
                // Input values are evaluated from the argument's expression and then converted by
                // dealValueByType according to the declared type.
                params[i][2] = dealValueByType(objValue, argumentDef.getType());
            }
        }
        try {
            // A field type of "resultset" (any case) returns executeProcedureRS's result
            // unchanged, skipping the map handling below.
            if (fieldDef.getType().toLowerCase().equals("resultset")) {
                return executor.executeProcedureRS(sql, params);
            }
            Map<String, Object> results = executor.executeProcedure(sql, params);
            // Map outcomes: without RESULTSET_KEY the out-parameter map is returned as is, and
            // with only that key the result set alone is returned. With both, e.g. {RESULTSET_KEY:
            // rs, o_code: 0}, rs becomes the context object and {o_code: 0} is returned.
            if (!results.containsKey(JdbcExecutor.RESULTSET_KEY)) {
                return results;
            }
            Object resultset = results.get(JdbcExecutor.RESULTSET_KEY);
            if (results.size() == 1) {
                return resultset;
            } else {
                context.setObject(resultset);
                results.remove(JdbcExecutor.RESULTSET_KEY);
                return results;
            }
        } catch (SQLException e) {
            try {
                // On failure, rollBack and closeWithoutConn are called before 02501 is thrown; an
                // error in either replaces it with 02502.
                executor.rollBack();
                executor.closeWithoutConn();
            } catch (SQLException e1) {
                throw new InterfaceException("02502", "Close connection error.", e1);
            }
            throw new InterfaceException("02501", "SQLConnection exception occurs.", e);
        }
    }

    /**
     * 使用JDBC执行sql
     */
    private Object executeSql(String sql, IFieldDef fieldDef) {
        // Each argument is evaluated and converted. An array value is spread into several bind
        // values, and the matching "column in (?)" placeholder is widened to the same count. Bind
        // order therefore follows argument order, which must match placeholder order in the SQL.
        List<IArgumentDef> args = fieldDef.getAuguments();
        JdbcExecutor executor = null;
        Object obj = context.getObject();
        if (obj instanceof JdbcExecutor) {
            executor = (JdbcExecutor) obj;
        } else {
            executor = context.getResource().getExecutor();
        }
        int size = args.size();
        List<Object> arglist = new ArrayList<Object>();
        for (int i = 0; i < size; i++) {
            IArgumentDef argumentDef = args.get(i);
            Object param = elParser.getExPression(context, argumentDef.getValue(), null);
            param = dealValueByType(param, argumentDef.getType());
            // 处理IN语句
            if (param instanceof Object[]) {
                int length = ((Object[]) param).length;
                for (Object p : (Object[]) param) {
                    arglist.add(p);
                }
                // Example: argument id "status" with value {A,B,C} adds three binds and turns
                // "status in (?)" into "status in (?,?,?)".
                sql = replaceSQLINExpWithArray(sql, argumentDef.getId(), length);
            } else {
                arglist.add(param);
            }
        }
        // With no bind values objs stays null, so the executor receives null rather than an empty
        // array.
        Object[] objs = null;
        int argSize = arglist.size();
        if (argSize > 0) {
            objs = new Object[argSize];
            for (int i = 0; i < argSize; i++) {
                objs[i] = arglist.get(i);
            }
        }
        Object object = null;
        try {
            // SELECT with field type LST (any case) uses executeQuery, and any other SELECT uses
            // executeQueryRS. Everything else, including DDL, goes through executeUpdate.
            if (sql.toUpperCase().startsWith("SELECT")) {
                if ("LST".equals(fieldDef.getType().toUpperCase())) {
                    object = executor.executeQuery(sql, objs);
                } else {
                    object = executor.executeQueryRS(sql, objs);
                }
            } else {
                object = executor.executeUpdate(sql, objs);
            }
        } catch (SQLException e) {
            try {
                // Rollback flag 0 means a local rollBack plus closeWithoutConn. Any other value
                // rolls back the global transaction and fully closes the executor. Both paths
                // report code 10011.
                if (context.getRollbackFlag() == 0) {
                    executor.rollBack();
                    executor.closeWithoutConn();
                } else {
                    context.getJotmHelper().rollback();
                    executor.close();
                }
            } catch (SQLException e1) {
                throw new InterfaceException("10011", "Close connection error.", e1);
            }
            throw new InterfaceException("10011", "SQLConnection exception occurs.", e);
        }
        return object;
    }

    /**
     * 将 column in (?) 中的 ? 按入参个数替换为 ?,?,...
     *
     * @param sql      更改前的sql
     * @param column   数据列
     * @param size     入参的个数
     * @return 返回替换条件后的sql
     */
    public String replaceSQLINExpWithArray(String sql, String column, int size) {
        // Builds the placeholder list: size 3 gives "?,?,?" and size 1 gives "?". Size 0 gives an
        // empty string, producing "in ()".
        StringBuffer replace = new StringBuffer();
        for (int i = 0; i < size; i++) {
            replace.append('?');
            if (i + 1 < size) {
                replace.append(',');
            }
        }
        // The pattern is column, whitespace, IN or in (mixed case such as "In" is not matched),
        // whitespace, "(" with optional spaces, "?" and optional spaces plus ")". $1 keeps the
        // prefix and $3 the closing part, while group 2 is the keyword. The column is inserted
        // unescaped, so regex characters in it, such as the dot in "t.id", act as regex. Every
        // occurrence for that column is replaced.
        return sql.replaceAll(new StringBuilder("(").append(column).append("\\s+(IN|in)\\s+\\(\\s*)\\?(\\s*\\))").toString(), new StringBuilder("$1").append(replace.toString()).append("$3").toString());
    }

    // 取seq的value,序列不存在时先创建
    public Object getSeqNextVal(String seqName) throws SQLException {
        synchronized (seqLock) {
            JdbcExecutor executor = null;
            executor = new JdbcExecutor(context, context.getResource().getCntConnection());
            // The driver's product name picks the dialect: an ORACLE prefix uppercases the
            // sequence name and uses dual, and a DB2 prefix uses SYSCAT and sysibm. Both forms
            // read the value under the column name NEXTVAL.
            String produceName = executor.getProductName();
            produceName = produceName.toUpperCase();
            String sql = "";
            String createsql = "";
            String createSequence = "";
            if (produceName.startsWith("ORACLE")) {
                seqName = seqName.toUpperCase();
                sql = new StringBuilder("select ").append(seqName).append(".nextval from dual").toString();
                createsql = new StringBuilder("select * from user_sequences where SEQUENCE_NAME='").append(seqName).append("'").toString();
                createSequence = new StringBuilder("create sequence ").append(seqName).append(" start with 1 increment by 1 MAXVALUE 2147483647 MINVALUE 1").toString();
            } else if (produceName.startsWith("DB2")) {
                sql = new StringBuilder("SELECT NEXT VALUE FOR ").append(seqName).append(" NEXTVAL from Sysibm.sysdummy1").toString();
                createsql = new StringBuilder("SELECT * FROM SYSCAT.SEQUENCES where seqname='").append(seqName).append("'").toString();
                createSequence = new StringBuilder("create sequence ").append(seqName).append(" as integer start with 1 increment by 1 MAXVALUE 2147483647 MINVALUE 1 NO CYCLE NO ORDER cache 2").toString();
            }
            // The catalog query decides whether to create the sequence. A failed create or commit
            // is only logged, and the method still goes on to read the next value.
            Map<String, Object> seqResult = executor.executeQueryForMap(createsql);
            if (seqResult == null || seqResult.isEmpty()) {
                try {
                    executor.executeUpdate(createSequence);
                    executor.commit();
                } catch (Exception e) {
                    logger.error(context, "error", e);
                }
                executor.closeWithoutConn();
            }
            executor.closeWithoutConn();
            Map<String, Object> result = executor.executeQueryForMap(sql);
            executor.closeWithoutConn();
            return result.get("NEXTVAL");
        }
    }

    // 从cnt表取当前值并按步长递增,表名转为小写
    public Object getCNTinr(String tblName) throws SQLException {
        // Defaults the padded width to 8 digits.
        return getCNTinr(tblName, 8);
    }

    // Lowercases the name, then locks the cnt row with FOR UPDATE. A missing row is inserted with
    // val 2 and stp 1, and 1 is returned padded to len, e.g. "00000001" for len 8. Otherwise
    // val+stp is written back and the old val is returned left-padded: VAL 41, STP 1, len 8 stores
    // 42 and returns "00000041".
    public Object getCNTinr(String tblName, int len) throws SQLException {
        synchronized (lock) {
            JdbcExecutor executor = null;
            tblName = tblName.toLowerCase();
            executor = new JdbcExecutor(context, context.getResource().getCntConnection());
            Map<String, Object> result = executor.executeQueryForMap(new StringBuilder("SELECT * FROM cnt WHERE nam='").append(tblName).append("' FOR UPDATE").toString());
            if (result == null || result.isEmpty()) { //不存在的处理新增
                executor.executeUpdate(new StringBuilder("INSERT INTO cnt(nam,val,stp) VALUES('").append(tblName).append("',2,1)").toString());
                executor.commit();
                executor.closeWithoutConn();
                return new StringBuilder(String.valueOf(StringUtil.repeat("0", len - 1))).append(1).toString();
            }
            int newval = Integer.valueOf(result.get("VAL").toString()) + Integer.valueOf(result.get("STP").toString());
            executor.executeUpdate(new StringBuilder("update cnt set val = ").append(newval).append(" where nam='").append(tblName).append("'").toString());
            executor.commit();
            executor.closeWithoutConn();
            Object inrstr = result.get("VAL");
            return new StringBuilder(String.valueOf(StringUtil.repeat("0", len - inrstr.toString().length()))).append(inrstr).toString();
        }
    }

    // 从cnt表取当前值并按步长递增,表名保持原样
    public Object getCNTinr1(String tblName) throws SQLException {
        return getCNTinr1(tblName, 8);
    }

    // Same as getCNTinr but the table name is matched exactly as passed, without lowercasing.
    public Object getCNTinr1(String tblName, int len) throws SQLException {
        synchronized (lock) {
            JdbcExecutor executor = null;
            executor = new JdbcExecutor(context, context.getResource().getCntConnection());
            Map<String, Object> result = executor.executeQueryForMap(new StringBuilder("SELECT * FROM cnt WHERE nam='").append(tblName).append("' FOR UPDATE").toString());
            if (result == null || result.isEmpty()) { //不存在的处理新增
                executor.executeUpdate(new StringBuilder("INSERT INTO cnt(nam,val,stp) VALUES('").append(tblName).append("',2,1)").toString());
                executor.commit();
                executor.closeWithoutConn();
                return new StringBuilder(String.valueOf(StringUtil.repeat("0", len - 1))).append(1).toString();
            }
            int newval = Integer.valueOf(result.get("VAL").toString()) + Integer.valueOf(result.get("STP").toString());
            executor.executeUpdate(new StringBuilder("update cnt set val = ").append(newval).append(" where nam='").append(tblName).append("'").toString());
            executor.commit();
            executor.closeWithoutConn();
            Object inrstr = result.get("VAL");
            return new StringBuilder(String.valueOf(StringUtil.repeat("0", len - inrstr.toString().length()))).append(inrstr).toString();
        }
    }


    // 取DB2序列值

    public synchronized Object getSeqNextValDb2(String seqName) throws SQLException {
        // Defaults the width to 8 and createFlag to false; all three overloads synchronize on this
        // instance, not on the static locks.
        return getSeqNextValDb2(seqName, 8);
    }

    public synchronized Object getSeqNextValDb2(String seqName, int size) throws SQLException {
        return getSeqNextValDb2(seqName, size, false);
    }

    public synchronized Object getSeqNextValDb2(String seqName, int size, boolean createFlag) throws SQLException {
        JdbcExecutor executor = context.getResource().getExecutor();
        // When createFlag is set, the sequence is created first and any exception from that is
        // swallowed.
        if (createFlag) {
            try {
                executor.executeUpdate(new StringBuilder("create sequence ").append(seqName).append(" as integer start with 1 increment by 1 MAXVALUE 2147483647 MINVALUE 1 NO CYCLE NO ORDER cache 2").toString());
            } catch (Exception e) {
            }
            executor.closeWithoutConn();
        }

        ResultSet rs = executor.executeQueryRS(new StringBuilder("select nextval for ").append(seqName).append(" from sysibm.dual").toString());
        String retStr = null;
        if (rs.next()) {
            Integer inr = rs.getInt(1);
            String inrstr = inr.toString();
            int len = inrstr.length();
            // A positive size left-pads with zeros or keeps the last size digits, e.g. 42 gives
            // "00000042" and 123456789 gives "23456789" for size 8. A negative size right-pads or
            // keeps the first digits, e.g. 42 with size -5 gives "42000". Size 0, or no row
            // returned, yields null.
            if (size > 0) {  //如果大于0 补齐方法为前补0
                if (len > size) {
                    retStr = inrstr.substring(len - size);
                } else if (len < size) {
                    retStr = new StringBuilder(String.valueOf(StringUtil.repeat("0", size - len))).append(inrstr).toString();
                } else {
                    retStr = inrstr;
                }
            } else if (size < 0) {  //如果小于0 补齐方法为后补0
                size = -size;
                if (len > size) {
                    retStr = inrstr.substring(0, size);
                } else if (len < size) {
                    retStr = new StringBuilder(String.valueOf(inrstr)).append(StringUtil.repeat("0", size - len)).toString();
                } else {
                    retStr = inrstr;
                }
            }
        }
        rs.close();
        executor.closeWithoutConn();
        return retStr;
    }
}
