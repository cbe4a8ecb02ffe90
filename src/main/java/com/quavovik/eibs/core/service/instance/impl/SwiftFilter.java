/*
 * Reads or builds SWIFT message text depending on the filter definition's type. With type "in",
 * execute takes the context object as the raw message and parses its common header into a map
 * before AbsFilter.execute runs. getFieldValue then serves field values from that text or map by
 * etag. With type "out", packField appends ":tag:value" lines and execute joins them afterwards
 * into a "{4:" ... "-}" text that becomes the context object. The instance fields carry this state
 * between those calls, and the line list is never cleared.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.swift.MessageReader;
import com.quavovik.eibs.util.LogUtil;
import com.quavovik.eibs.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SwiftFilter extends AbsFilter {

    /**
     * Raw text set in "in" mode; every etag branch of getFieldValue parses it again.
     */
    private String swiftmsg;

    static final Logger log = LogUtil.getLogger(SwiftFilter.class);

    private List<String> list = new ArrayList<String>();

    /**
     * Header map from MessageReader.getSwfMsgInfoViaMsg; it is only filled in "in" mode and serves
     * the plain-etag branch of getFieldValue.
     */
    Map<String, String> message = null;

    public void execute(Context context) {
        logger.info(context, "############running SwiftFilter############");
        context.setCurrentInstance(this);
        if ("in".equals(getFilterDef().getType())) {
            swiftmsg = context.getObject().toString();
            logger.info(context, "############SwiftFilter报文解析############");
            message = MessageReader.getSwfMsgInfoViaMsg(swiftmsg);
            logger.info(context, new StringBuilder("报文公共信息为:").append(message).toString());
        }
        super.execute(context);
        if ("out".equals(getFilterDef().getType())) {
            logger.info(context, "############SwiftFilter报文组装############");
            String s = null;
            // Example: lines [":20:REF1", ":32A:X"] become "{4:\r\n:20:REF1\r\n:32A:X\r\n-}". With
            // no lines s stays null, and null is stored as the context object.
            for (int i = 0; i < list.size(); i++) {
                if (i == 0) {
                    s = "{4:";
                }
                if (i >= 0 && i <= list.size() - 1) {
                    s += "\r\n" + list.get(i);
                }
                if (i == list.size() - 1) {
                    s += "\r\n" + "-}";
                }
            }
            context.setObject(s);
        }

        logger.info(context, "############SwiftFilter finished############");
    }

    /**
     * Drops a leading "4." and turns each ",#," into ",\d+," so that segment matches any digit
     * run: "4.A,#,B" becomes "A,\d+,B". Other regex characters are left as written.
     */
    public static String generReg(String etag) {
        if (etag.startsWith("4.")) {
            String etag1 = etag.substring(2);
            String generreg = etag1.replace(",#,", ",\\d+,");
            return generreg;
        } else {
            String generreg = etag.replace(",#,", ",\\d+,");
            return generreg;
        }
    }

    /**
     * Scans every element of every array, and an element that matches the whole pattern selects
     * the element after it as the value. "String[]" collects all such values in order, "String"
     * returns the first, and any other type returns null.
     */
    public static Object getMessager(String generreg, List<String[]> list, String type) {
        if (type.equals("String[]")) {
            Vector<String> message = new Vector<String>();
            String etagString;
            for (int i = 0; i < list.size(); i++) {
                for (int j = 0; j < list.get(i).length; j++) {
                    etagString = list.get(i)[j];
                    if (etagString.matches(generreg)) {
                        message.add(list.get(i)[j + 1]);
                    }
                }
            }
            return message;
        } else if (type.equals("String")) {
            String etagString;
            String message = new String();
            for (int i = 0; i < list.size(); i++) {
                for (int j = 0; j < list.get(i).length; j++) {
                    etagString = list.get(i)[j];
                    if (etagString.matches(generreg)) {
                        message = list.get(i)[j + 1];
                        return message;
                    }
                }
            }
        }
        return null;
    }

    public Object getFieldValue(IFieldDef fieldDef) {
        String etag = fieldDef.getEtag();
        String type = fieldDef.getType();
        if (StringUtil.isEmpty(type)) {
            type = "String";
        }

        // Empty types default to "String". An empty Vector becomes an empty array, while a
        // "String" lookup with no match returns null.
        if (etag.startsWith("4.")) {
            String generreg = generReg(etag);
            List<String[]> list = MessageReader.splitViaStr(this.swiftmsg);
            Object message = getMessager(generreg, list, type);

            if (message instanceof Vector) {
                Vector<String> messageVector = (Vector<String>) message;
                String[] swiftmessage = new String[messageVector.size()];
                for (int i = 0; i < swiftmessage.length; i++) {
                    swiftmessage[i] = messageVector.get(i);
                    log.debug(swiftmessage[i]);
                }
                return swiftmessage;
            } else if (message instanceof String) {
                String swiftmessage = (String) message;
                log.debug(swiftmessage);
                return swiftmessage;
            } else {
                return null;
            }
        } else if (etag.equals("commons")) {
            return MessageReader.getSwfMsgInfoViaMsg(this.swiftmsg);
        } else if (etag.equals("alltags")) {
            List<String[]> list = MessageReader.getAllTagsViaStr(this.swiftmsg);
            return list;
        } else if (etag.equals("blocks")) {
            return MessageReader.anlyMsgHead(this.swiftmsg);
        } else {// 根据message里面的字段返回对应的值
            // Plain etags are keys into the header map parsed in "in" mode.
            return this.message.get(etag);
        }
    }

    @Override
    protected void packField(IFieldDef fieldDef, Object value) {
        String etag = fieldDef.getEtag();
        // Blank etags are skipped; the etag is trimmed and the value concatenated, so etag " 20 "
        // with "REF1" gives ":20:REF1" and a null value gives ":20:null".
        if (!(StringUtil.isEmpty(etag))) {
            etag = etag.trim();
            list.add(":" + etag + ":" + value);
        }
    }

    public int getSize(String[] swiftmessage) throws SQLException {
        int num = swiftmessage.length;
        return num;
    }

    // 提取报文中指定tag的第tagnum段内容
    public String splitTag(String tagnum, String tag, String swiftmessage) {
        // tagnum must parse as an int, and a key not present in the map gives null.
        Map<Integer, String> tagmessages = MessageReader.splitTag(tag, swiftmessage);
        String tagmessage;
        tagmessage = tagmessages.get(Integer.parseInt(tagnum));
        return tagmessage;
    }

    // 提取报文类型
    public String getmty(String msg) {
        // Parses the given text, not the instance's swiftmsg, and returns its "mty" header entry.
        Map<String, String> message = MessageReader.getSwfMsgInfoViaMsg(msg);
        String mty = message.get("mty");
        return mty;
    }

}
