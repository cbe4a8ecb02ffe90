/*
 * Runs the child nodes of a filter definition against a shared Context: fields, convertors,
 * validators, if, while and foreach blocks, log lines, break, continue and calls. Every attribute
 * is evaluated through the expression parser, and each result is stored with saveToContext.
 * execute copies the filter's common properties into the transition map once, then sends each
 * child through handleSubList, which recurses into nested blocks. Loop control lives in the
 * transaction-scope variables ____breakDone and ____continueDone: break and continue set them to
 * false, handleSubList skips children while either is false, and the loop handlers set them back
 * to true. Subclasses supply getFieldValue; the public helpers cover JDBC and SQLite counters,
 * reflection, dates, files, bitmap-driven byte parsing, sockets and named thread pools shared
 * through static maps.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.coder.impl.AESCoder;
import com.quavovik.eibs.common.log.ILog;
import com.quavovik.eibs.common.log.TrnLogFactory;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.frame.ISocketProxy;
import com.quavovik.eibs.core.frame.instance.IInstance;
import com.quavovik.eibs.core.frame.instance.impl.CallInstance;
import com.quavovik.eibs.core.model.BreakDef;
import com.quavovik.eibs.core.model.IAbsDef;
import com.quavovik.eibs.core.model.IArgumentDef;
import com.quavovik.eibs.core.model.ICallDef;
import com.quavovik.eibs.core.model.IConvertorDef;
import com.quavovik.eibs.core.model.ICounterDef;
import com.quavovik.eibs.core.model.IExecutableDef;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.model.IFilterDef;
import com.quavovik.eibs.core.model.IForeachDef;
import com.quavovik.eibs.core.model.IIfDef;
import com.quavovik.eibs.core.model.ILogDef;
import com.quavovik.eibs.core.model.IModuleDef;
import com.quavovik.eibs.core.model.IReturnDef;
import com.quavovik.eibs.core.model.ISubfieldDef;
import com.quavovik.eibs.core.model.IValidatorDef;
import com.quavovik.eibs.core.model.IWhileDef;
import com.quavovik.eibs.core.model.impl.ContinueDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.IFilterInstance;
import com.quavovik.eibs.core.service.instance.plugin.JdbcExecutor;
import com.quavovik.eibs.core.service.instance.plugin.SocketProxy;
import com.quavovik.eibs.el.AbstractEL;
import com.quavovik.eibs.el.ApacheJexl;
import com.quavovik.eibs.el.CommonFunctionUtils;
import com.quavovik.eibs.factory.parser.XmlValidator;
import com.quavovik.eibs.sqlite.Sqlite_OP;
import com.quavovik.eibs.util.ArrayUtil;
import com.quavovik.eibs.util.ByteUtil;
import com.quavovik.eibs.util.DateUtil;
import com.quavovik.eibs.util.LocaleUtil;
import com.quavovik.eibs.util.NumberUtil;
import com.quavovik.eibs.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.beanutils.ConstructorUtils;
import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.codec.binary.Base64;
import org.dom4j.DocumentException;
import org.xml.sax.SAXException;

/**
 * service下的基类, 处理Filter的通用操作
 */
public abstract class AbsFilter implements IFilterInstance {
    /**
     * Property keys naming the fill settings; the four fields below hold the defaults in the
     * "char" and "left"/"right" form that getSizeFixedValue expects.
     */
    protected static final String NUMBER_FILLCHAR = "number_fillchar";
    protected static final String STRING_FILLCHAR = "string_fillchar";
    protected static final String FILL_NUMBER_STRATEGY = "fill_number_strategy";
    protected static final String FILL_STRING_STRATEGY = "fill_string_strategy";
    /**
     * Defaults: numbers are padded with "0" on the left and strings with a space on the right.
     */
    protected String numberFillChar = "0";
    protected String numberFillStrategy = "left";
    protected String stringFillChar = " ";
    protected String stringFillStrategy = "right";
    /**
     * Set by setIDef; supplies the child nodes, common properties, type, encoding and via
     * expression used throughout.
     */
    protected IFilterDef filterDef;
    protected Context context;
    protected ILog logger = TrnLogFactory.getTrnLog();
    /**
     * Injected through setElPaser before execution; every attribute (value, tag, size, condition,
     * type, ...) is evaluated through it.
     */
    protected AbstractEL elParser;
    /**
     * True only while handleForeachDef is running its loop, and reset to false when the loop
     * finishes normally.
     */
    protected boolean isinforeach = false;

    /**
     * Static, so one monitor is shared by every filter instance; the counter methods synchronize
     * on it so that read-then-update counter steps from different threads cannot interleave.
     */
    private static Object lock = new Object();
    /**
     * Guards propertySaveToContext so the common properties are evaluated and copied into the
     * transition map once per instance, not on every execute.
     */
    protected boolean parametersSaved = false;//property保存
    /**
     * Maps a type name to its Class for createArrayByType; both primitive and boxed names are
     * keyed, and string/object are accepted in either case, so "int[2]" builds an int array while
     * "Integer[2]" builds an Integer array.
     */
    public static final Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();
    /**
     * Named thread pools shared by every instance and thread; entries are created through the
     * synchronized getExecutorService and drained by closeExecutor.
     */
    public static Map<String, ExecutorService> executors = new HashMap<String, ExecutorService>();

    static {
        typeMap.put("byte", byte.class);
        typeMap.put("boolean", boolean.class);
        typeMap.put("short", short.class);
        typeMap.put("int", int.class);
        typeMap.put("long", long.class);
        typeMap.put("float", float.class);
        typeMap.put("double", double.class);

        typeMap.put("Byte", Byte.class);
        typeMap.put("Boolean", Boolean.class);
        typeMap.put("Short", Short.class);
        typeMap.put("Integer", Integer.class);
        typeMap.put("Long", Long.class);
        typeMap.put("Float", Float.class);
        typeMap.put("Double", Double.class);

        typeMap.put("string", String.class);
        typeMap.put("String", String.class);
        typeMap.put("object", Object.class);
        typeMap.put("Object", Object.class);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void execute(Context context) {
        List<IAbsDef> subList = filterDef.getSubList();
        // 保存属性到context
        propertySaveToContext();
        // propertySaveToContext above evaluates against the context already held in the field,
        // from setContext or an earlier execute, so a context must be in place before the first
        // call; the passed context replaces it only from here on.
        this.context = context;
        // Children run strictly in definition order, because later fields can read variables
        // stored by earlier ones.
        for (IAbsDef sub : subList) {
            handleSubList(sub);
        }
    }

    /**
     * 根据属性获取值, 如果没有则按照默认进行设置
     *
     * @param name
     * @return
     */
    protected String getPropertyValue(String name) {
        // The raw property text is run through the expression parser, so a property may be a
        // constant or an expression over the current context.
        String value = filterDef.getCommonsProperty(name);
        return (String) elParser.getExPression(context, value, null);
    }

    protected String getRequiredPropertyValue(String name) {
        String value = getPropertyValue(name);
        // A null evaluation result counts as missing and is reported with code 00430 together with
        // the filter's ref.
        if (value == null) {
            throw new InterfaceException("00430", "the required property [" + name + "] of " + filterDef.getRef()
                    + " not exists.");
        }
        return value;
    }

    public void handleSubList(IAbsDef sub) {
        Object object = null;
        // Both loop flags default to true, meaning "not pending", when the variables have never
        // been set, for example outside any loop.
        boolean breakD = true;
        boolean continueD = true;
        boolean subStepErrorP = false;
        // Once a failing child has logged "error occurs in", this flag stops each enclosing
        // handleSubList on the way up from logging the same line again.
        object = context.getVariable("____subStepErrorPrinted");
        if (object != null) {
            subStepErrorP = (Boolean) object;
        }
        object = context.getVariable("____breakDone");
        if (object != null) {
            breakD = (Boolean) object;
        }
        object = context.getVariable("____continueDone");
        if (object != null) {
            continueD = (Boolean) object;
        }
        // While a break or continue is pending (flag false), every remaining sibling is skipped
        // without evaluation until the loop handler resets the flag.
        if (breakD && continueD) {
            String iName = "";
            String tName = "";
            try {
                if (sub instanceof IFieldDef) {
                    IFieldDef fieldDef = (IFieldDef) sub;
                    // Only PublicFilter instances with subfields take the list-of-maps path; every
                    // other field goes through handleFieldDef.
                    if (this instanceof PublicFilter && fieldDef.getSubfields().size() > 0) {
                        handleFieldAndSubfield(fieldDef);
                        return;
                    }
                    handleFieldDef(fieldDef);
                } else if (sub instanceof IReturnDef) {
                    IReturnDef returnDef = (IReturnDef) sub;
                    handleReturnDef(returnDef);
                } else if (sub instanceof IForeachDef) {
                    IForeachDef foreachDef = (IForeachDef) sub;
                    handleForeachDef(foreachDef);
                } else if (sub instanceof IWhileDef) {
                    IWhileDef whileDef = (IWhileDef) sub;
                    handleWhileDef(whileDef);
                } else if (sub instanceof IConvertorDef) {
                    IConvertorDef convertorDef = (IConvertorDef) sub;
                    // The convertor's result is stored under its own scope and tag, in the same
                    // way as a field value.
                    Object value = handleConvertorDef(convertorDef);
                    saveToContext(convertorDef.getScope(), convertorDef.getTag(), value);
                } else if (sub instanceof IValidatorDef) {
                    IValidatorDef validatorDef = (IValidatorDef) sub;
                    // A validator whose condition evaluates to false copies its evaluated error
                    // code and description onto the resource, logs the validator id, and aborts
                    // the filter with code 11111.
                    if (!handleValidatorDef(validatorDef)) {
                        String errorCode = (String) elParser.getExPression(context, validatorDef
                                .getErrorCode(), null);
                        String description = (String) elParser.getExPression(context, validatorDef
                                .getDescription(), null);
                        context.getResource().setErrorcode(errorCode);
                        context.getResource().setDescrption(description);
                        context.getResource().setDescription(description);
                        logger.error(context, "validator " + validatorDef.getId() + " of filter ["
                                + filterDef.getId()
                                + "] error!");
                        throw new InterfaceException("11111");
                    }
                } else if (sub instanceof IIfDef) {
                    IIfDef ifDef = (IIfDef) sub;
                    handleFilterIfDef(ifDef);
                } else if (sub instanceof ILogDef) {
                    ILogDef logDef = (ILogDef) sub;
                    Object msg = elParser.getExPression(context, logDef.getValue(), null);
                    Object level = elParser.getExPression(context, logDef.getLevel(), null);
                    // A missing or blank level logs at info; a level outside
                    // trace/debug/info/warn/error matches no branch and the message is not logged.
                    if (level == null) {
                        logger.info(context, msg);
                    } else if (((String) level).trim().equals("")) {
                        logger.info(context, msg);
                    } else if (level.equals("trace")) {
                        logger.trace(context, msg);
                    } else if (level.equals("debug")) {
                        logger.debug(context, msg);
                    } else if (level.equals("info")) {
                        logger.info(context, msg);
                    } else if (level.equals("warn")) {
                        logger.warn(context, msg);
                    } else if (level.equals("error")) {
                        logger.error(context, msg);
                    }
                } else if (sub instanceof BreakDef) {
                    // Break only marks the flag; the enclosing while or foreach handler sees false
                    // on its next check, stops, and resets it to true.
                    context.addVariable("transaction", "____breakDone", false);
                } else if (sub instanceof ContinueDef) {
                    // Continue marks the flag so the rest of this pass is skipped; the loop
                    // handler sets it back to true at the start of the next pass.
                    context.addVariable("transaction", "____continueDone", false);
                } else if (sub instanceof ICallDef) {
                    // A call node runs through a CallInstance that receives this filter, so the
                    // called definition works on the same context.
                    IInstance call = new CallInstance((ICallDef) sub, this);
                    call.execute(context);
                    call = null;
                }
            } catch (Exception e) {// 调用子节点时, 如果出错则打印错误信息
                // Errors are logged once per failing step, then rethrown so the caller still sees
                // the failure.
                if (!subStepErrorP) {
                    logger.error(context, "error occurs in:" + iName + "/" + tName);
                    context.addVariable("transaction", "____subStepErrorPrinted", true);
                }
                if (e instanceof InterfaceException) {
                    InterfaceException ie = (InterfaceException) e;
                    if (sub instanceof IFieldDef) {
                        String errstr = "maybe caused by:";
                        IFieldDef fieldDef = (IFieldDef) sub;
                        String value = fieldDef.getValue();
                        String etag = fieldDef.getEtag();
                        // For InterfaceException ids starting with "001" only the raw value and
                        // etag texts are logged; other ids also log what the expression texts
                        // resolve to, to help locate the failing field.
                        if (ie.getId().startsWith("001")) {
                            if (!value.equals("")) {
                                errstr += "[value=\"" + value + "\"]";
                            }
                            if (!etag.equals("")) {
                                errstr += "[etag=\"" + etag + "\"]";
                            }
                            logger.error(context, errstr);
                        } else {
                            if (!value.equals("")) {
                                if (value.contains("${") && value.contains("}")) {
                                    // The whole value text is used as a variable name here, while
                                    // the etag below is evaluated as an expression.
                                    Object elValue = context.getVariable(value);
                                    errstr += "[value=\"" + value + "\"(" + elValue + " )]";
                                } else {
                                    errstr += "[value=\"" + value + "\"]";
                                }
                            }
                            if (!etag.equals("")) {
                                if (etag.contains("${") && etag.contains("}")) {
                                    Object elEtag = elParser.dealElExpression(context, etag);
                                    errstr += "[etag=\"" + etag + "\"(" + elEtag + ")]";
                                } else {
                                    errstr += "[etag=\"" + etag + "\"]";
                                }
                            }
                            logger.error(context, errstr);
                        }
                    }
                    // The original InterfaceException is rethrown unchanged, so its id and message
                    // reach the caller.
                    throw ie;
                } else if (e instanceof RuntimeException) {
                    if (sub instanceof IFieldDef) {
                        String errstr = "maybe caused by:";
                        IFieldDef fieldDef = (IFieldDef) sub;
                        String value = fieldDef.getValue();
                        String etag = fieldDef.getEtag();
                        if (!value.equals("")) {
                            if (value.contains("${") && value.contains("}")) {
                                Object elValue = context.getVariable(value);
                                errstr += "[value=\"" + value + "\"(" + elValue + " )]";
                            } else {
                                errstr += "[value=\"" + value + "\"]";
                            }
                        }
                        if (!etag.equals("")) {
                            if (etag.contains("${") && etag.contains("}")) {
                                Object elEtag = context.getVariable(etag);
                                errstr += "[etag=\"" + etag + "\"(" + elEtag + " )]";
                            } else {
                                errstr += "[etag=\"" + etag + "\"]";
                            }
                        }
                        logger.error(context, errstr);
                    }
                    throw (RuntimeException) e;
                } else {
                    // Checked exceptions, such as those from getFieldValue, are wrapped so that
                    // handleSubList needs no throws clause.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Same path as the ICallDef branch of handleSubList, available to callers that already hold a
     * call definition.
     */
    protected void doCall(ICallDef def) {
        IInstance call = new CallInstance(def, this);
        call.execute(context);
        call = null;
    }

    /**
     * The field's value expression, given its arguments, must yield a List of Maps; each map is
     * rebuilt as a new map keyed by the subfield keys, and the resulting list is stored under the
     * field's tag. Example: subfield key "name" with srckey "nm" turns {nm=A} into
     * {name=valFilter(A)}. Any other result type throws a RuntimeException.
     */
    private void handleFieldAndSubfield(IFieldDef fieldDef) throws Exception {
        List<ISubfieldDef> subfieldDefs = fieldDef.getSubfields();
        String tag = fieldDef.getTag();
        String value = fieldDef.getValue();
        String scope = fieldDef.getScope();
        List<Map> newval = new ArrayList<Map>();

        Object contextValue = null;
        Object[] objs = dealArguments(fieldDef.getAuguments());
        contextValue = elParser.getExPression(context, value, objs);

        if (contextValue instanceof List) {
            List<Map> caches = (List) contextValue;
            for (Map cache : caches) {
                Map<String, Object> ele = new HashMap<String, Object>();
                for (ISubfieldDef sbf : subfieldDefs) {
                    String key = sbf.getKey();
                    Object result = "";
                    // Subfields without a key are skipped, so they contribute no entry to the
                    // output map.
                    if (StringUtil.isEmpty(key)) {
                        continue;
                    }
                    // 如果上级srckey存在并且其下面还存在子字段走此分支递归子字段
                    if (sbf.getSubfields().size() > 0 &&
                            !StringUtil.isEmpty(sbf.getSrckey())) {
                        result = handleSubfieldNesting(sbf, (List<Map>) cache.get(sbf.getSrckey()));
                    } else {
                        String srckey = sbf.getSrckey();
                        if (!StringUtil.isEmpty(srckey)) {
                            // When the source map lacks the srckey, the entry keeps the
                            // empty-string default and no conversion runs.
                            if (cache.containsKey(srckey)) {
                                result = cache.get(srckey);
                                // valFilter stores the raw value under the subfield's tag before
                                // evaluating its value expression, so setting the tag to the key
                                // lets that expression refer to the raw value by the key name.
                                sbf.setTag(key);
                                result = valFilter(result, sbf, context);
                            }
                        } else {//根据定义的数据类型对传来的value进行转换
                            // With no srckey, the empty-string default still goes through
                            // valFilter, so a value expression or type can produce the entry on
                            // its own.
                            result = valFilter(result, sbf, context);
                        }
                    }
                    ele.put(key, result);
                }
                newval.add(ele);
            }
        } else {
            throw new RuntimeException("传入的值不符合规则");
        }

        saveToContext(scope, tag, newval);
    }

    /**
     * 处理自字段的嵌套情况
     *
     * @param sbf
     * @return
     */
    private List<Map> handleSubfieldNesting(ISubfieldDef sbf, List<Map> caches) {
        // Applies the same key/srckey rules as handleFieldAndSubfield one level down; the depth of
        // recursion follows the nesting of the subfield definitions.
        List<ISubfieldDef> subfieldDefs = sbf.getSubfields();
        List<Map> newval = new ArrayList<Map>();
        for (Map cache : caches) {
            Map<String, Object> ele = new HashMap<String, Object>();
            for (ISubfieldDef subfieldDef : subfieldDefs) {
                String key = subfieldDef.getKey();
                Object result = "";
                if (StringUtil.isEmpty(key)) {
                    continue;
                }
                // 如果上级srckey存在并且其下面还存在子字段走此分支递归子字段
                if (subfieldDef.getSubfields().size() > 0 &&
                        !StringUtil.isEmpty(subfieldDef.getSrckey())) {
                    result = handleSubfieldNesting(subfieldDef, (List<Map>) cache.get(subfieldDef.getSrckey()));
                } else {
                    String srckey = subfieldDef.getSrckey();
                    if (!StringUtil.isEmpty(srckey)) {
                        if (cache.containsKey(srckey)) {
                            result = cache.get(srckey);
                            subfieldDef.setTag(key);
                            result = valFilter(result, subfieldDef, context);
                        }
                    } else {//根据定义的数据类型对传来的value进行转换
                        result = valFilter(result, subfieldDef, context);
                    }
                }
                ele.put(key, result);
            }
            newval.add(ele);
        }
        return newval;
    }

    protected Object handleReturnDef(IReturnDef returnDef) {
        // handleSubList discards this result; only callers that use the return value directly see
        // it.
        Object obj = elParser.getExPression(context, returnDef.getValue(), null);
        return obj;
    }

    private void handleWhileDef(IWhileDef whileDef) {
        String condition = whileDef.getCondition();
        // The condition is evaluated again before every pass and must produce a Boolean.
        while ((Boolean) elParser.getExPression(context, condition, null)) {
            // A break set during the previous pass is detected here: the flag is reset to true and
            // the loop exits before running the body again.
            boolean breakD = !Boolean.FALSE.equals(context.getVariable("____breakDone"));
            if (!breakD) {
                context.addVariable("transaction", "____breakDone", true);
                break;
            }
            // Clearing continue at the start of each pass limits a continue to the remainder of a
            // single pass.
            context.addVariable("transaction", "____continueDone", true);
            List<IAbsDef> subList = whileDef.getSubList();
            for (IAbsDef sub : subList) {
                handleSubList(sub);
            }
        }
        // A break or continue raised in the last pass, when the condition then turns false, leaves
        // its flag false; resetting both here keeps the nodes after the loop from being skipped.
        boolean breakD = !Boolean.FALSE.equals(context.getVariable("____breakDone"));
        if (!breakD) {
            context.addVariable("transaction", "____breakDone", true);
        }
        boolean continuD = !Boolean.FALSE.equals(context.getVariable("____continueDone"));
        if (!continuD) {
            context.addVariable("transaction", "____continueDone", true);
        }

    }

    /**
     * 属性保存在Map中
     */
    protected void propertySaveToContext() {
        if (!parametersSaved) {
            // Each common property is evaluated once and stored in the transition map under its
            // own name.
            Map<String, String> propMap = filterDef.getCommonsPropertyMap();
            Iterator<String> iterator = propMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = propMap.get(key);
                context.getTransitionMap().put(key, elParser.getExPression(context, value, null));
            }
            parametersSaved = true;
        }
    }

    /**
     * Hook for non-"in" filters: handleFieldDef calls it with the value after fill padding; the
     * base version does nothing.
     */
    protected void packField(IFieldDef fieldDef, Object fieldValue) {
        return;
    }

    /**
     * Parses a declaration such as "int[2][3]" into base type "int" and dimensions [2, 3], then
     * builds the array with Array.newInstance. The type must contain at least one "[n]" group, and
     * a base type absent from typeMap fails with code 00401.
     */
    private Object createArrayByType(String type) {

        List<Integer> dimensionList = new ArrayList<Integer>();
        int startIndex = type.indexOf('[');
        String arrayType = type.substring(0, startIndex);
        int endIndex = 0;
        while (-1 != startIndex) {
            endIndex = type.indexOf(']', startIndex);
            int strSize = Integer.parseInt(type.substring(startIndex + 1,
                    endIndex));
            dimensionList.add(strSize);
            // The search resumes after the last ']', so each bracket group adds one dimension in
            // order.
            startIndex = type.indexOf('[', endIndex);
        }
        int size = dimensionList.size();
        int[] dimensions = new int[size];
        for (int i = 0; i < size; i++) {
            dimensions[i] = dimensionList.get(i);
        }
        if (typeMap.containsKey(arrayType)) {
            Object array = Array.newInstance(typeMap.get(arrayType), dimensions);
            return array;
        }
        throw new InterfaceException("00401", "unsupport array type: [" + arrayType + "]");
    }

    /**
     * 单个field标签的处理
     */
    protected void handleFieldDef(IFieldDef fieldDef) throws Exception {
        String tag = fieldDef.getTag();
        String etag = fieldDef.getEtag();
        String value = fieldDef.getValue();
        String type = fieldDef.getType();
        String scope = fieldDef.getScope();
        String ref = fieldDef.getRef();

        // 最终放入上下文中的值
        Object contextValue = null;
        // When a type is given, it is evaluated first, so a type can itself be an expression.
        if (!StringUtil.isEmpty(type)) {
            if (elParser instanceof ApacheJexl) {
                // A JEXL type of the form ${x =new (args)} builds an object through the parser;
                // the object is registered under etag and saved directly, and no further
                // processing happens.
                if (type.trim().matches("\\$\\{\\S+\\s*=new\\s+\\(\\S+\\)}")) {
                    Object obj = elParser.dealTypeOfObj(type, context);
                    elParser.putObjtoConext(etag, obj);
                    saveToContext(scope, tag, obj);
                    return;
                } else if (type.trim().matches("\\$\\{new\\s+\\S+\\(\\S*\\)}")) {
                    type = type.trim();
                    String t11 = type.substring(0, 2);
                    String t2 = type.substring(2, type.length() - 1).trim();
                    String[] tt2 = t2.split(" ");
                    String tt21 = tt2[0].trim();
                    String tt22 = tt2[1].trim();
                    tt22 = tt22.replace("(", ",");
                    tt22 = "(" + tt22;
                    tt22 = tt22.replace(",)", ")");
                    type = t11 + "xx=" + tt21 + " " + tt22 + "}";

                    Object obj = elParser.dealTypeOfObj(type, context);
                    elParser.putObjtoConext(etag, obj);
                    saveToContext(scope, tag, obj);
                    return;
                } else {
                    type = (String) elParser.dealElExpression(context, type);
                    type = type.trim();
                }
            } else {
                type = (String) elParser.getExPression(context, type, null);
                type = type.trim();
            }
        }
        // Container types are matched against the whole lowercased type: "int[3]" creates an
        // array, and "arraylist", "map" and "linkedmap" create empty collections; each is saved at
        // once and the value attributes are ignored.
        if (type.toLowerCase().matches("\\w+(\\[\\d+\\])+")) {
            Object array = createArrayByType(type);
            saveToContext(scope, tag, array);
            return;
        } else if (type.toLowerCase().matches("arraylist")) {
            saveToContext(scope, tag, new ArrayList<Object>());
            return;
        } else if (type.toLowerCase().matches("map")) {
            saveToContext(scope, tag, new HashMap<Object, Object>());
            return;
        } else if (type.toLowerCase().matches("linkedmap")) {
            saveToContext(scope, tag, new LinkedHashMap<Object, Object>());
            return;
        }
        // 如果etag不为null的情况, 则先获取context_value, 然后对该值进行解析
        // 这样一般在为文件的结构,并且不是定长的
        if (!StringUtil.isEmpty(etag) && getType().equals("in")) {
            contextValue = getFieldValue(fieldDef);
            // 如果设置了value值, 则设置为in类型中间对象后再次处理
            if (!StringUtil.isEmpty(value)) {
                // The raw parsed value is saved under the tag first, so the value expression can
                // read it and transform it; the transformed result then replaces it.
                saveToContext(scope, tag, contextValue);
                Object[] objs = dealArguments(fieldDef.getAuguments());
                contextValue = elParser.getExPression(context, value, objs);
            }
        } else if (!StringUtil.isEmpty(ref)) {
            contextValue = elParser.getExPression(context, ref, null);
        } else if (StringUtil.isEmpty(value)) {//根据value属性来赋值，value为null，则将子元素的值来赋值
            contextValue = getFieldValueBySubDefs(fieldDef);
        } else {
            // 就value是el表达式, content是常量
            Object[] objs = dealArguments(fieldDef.getAuguments());
            // The type "exception" passes an extra true flag to the parser; every other type uses
            // the three-argument call.
            if ("exception".equalsIgnoreCase(type)) {
                contextValue = elParser.getExPression(context, value, objs, true);
            } else {
                contextValue = elParser.getExPression(context, value, objs);
            }
        }
        if (filterDef != null) {
            // On "in" filters the value is converted by type, and a required field rejects null or
            // an empty string form with code 00402.
            if (filterDef.getType().equals("in")) {
                // 根据类型对值进行处理
                if (contextValue != null) {
                    contextValue = dealValueByType(contextValue, type);
                }
                if (fieldDef.isRequired()
                        && (contextValue == null || StringUtil.isEmpty(contextValue.toString()))) {
                    throw new InterfaceException("00402", "field [" + tag + "] value should not be empty");
                }
            } else {
                // Outbound values are padded when fill is set. fill is "position,char"; for
                // example, fill "left,0" with size 6 turns "42" into "000042". Padding calls
                // toString on the value.
                String fill = fieldDef.getFill();
                String size = String.valueOf(elParser.getExPression(
                        context, fieldDef.getSize(), null));
                if (!StringUtil.isEmpty(fill)) {
                    if (StringUtil.isEmpty(size) && contextValue != null) {
                        throw new InterfaceException("00431",
                                "attrubute [fill] and [size] should both exists.");
                    }
                    String[] fillArgs = fill.split(",");
                    int fillSize = Integer.valueOf(size);
                    String fixValue = getSizeFixedValue(contextValue.toString(),
                            fillSize,
                            fillArgs[1],
                            fillArgs[0]);
                    contextValue = fixValue;
                }
                packField(fieldDef, contextValue);
            }
            // The regex must match the whole string form of the value, on inbound and outbound
            // filters alike; a null value skips the check.
            String regex = fieldDef.getValidator();
            if (!StringUtil.isEmpty(regex)
                    && contextValue != null
                    && !contextValue.toString().matches(regex)) {
                throw new InterfaceException("00431", "field value [" + contextValue
                        + "] does not match regex ["
                        + regex + "]");
            }
        } else {
            contextValue = dealValueByType(contextValue, type);
        }

        // 对codetable进行处理
        String codetable = (String) elParser.getExPression(context, fieldDef
                .getCodetable(), null);
        // A code table replaces the value with the entry looked up by the value's string form.
        if (!StringUtil.isEmpty(codetable)) {
            contextValue = context.getCodeTableValue(codetable, contextValue.toString());
        }
        String direct = (String) elParser.getExPression(context, fieldDef
                .getDirect(), null);
        // direct "i" or "o" also copies the value into the input or output map under the tag; any
        // other value records nothing extra.
        if (!StringUtil.isEmpty(direct)) {
            if (direct.equals("i")) {
                context.getInputMap().put(tag, contextValue);
            } else if (direct.equals("o")) {
                context.getOutputMap().put(tag, contextValue);
            }
        }
        saveToContext(scope, tag, contextValue);
    }

    /**
     * Lengths are counted in bytes of the filter encoding, not in characters: "ab" with size 5,
     * fill " " and "right" gives "ab   ". A fill char starting with "__" sets size to the value's
     * own length, so no padding is added here. A position other than left or right returns the
     * value unchanged.
     */
    protected String getSizeFixedValue(String value, int size,
                                       String fillChar,
                                       String pos) {
        if (fillChar.startsWith("__")) {
            size = getLen(value);
        }
        int addLen = size - getLen(value);
        // A value already longer in bytes than size is rejected with 00432 rather than truncated.
        if (addLen < 0) {
            throw new InterfaceException("00432", "value length larger than fill length.");
        }
        String addStr = StringUtil.repeat(fillChar, addLen);
        if (pos.equals("left")) {
            return addStr + value;
        } else if (pos.equals("right")) {
            return value + addStr;
        }
        return value;
    }


    protected byte[] fillWithBytes(String value, int size,
                                   String fillChar) {
        // Only fill chars starting with "__" are handled here; any other fill char returns null.
        if (!fillChar.startsWith("__")) {
            return null;
        }
        // The text after the "__" prefix is repeated once per missing byte, and the joined text is
        // read as hex by ByteUtil.parseHexStr2Byte.
        int addLen = size - getLen(value);
        String flgfillChar = fillChar.substring(2);
        String str = "";

        for (int i = 0; i < addLen; i++) {
            str += flgfillChar;
        }

        if (addLen < 0) {
            throw new InterfaceException("00432", "value length larger than fill length.");
        }

        return ByteUtil.parseHexStr2Byte(str);
    }

    /**
     * 常量的节点集
     *
     * @param fieldDef
     * @return
     */
    private Object getFieldValueBySubDefs(IFieldDef fieldDef) {
        // The starting value is the field's own value; each child convertor replaces it in turn,
        // so the last convertor's result is kept. Each convertor evaluates its own expression and
        // arguments rather than receiving the previous result. A failing validator throws 11111 in
        // the same way as in handleSubList.
        Object contextValue = fieldDef.getValue();
        List<Object> cvList = fieldDef.getConvertorsAndValidators();
        if (cvList == null || cvList.size() == 0) {
            return contextValue;
        } else {
            for (Object cv : cvList) {
                if (cv instanceof IConvertorDef) {
                    contextValue = handleConvertorDef((IConvertorDef) cv);
                } else if (cv instanceof IValidatorDef) {
                    IValidatorDef validatorDef = (IValidatorDef) cv;
                    if (!handleValidatorDef(validatorDef)) {
                        String errorCode = (String) elParser
                                .getExPression(context, validatorDef
                                        .getErrorCode(), null);
                        String description = (String) elParser.getExPression(
                                context, validatorDef.getDescription(), null);
                        context.getResource().setErrorcode(errorCode);
                        context.getResource()
                                .setDescrption(description);
                        context.getResource().setDescription(description);
                        logger.error(context,
                                "validator " + validatorDef.getId()
                                        + " of field [" + fieldDef.getTag()
                                        + "] error!");
                        throw new InterfaceException("11111");
                    }
                    // 如果未出错，直接进行下面的处理
                }
            }
        }
        return contextValue;
    }

    protected boolean isNumberType(String type) {
        // Matching is case-insensitive after trimming; any type starting with "number", such as
        // "number(10,2)", also counts as numeric.
        type = type.toLowerCase().trim();
        if (type.equals("int")
                || type.equals("long")
                || type.equals("short")
                || type.equals("float")
                || type.equals("double")
                || type.startsWith("number")) {
            return true;
        }
        return false;
    }

    /**
     * 根据类型对值进行处理
     *
     * @param value
     * @param type
     * @return
     */
    public Object dealValueByType(Object value, String type) {
        // A null value stays null and an empty type returns the value unchanged. Otherwise the
        // value is first made a string: byte arrays are decoded with the filter encoding, Double
        // and Float go through StringUtil.formatDouble, and anything else uses toString. The
        // string is then parsed by the lowercased type; an unknown type returns the original
        // value.
        Object obj = null;
        if (value == null) {
            return null;
        }
        if (!StringUtil.isEmpty(type)) {
            // The raw type keeps its case because date patterns are case-sensitive, for example MM
            // for month versus mm for minute.
            String rawType = type.trim();// 日期格式区分大小写
            type = type.toLowerCase().trim();
            String tmpValue = null;// 转为String后再处理
            if (value instanceof byte[]) {
                try {
                    tmpValue = new String((byte[]) value, getFilterDef()
                            .getEncoding());
                } catch (UnsupportedEncodingException e) {
                    throw new InterfaceException("00403", "unsupported encoding:"
                            + getFilterDef().getEncoding(), e);
                }
            } else if (value instanceof Double || value instanceof Float) {
                tmpValue = StringUtil.formatDouble(((Number) value).doubleValue());
            } else {
                tmpValue = value.toString();
            }

            // 根据类型转为相应的类型
            if (type.equals("int")) {
                // "int" parses as double and truncates, so "12.9" gives 12; "long" and "short"
                // parse directly and reject a decimal point.
                obj = (int) Double.parseDouble(tmpValue);
            } else if (type.equals("string")) {
                obj = tmpValue;
            } else if (type.equals("double")) {
                obj = Double.parseDouble(tmpValue);
            } else if (type.equals("boolean")) {
                // Boolean.valueOf yields true only for "true" in any letter case; every other text
                // gives false.
                obj = Boolean.valueOf(tmpValue);
            } else if (type.equals("long")) {
                obj = Long.parseLong(tmpValue);
            } else if (type.equals("short")) {
                obj = Short.parseShort(tmpValue);
            } else if (type.equals("float")) {
                obj = Float.parseFloat(tmpValue);
            } else if (type.startsWith("date")) {
                // "date(yyyyMMdd)" takes the pattern between the parentheses from the raw type;
                // "date" without a pattern keeps the original value.
                int startIndex = type.indexOf('(');
                int endIndex = type.indexOf(')', startIndex);
                if (-1 != startIndex && startIndex < endIndex) {
                    String pattern = rawType.substring(startIndex + 1, endIndex);
                    try {
                        obj = DateUtil.parseDate(tmpValue, pattern);
                    } catch (ParseException e) {
                        throw new InterfaceException("00404", "parse ["
                                + obj
                                + "] to Date pattern [" + pattern + "]error", e);
                    }
                } else {
                    // 如果格式不匹配, 则存原始的值
                    obj = value;
                }
            } else if (type.startsWith("number(")
                    && type.endsWith(")")) {
                // "number(5)" with no comma parses as Integer, while "number(10,2)" parses as
                // Double.
                if (!type.contains(",")) {
                    obj = Integer.parseInt(tmpValue);
                } else {
                    obj = Double.parseDouble(tmpValue);
                }
            } else {
                obj = value;
            }
        } else {
            return value;
        }
        return obj;
    }

    public void saveToContext(String scope, String tag, Object contextValue) {
        // 先保存到resource的object中
        if ("this".equals(scope)) {
            context.getResource().setObject(contextValue);
        }
        if (StringUtil.isEmpty(tag)) {
            return;
        }
        String tagKey = null;
        // Array-element tags look like arr[3] or arr[${i}], possibly with several bracket groups;
        // any other tag takes the plain-variable branch below.
        if (tag.matches("\\w+((\\[\\$\\{\\w+\\}\\])|(\\[\\d+\\]))+")) {
            tagKey = tag.substring(0, tag.indexOf('['));
            Object objArray = context.getVariable(tagKey);
            // 如果tagKey是数组, 则存数组的大小到context中 // 这里的赋值不要带有_size
            String sizeTag = tag.replaceAll("\\}", "_size\\}");
            if (!tag.equals(sizeTag)) {
                String arrayType = (String) elParser.dealElExpression(context,
                        sizeTag);
                if (arrayType.matches("\\w+(\\[\\d+\\])+")) {
                    Object newArray = createArrayByType("object"
                            + arrayType.substring(arrayType.indexOf('[')));
                    if (objArray == null || !ArrayUtil.arraySizeEquals(objArray, newArray)) {
                        if (scope.equals("foreach")) {
                            context.addForeachVariable(filterDef, tagKey, newArray);
                        } else {
                            context.addVariable(scope, tagKey, newArray);
                        }
                    }
                }
            }
            // The resolved tag, for example arr[2], gives index 2, and the text before the last
            // bracket is evaluated to fetch the array itself.
            String realTag = (String) elParser.dealElExpression(context, tag);
            // 设置对象的值
            int lastIndex = realTag.lastIndexOf('[');
            int num = Integer.parseInt(realTag.substring(lastIndex + 1, realTag
                    .lastIndexOf(']')));
            Object arrayObject = elParser.dealElExpression(context, "${"
                    + realTag.substring(0, lastIndex) + "}");
            // Only Object, int, double and boolean arrays are supported; primitive slots unbox the
            // value, and any other array type fails with 00406.
            if (arrayObject instanceof Object[]) {
                Object[] object = (Object[]) arrayObject;
                object[num] = contextValue;
            } else if (arrayObject instanceof int[]) {
                int[] object = (int[]) arrayObject;
                object[num] = (Integer) contextValue;
            } else if (arrayObject instanceof double[]) {
                double[] object = (double[]) arrayObject;
                object[num] = (Double) contextValue;
            } else if (arrayObject instanceof boolean[]) {
                boolean[] object = (boolean[]) arrayObject;
                object[num] = (Boolean) contextValue;
            } else {
                throw new InterfaceException("00406", "need a array,but type is "
                        + arrayObject.getClass());
            }
        } else {// 普通的tag
            // 当tag为el表达式时, 用getExPression方法进行处理
            Object tagObj = elParser.getExPression(context, tag, null);
            if (tagObj != null) {// 额外的设置到context中
                // When the tag resolves to a List, the value is appended, or all its elements are
                // added when the value is itself a List.
                if (tagObj instanceof List) {
                    if (contextValue instanceof List) {
                        ((List<Object>) tagObj).addAll((List<Object>) contextValue);
                    } else {
                        ((List<Object>) tagObj).add(contextValue);
                    }
                }
                // Whatever the tag evaluates to, its toString becomes the variable name; foreach
                // scope is keyed to this filter definition.
                tagKey = tagObj.toString();
                if ("foreach".equals(scope)) {
                    context.addForeachVariable(filterDef, tagKey, contextValue);
                } else {
                    context.addVariable(scope, tagKey, contextValue);
                }
            }
        }
    }

    /**
     * 处理foreach的循环体
     *
     * @param foreachDef
     */
    protected void handleForeachDef(IForeachDef foreachDef) {
        isinforeach = true;
        List<IAbsDef> subobjs = foreachDef.getSubList();
        String tag = foreachDef.getTag();
        String contextKey = (String) elParser.getExPression(context, tag, null);
        String begin = foreachDef.getBegin();
        int beginValue = StringUtil.isEmpty(begin) ? 0 : Integer
                .parseInt(elParser.getExPression(context, begin, null).toString());
        String step = foreachDef.getStep();
        int stepValue = StringUtil.isEmpty(step) ? 1 : Integer
                .parseInt(elParser.getExPression(context, step, null).toString());
        String end = foreachDef.getEnd();
        int endValue = (int) Double.parseDouble(elParser.getExPression(
                context, end, null).toString());
        String scope = foreachDef.getScope();
        String condition = foreachDef.getCondition();
        // name_size holds the end value; saveToContext uses it to size arrays written as
        // name[${i}].
        context.addVariable(scope, contextKey + "_size", endValue);

        while (beginValue < endValue) {
            // The break check runs only once the flag exists; a pending break is reset and ends
            // the loop, and otherwise a pending continue is cleared for the new pass.
            Object obj = context.getVariable("____breakDone");
            if (obj != null) {
                if (!(Boolean) context.getVariable("____breakDone")) {
                    context.addVariable("transaction", "____breakDone", true);
                    break;
                }
                context.addVariable("transaction", "____continueDone", true);
                if (beginValue >= endValue) {
                    break;
                }
            }
            // The loop variable is stored before each pass, so the condition and the body read the
            // current index.
            context.addVariable(scope, contextKey, beginValue);
            foreachDef.setCurrentCount(beginValue);
            // A condition that evaluates to false ends the whole loop rather than skipping one
            // pass.
            if (!StringUtil.isEmpty(condition)) {
                if (!StringUtil.isEmpty(condition)
                        && !(Boolean) elParser.getExPression(context, condition, null)) {
                    break;
                }
            }
            handleSingleCycle(subobjs, condition, scope, contextKey, beginValue, endValue);
            // The index is read back from the context before stepping, so the body can move it,
            // for example set it to the end value to stop early.
            beginValue = (Integer) context.getVariable(contextKey);
            beginValue += stepValue;
        }
        // As in the while handler, a break or continue left pending by the last pass is reset so
        // that the nodes after the loop still run.
        boolean breakD = !Boolean.FALSE.equals(context.getVariable("____breakDone"));
        if (!breakD) {
            context.addVariable("transaction", "____breakDone", true);
        }
        boolean continuD = !Boolean.FALSE.equals(context.getVariable("____continueDone"));
        if (!continuD) {
            context.addVariable("transaction", "____continueDone", true);
        }
        isinforeach = false;
    }

    /**
     * 遍历执行
     */
    protected void handleSingleCycle(List<IAbsDef> subobjs, String condition,
                                     String scope, String contextKey, int beginValue,
                                     int endValue) {
        // The base version only runs each child in order; the remaining arguments are available to
        // overriding versions.
        for (IAbsDef sub : subobjs) {
            handleSubList(sub);
        }
    }

    public void setContextVia() {
        // 设置via, 用于like select 对象的设置
        String via = filterDef.getVia();
        if (!StringUtil.isEmpty(via)) {
            context.setObject(elParser.getExPression(context, via, null));
        }
    }

    private void handleFilterIfDef(IIfDef ifDef) {
        // Conditions are tried in the map's iteration order; the first one that evaluates to true
        // runs its branch and stops the search, so later true conditions are ignored.
        Map<String, Object> map = ifDef.getConditionMap();
        Iterator<String> it = map.keySet().iterator();
        boolean ifValue = false;
        while (it.hasNext()) {
            String key = it.next();
            Object obj = elParser.getExPression(context, key, null);
            // The assignment keeps the last evaluated result, so ifValue stays false only when no
            // condition matched; each key must evaluate to a Boolean.
            if (ifValue = (Boolean) obj) {
                Object value = map.get(key);
                List<IAbsDef> ifsubs = (List) value;
                for (IAbsDef ifsub : ifsubs) {
                    handleSubList(ifsub);
                }
                break;
            }
        }
        // When nothing matched, the else branch runs if one is defined, and it must be a List of
        // nodes.
        if (!ifValue) {
            Object obj = ifDef.getElseCondition();
            if (obj == null) {
                return;
            }
            List<IAbsDef> ifsubs = (List) ifDef.getElseCondition();

            for (IAbsDef ifsub : ifsubs) {
                handleSubList(ifsub);
            }
        }

    }

    /**
     * 处理convertor标签
     *
     * @param convertorDef
     */
    private Object handleConvertorDef(IConvertorDef convertorDef) {
        String value = convertorDef.getValue();
        List<IArgumentDef> arguments = convertorDef.getArguments();
        Object[] objs = dealArguments(arguments);
        // The convertor's arguments are evaluated and typed by dealArguments before its value
        // expression runs.
        return elParser.getExPression(context, value, objs);
    }

    /**
     * 处理validator标签
     *
     * @param validatorDef
     */
    private boolean handleValidatorDef(IValidatorDef validatorDef) {
        String condition = validatorDef.getCondition();
        List<IArgumentDef> arguments = validatorDef.getArguments();
        Object[] objs = dealArguments(arguments);
        Object object = elParser.getExPression(context, condition, objs);
        // The condition must evaluate to a Boolean; false makes the caller record the validator's
        // error and abort with 11111.
        return (Boolean) object;
    }

    /**
     * 处理convertor或validator的参数
     *
     * @param argumentDefs
     */
    public Object[] dealArguments(List<IArgumentDef> argumentDefs) {
        // Returns null rather than an empty array when there are no arguments. Each argument is
        // evaluated and converted by its declared type; for example, value "12.7" with type "int"
        // becomes 12.
        int size = argumentDefs.size();
        Object[] obj = null;
        if (size > 0) {
            obj = new Object[size];
            for (int i = 0; i < size; i++) {
                IArgumentDef argumentDef = argumentDefs.get(i);
                Object value = elParser.getExPression(context, argumentDef.getValue(), null);
                // 根据类型处理obj
                obj[i] = dealValueByType(value, argumentDef.getType());
            }
            return obj;
        }
        return obj;
    }

    public void setIDef(IExecutableDef executableDef) {
        // The definition must be an IFilterDef, or the cast fails.
        this.filterDef = (IFilterDef) executableDef;
    }

    public IExecutableDef getIDef() {
        return filterDef;
    }

    public IFilterDef getFilterDef() {
        return filterDef;
    }

    /**
     * Returns the byte length under the filter encoding for strings, the array length for byte
     * arrays, and 0 for anything else; an unsupported encoding fails with 00403.
     */
    public int getLen(Object obj) {
        try {
            if (obj instanceof String) {
                return ((String) obj).getBytes(filterDef.getEncoding()).length;
            } else if (obj instanceof byte[]) {
                return ((byte[]) obj).length;
            } else {
                return 0;
            }
        } catch (UnsupportedEncodingException e) {
            throw new InterfaceException("00403",
                    "Unsupported Encoding Exception",
                    e);
        }
    }

    /**
     * Counts array elements or list entries; any other object counts as 0.
     */
    public int getArrayLen(Object obj) {
        Class<?> clazz = obj.getClass();
        if (clazz.isArray()) {
            return Array.getLength(obj);
        } else if (obj instanceof List) {
            return ((List<?>) obj).size();
        } else {
            return 0;
        }
    }

    @Override
    public void setElPaser(AbstractEL elParser) {
        this.elParser = elParser;
    }

    public String getExternErrorDesc(String errorcodeid) {
        // The key is "<interface id>.<error code id>" looked up in the bundle for the interface's
        // language; ResourceBundle.getString throws MissingResourceException when the key is
        // absent.
        ResourceBundle resb = LocaleUtil.getLocaleByLanguage(context.getInterfaceDef().getLanguage());
        String interfaceid_errorcodeid = context.getInterfaceDef().getId() + "." + errorcodeid;
        return resb.getString(interfaceid_errorcodeid);
    }

    protected String getType() throws InterfaceException {
        // Lowercased, so comparisons made through this method accept "IN" as well as "in".
        String type = filterDef.getType();
        return type.toLowerCase();
    }

    public String getAesBysid(String sid) throws Exception {
        // Returns a newly generated AES key from AESCoder.initKey as Base64 text; the Base64
        // characters are ASCII, so the byte round trip keeps them as they are.
        String key = Base64.encodeBase64String(AESCoder.initKey());
        byte[] data = key.getBytes();

        return new String(data, "UTF-8");
    }

    public String[] getSplitLine(String regex) {
        // Splits only the first CRLF-terminated line of the context object: "a|b\r\nc" with regex
        // "\\|" gives [a, b]. A non-String object fails with 00407.
        Object obj = context.getObject();
        if (!(obj instanceof String)) {
            throw new InterfaceException("00407", "context object is not a String");
        }
        String str = obj.toString();
        return str.split("\r\n")[0].split(regex);
    }

    public int getArgSize() {
        Object[] objs = context.getResource().getTransArgs();
        // No transaction arguments counts as 0.
        if (objs == null) {
            return 0;
        }
        return objs.length;
    }

    /**
     * tblName=表名，cnt=表名，nam=表中字段，val=表中字段，stp=表中字段
     *
     * @param tblName
     * @param cnt
     * @param nam
     * @param val
     * @param stp
     * @return
     */
    public Object getCNTinr(String tblName, String cnt, String nam, String val,
                            String stp) {
        synchronized (lock) {//解决插入分配时使用synchronized进行同步
            logger.info(context, "Excute sqlConnection of dbCounter.");
            try {
                JdbcExecutor executor = null;
                tblName = tblName.toLowerCase();
                Connection c = context.getResource().getCntConnection();

                executor = new JdbcExecutor(context, c);
                Object[] row = queryFirstRow(c, "SELECT " + val + ", " + stp + " FROM "
                        + cnt + " WHERE " + nam + " = ? FOR UPDATE", tblName);
                if (row == null) {
                    updateWithParams(c, "INSERT INTO " + cnt + "(" + nam + ","
                            + val + "," + stp + ")" + " VALUES(?,2,1)", tblName);
                    executor.commit();
                    return 1;
                } else {
                    String produceName = executor.getProductName();
                    produceName = produceName.toUpperCase();
                    // Column names are uppercased for databases other than MySQL and PostgreSQL;
                    // by this point the SELECT has already run, so only the UPDATE uses the
                    // changed names.
                    if (!produceName.equals("MYSQL") && !produceName.equals("POSTGRESQL")) {
                        val = val.toUpperCase();
                        stp = stp.toUpperCase();
                    }

                    Object current = row[0];
                    int newval = Integer.valueOf(current.toString())
                            + Integer.valueOf(row[1].toString());
                    logger.info(context, "newval=" + newval);
                    String sql = "UPDATE  " + cnt + " SET  " + val + " = ?"
                            + " WHERE " + nam + " = ?";
                    logger.info(context, "getCNT inr sql=" + sql);
                    updateWithParams(c, sql, newval, tblName);
                    executor.commit();
                    logger.info(context, "Cnt Instance:" + current.getClass());
                    if (current instanceof Integer) {
                        return current;
                    }
                    return Integer.valueOf(current.toString());
                }

            } catch (SQLException e) {
                throw new InterfaceException("10011", "sql connection error:", e);
            }
        }
    }

    /**
     * tblName=表名，cnt=表名，nam=表中字段，val=表中字段，stp=表中字段
     *
     * @param tblName
     * @param cnt
     * @param nam
     * @param val
     * @param stp
     * @return
     */
    public Object getCNTinr1(String tblName, String cnt, String nam, String val,
                             String stp) {
        synchronized (lock) {//解决插入分配时使用synchronized进行同步
            logger.info(context, "Excute sqlConnection of dbCounter.");
            try {
                JdbcExecutor executor = null;
                tblName = tblName.toUpperCase();
                Connection c = context.getResource().getCntConnection();

                executor = new JdbcExecutor(context, c);
                Object[] row = queryFirstRow(c, "SELECT " + val + ", " + stp + " FROM "
                        + cnt + " WHERE " + nam + " = ? FOR UPDATE", tblName);
                if (row == null) {
                    updateWithParams(c, "INSERT INTO " + cnt + "(" + nam + ","
                            + val + "," + stp + ")" + " VALUES(?,2,1)", tblName);
                    executor.commit();
                    return 1;
                } else {
                    String produceName = executor.getProductName();
                    produceName = produceName.toUpperCase();
                    if (!produceName.equals("MYSQL")) {
                        val = val.toUpperCase();
                        stp = stp.toUpperCase();
                    }

                    Object current = row[0];
                    int newval = Integer.valueOf(current.toString())
                            + Integer.valueOf(row[1].toString());
                    logger.info(context, "newval=" + newval);
                    String sql = "UPDATE  " + cnt + " SET  " + val + " = ?"
                            + " WHERE " + nam + " = ?";
                    logger.info(context, "getCNT inr sql=" + sql);
                    updateWithParams(c, sql, newval, tblName);
                    executor.commit();
                    logger.info(context, "Cnt Instance:" + current.getClass());
                    if (current instanceof Integer) {
                        return current;
                    }
                    return Integer.valueOf(current.toString());
                }

            } catch (SQLException e) {
                throw new InterfaceException("10011", "sql connection error:", e);
            }
        }
    }


    /**
     * Same counter scheme on a SQLite connection opened by Sqlite_OP for the given name, using the
     * fixed table CNT. A new row returns "00000001"; otherwise the old value is returned
     * zero-padded to 8 digits, so 12 gives "00000012", which requires VAL to read back as an
     * integer type. The executor is closed in the finally block, and a close failure raises 00410.
     */
    public Object getInnerCNTinr(String tblName) {
        synchronized (lock) {//解决插入分配时使用synchronized进行同步
            JdbcExecutor executor = null;
            tblName = tblName.toUpperCase();
            try {
                Connection conn = new Sqlite_OP().getConnection(tblName);
                executor = new JdbcExecutor(context, conn);
                Object[] row = queryFirstRow(conn, "SELECT VAL, STP FROM CNT WHERE NAM = ?", tblName);
                if (row == null) {
                    updateWithParams(conn, "INSERT INTO CNT(NAM,VAL,STP) VALUES(?,2,1)", tblName);
                    executor.commit();
                    return "00000001";
                } else {
                    int newval = Integer.valueOf(row[0].toString())
                            + Integer.valueOf(row[1].toString());
                    updateWithParams(conn, "UPDATE CNT SET VAL = ? WHERE NAM = ?", newval, tblName);
                    executor.commit();
                    return String.format("%08d", row[0]);
                }

            } catch (SQLException e) {
                throw new InterfaceException("00408", "sql connection error:", e);
            } finally {
                if (executor != null) {
                    try {
                        executor.close();
                    } catch (SQLException e) {
                        throw new InterfaceException("00410", "sql connection error:", e);
                    }
                }
            }
        }
    }

    //更新计数器
    public Object counter(String tblName) throws SQLException {
        // Uses 8 digits of zero padding.
        return counter(tblName, 8);
    }


    //更新计数器
    public Object counter(String tblName, int length) throws SQLException {
        // Allocates a value through an ICounterDef from the context's counter map; names
        // containing '*' use the "*" definition. The definition's query runs on an updatable
        // result set and the name is bound when the SQL has a '?'. With a second column as the
        // step, the first column is advanced by it when writable; beforeStep true returns the
        // value from before the step, false the value after. With no row, initSql runs and the
        // definition's value is returned. The result is zero-padded to length, so 42 with length 8
        // gives "00000042".
        synchronized (lock) {//解决插入分配时使用synchronized进行同步
            PreparedStatement ps = null;
            ResultSet rs = null;
            ICounterDef counterDef = null;
            int index = tblName.indexOf("*");
            if (index != -1) {
                counterDef = (ICounterDef) context.getCounterMap().get("*");
                tblName = tblName.substring(0, index) + tblName.substring(index, tblName.length());
            } else {
                counterDef = (ICounterDef) context.getCounterMap().get(tblName);
            }

            String sql = counterDef.getSql();
            String initSql = counterDef.getInitSql();
            long l = 0;
            Connection conn = context.getResource().getCntConnection();
            try {
                ps = conn.prepareStatement(sql,
                        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                if (sql.indexOf("?") != -1) {
                    ps.setString(1, tblName);
                }
                rs = ps.executeQuery();
                if (rs.next()) {
                    l = rs.getLong(1);
                    ResultSetMetaData metaData = rs.getMetaData();
                    if (metaData.getColumnCount() > 1) {
                        int i = rs.getInt(2);
                        if (metaData.isWritable(1)) {
                            rs.updateLong(1, l + i);
                            rs.updateRow();
                            conn.commit();
                        }
                        boolean beforeStep = counterDef.getBeforeStep();
                        if (!beforeStep) {
                            l += i;
                        }
                    }
                } else {
                    ps = conn.prepareStatement(initSql,
                            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                    // Whether to bind the name is decided by the main SQL, not by initSql, so both
                    // statements must agree on the placeholder.
                    if (sql.indexOf("?") != -1) {
                        ps.setString(1, tblName);
                    }
                    ps.executeUpdate();
                    conn.commit();
                    l = Long.parseLong(counterDef.getValue());
                }

            } catch (SQLException e) {
                throw e;
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            }
            return StringUtil.repeat("0", length - String.valueOf(l).length()) + String.valueOf(l);
        }
    }

    public boolean validateLen(String s, int length) {
        // True only for a non-empty string whose character count equals length exactly.
        boolean isValidate = false;
        if (StringUtil.isEmpty(s)) {
            return isValidate;
        }

        if (s.length() == length) {
            isValidate = true;
        }

        return isValidate;
    }

    /**
     * Looks up the DSP text for the trimmed system and code in table COD of the named SQLite
     * database; returns null when no row matches.
     */
    public Object getInnerCodDsp(String dbname, String system, String code) {
        logger.info(context, "getInnerCod Param values=" + code);
        JdbcExecutor executor = null;
        Object[] row = null;
        try {
            Connection conn = new Sqlite_OP().getConnection(dbname);
            executor = new JdbcExecutor(context, conn);
            row = queryFirstRow(conn, "SELECT DSP FROM COD WHERE SYS = ? AND COD = ?",
                    system.trim(), code.trim());
            if (row == null) {
                return null;
            } else {
                return row[0];
            }
        } catch (SQLException e) {
            throw new InterfaceException("00409", "sql commit error:", e);
        } finally {
            try {
                executor.close();
            } catch (SQLException e) {
                throw new InterfaceException("00410", "sql connection error:", e);
            }
        }
    }

    /**
     * Binds the parameters 1-based in order and returns the first row's columns as an array, or
     * null when the query returns no rows; the result set and statement are closed in every case.
     */
    private Object[] queryFirstRow(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = null;
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            int count = rs.getMetaData().getColumnCount();
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++) {
                row[i] = rs.getObject(i + 1);
            }
            return row;
        } finally {
            if (rs != null) {
                rs.close();
            }
            ps.close();
        }
    }

    /**
     * Binds the parameters 1-based, runs the update and returns the affected row count, closing
     * the statement afterwards.
     */
    private int updateWithParams(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Scans plain files in base whose names start with pre; the text after pre, up to the last
     * '.', must be exactly 8 digits. These are compared as integers, which matches chronological
     * order for yyyyMMdd, and the largest is returned, or "" when NumberUtil.getMax reports -1.
     */
    public static String getIBSLatestFileDate(String base, String pre) {
        File baseFile = new File(base);
        File[] files = baseFile.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                if (!pathname.isDirectory()) {
                    if (pathname.getName().startsWith(pre)) {
                        return true;
                    }
                }
                return false;
            }
        });
        List<Integer> dateList = new ArrayList<Integer>();
        String filename = null;
        for (File file : files) {
            filename = file.getName();
            int indexUnderline = filename.indexOf(pre);
            int indexSuffix = filename.lastIndexOf(".");
            String date = filename.substring(indexUnderline + pre.length());
            if (-1 != indexSuffix) {
                date = filename.substring(indexUnderline + pre.length(),
                        indexSuffix);
            }
            boolean isMatcher = date.matches("[0-9]{4}[0-9]{2}[0-9]{2}");
            if (isMatcher) {
                dateList.add(Integer.parseInt(date));
            }
        }

        int[] dateArray = new int[dateList.size()];
        for (int i = 0; i < dateList.size(); i++) {
            dateArray[i] = dateList.get(i);
        }
        int max = NumberUtil.getMax(dateArray);
        if (max == -1)
            return "";
        return String.valueOf(max);

    }

    /**
     * 遍历日终日归档目录 找到最新账务日期
     *
     */
    public String getLatestFileName(String smrt, String arc) {
        List<Integer> alldayTypeList = new ArrayList<Integer>();
        File smrtFile = new File(smrt);
        String[] fileNames = smrtFile.list();

        for (String subFileName : fileNames) {
            boolean isMatcher = subFileName.matches("[0-9]{4}[0-9]{2}[0-9]{2}");
            if (isMatcher && !arc.equals(subFileName)) {
                alldayTypeList.add(Integer.parseInt(subFileName));
            }
        }

        int[] dateArray = new int[alldayTypeList.size()];
        for (int i = 0; i < alldayTypeList.size(); i++) {
            dateArray[i] = alldayTypeList.get(i);
        }
        int max = NumberUtil.getMax(dateArray);

        if (max == -1)
            return null;
        return String.valueOf(max);
    }

    public Object getEnum(String classname, String value) {
        // Resolves the enum constant through the class's static valueOf; any failure, including an
        // unknown name, is reported as 00421.
        try {
            Class<?> clazz = Class.forName(classname);
            return MethodUtils.invokeStaticMethod(clazz, "valueOf", value);
        } catch (Exception e) {
            throw new InterfaceException("00421", "get enum [" + value + "] error", e);
        }
    }

    public String getXmlBindValue(JAXBElement<String> element) {
        return element.getValue();
    }

    public Object invokeStaticMethod(String classname, String methodname, Object[] objects) {
        try {
            Class<?> clazz = Class.forName(classname);
            // Each reflection failure maps to its own code: 00422 missing class, 00423 missing
            // method, 00424 access, 00425 exception thrown by the target.
            Object ret = MethodUtils.invokeStaticMethod(clazz, methodname, objects);
            return ret;
        } catch (IllegalAccessException e) {
            throw new InterfaceException("00424", "create instance error.", e);
        } catch (ClassNotFoundException e) {
            throw new InterfaceException("00422", "class [" + classname
                    + "] not found.",
                    e);
        } catch (NoSuchMethodException e) {
            throw new InterfaceException("00423", "invoke method ["
                    + methodname + "]" + "error,no such method.",
                    e);
        } catch (InvocationTargetException e) {
            throw new InterfaceException("00425", "invoke method error.",
                    e);
        }
    }

    /**
     * 根据类实例获取field的值
     *
     * @param clazz
     * @param name
     * @return
     */
    public Object getReflectField(Class<?> clazz, String name) {
        // A null target object reads a static field.
        return getReflectField(clazz, name, null);
    }

    /**
     * 根据类实例获取field的值
     *
     * @param clazz
     * @param name
     * @return
     */
    public Object getReflectField(Class<?> clazz, String name, Object o) {
        try {
            // getDeclaredField finds only fields declared on this class, not inherited ones, and
            // with no setAccessible call a non-public field is reported as 00426.
            Field field = clazz.getDeclaredField(name);
            return field.get(o);
        } catch (SecurityException e) {
            throw new InterfaceException("00426", "field [" + name + "] is not accessable.", e);
        } catch (NoSuchFieldException e) {
            throw new InterfaceException("00427", "field [" + clazz + "] not found.", e);
        } catch (IllegalArgumentException e) {
            throw new InterfaceException("00428", "illegal argument.", e);
        } catch (IllegalAccessException e) {
            throw new InterfaceException("00426", "field [" + name + "] is not accessable.", e);
        }
    }

    public Object getReflectField(String classname, String name) {
        return getReflectField(classname, name, null);
    }

    public Object getReflectField(String classname, String name, Object o) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(classname);
            return getReflectField(clazz, name, o);
        } catch (ClassNotFoundException e) {
            throw new InterfaceException("00422", "class [" + classname
                    + "] not found.",
                    e);
        }
    }

    /**
     * 带参数的构造方法
     *
     * @param classname
     * @param objects
     * @return
     */
    public Object getConstructInstance(String classname, Object[] objects) {
        try {
            // 创建实例
            Class<?> clazz = Class.forName(classname);
            // ConstructorUtils chooses the constructor whose parameter types fit the given
            // arguments.
            return ConstructorUtils.invokeConstructor(clazz, objects);
        } catch (ClassNotFoundException e) {
            throw new InterfaceException("00422", "class [" + classname
                    + "] not found.",
                    e);
        } catch (Exception e) {
            throw new InterfaceException("00429", "deal constructor error.",
                    e);
        }
    }

    public Object invokeMethod(String classname, String methodname) {
        // A null argument array resolves to the String-classname overload, so a new instance is
        // created and its no-argument method invoked.
        return invokeMethod(classname, methodname, null);
    }

    public Object invokeMethod(Object instance, String methodname, Object[] objects) {
        try {
            // Invokes on an existing instance; MethodUtils matches the method by name and argument
            // types.
            return MethodUtils.invokeMethod(instance, methodname, objects);
        } catch (NoSuchMethodException e) {
            throw new InterfaceException("00423", "method [" + methodname
                    + "] not found in "
                    + instance.getClass(),
                    e);
        } catch (IllegalAccessException e) {
            throw new InterfaceException("00424", "method is not accessable.",
                    e);
        } catch (InvocationTargetException e) {
            throw new InterfaceException("00425",
                    "invoke method " + methodname + "error.",
                    e);
        }
    }

    public Object invokeMethod(String classname, String methodname, Object[] objects) {
        Object classobj = null;
        try {
            // 创建实例
            classobj = Class.forName(classname).newInstance();
            logger.debug(context, "create instace of [" + classname + "] success.");
            Object retObj = MethodUtils.invokeMethod(classobj, methodname, objects);
            logger.debug(context, "invoke method [" + methodname + "] success.");
            return retObj;
        } catch (InstantiationException e) {
            throw new InterfaceException("00429", "create instance error.", e);
        } catch (IllegalAccessException e) {
            throw new InterfaceException("00424", "create instance error.", e);
        } catch (ClassNotFoundException e) {
            throw new InterfaceException("00422", "class [" + classname
                    + "] not found.",
                    e);
        } catch (NoSuchMethodException e) {
            throw new InterfaceException("00423", "invoke method ["
                    + methodname + "]" + "error,no such method.",
                    e);
        } catch (InvocationTargetException e) {
            throw new InterfaceException("00425", "invoke method error.",
                    e);
        }
    }

    public int size(Object obj) {
        return getArrayLen(obj);
    }

    public int length(Object obj) {
        return getLen(obj);
    }

    /**
     * 修正对象类型为同一类型的对象
     */
    public Object[] fixArrayToType(Object[] objects) {
        // If every non-null element has the first element's class, the elements are copied into an
        // array of that class, so an Object[] of Strings becomes a String[]; mixed classes return
        // the input as is. The first element must be non-null.
        Class<?> type = objects[0].getClass();
        boolean allTypeSame = true;
        for (int i = 1; i < objects.length; i++) {
            if (objects[i] != null && !objects[i].getClass().equals(type)) {
                allTypeSame = false;
                break;
            }
        }
        if (allTypeSame) {
            Object[] objs = (Object[]) Array.newInstance(type, objects.length);
            System.arraycopy(objects, 0, objs, 0, objects.length);
            return objs;
        } else {
            return objects;
        }
    }

    /**
     * 删除相同的元素
     *
     * @param objects
     * @return
     */
    public Object[] deleteSameElement(Object[] objects) {
        // LinkedHashMap keeps first occurrences in their original order, with equality by equals
        // and hashCode: [a, b, a] gives [a, b], and the result is sized to the distinct count.
        Map<Object, String> map = new LinkedHashMap<Object, String>();
        for (int i = 0; i < objects.length; i++) {
            if (!map.containsKey(objects[i])) {
                map.put(objects[i], "");
            }
        }
        Iterator<Object> it = map.keySet().iterator();
        Object[] objs = new Object[map.size()];
        for (int i = 0; i < objects.length; i++) {
            if (it.hasNext()) {
                objs[i] = it.next();
            }
        }
        return objs;
    }

    /**
     * 判断时间段是否连续,并且第二个时间段不能在第一个时间段之内
     * 【0】【1】【2】【3】 beg 【0】 end【1】
     * 【0】【1】【2】【3】 beg 【1】 end【2】
     * 【0】【1】【2】【3】 beg 【2】 end【3】
     *
     * @param begDates
     * @param endDates
     */
    public boolean isDatesSequential(Date[] begDates, Date[] endDates) {
        // Arrays of different lengths are never sequential; zero or one period counts as
        // sequential.
        if (begDates.length != endDates.length) {
            return false;
        }
        try {
            for (int i = 0; i < begDates.length; i++) {
                // Truncates every date to its day through a yyyyMMdd format-and-parse round trip;
                // this overwrites the caller's arrays in place.
                begDates[i] = DateUtil.formatAndParseDate(begDates[i], "yyyyMMdd");
                endDates[i] = DateUtil.formatAndParseDate(endDates[i], "yyyyMMdd");
            }
        } catch (ParseException e) {
            throw new InterfaceException("00404", "parse date error", e);
        }
        for (int i = 0; i < begDates.length - 1; i++) {
            // Each begin must fall exactly one day after the previous end: an end on day D
            // followed by a begin on D+1 passes, while a gap or an overlap fails. Milliseconds are
            // divided by 86,400,000 using integer division.
            long dayInteval = (begDates[i + 1].getTime() - endDates[i].getTime()) / (24 * 60 * 60 * 1000);
            if (dayInteval != 1) {
                return false;
            }
        }
        return true;
    }

    public String xmlvalidate(String xmlstr, String rootName, String ns, String xsdPath)
            throws DocumentException, ParserConfigurationException, SAXException {
        // Namespace and schema-location attributes are inserted right after the first occurrence
        // of rootName, so "<Doc>" becomes "<Doc xmlns=...  >" before validation against xsdPath.
        int index2 = xmlstr.indexOf(rootName) + rootName.length();
        StringBuilder sb = new StringBuilder(xmlstr.substring(0, index2));
        sb.append(" xmlns=\"" + ns + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\""
                + ns
                + " " + xsdPath + "\"  ");
        sb.append(xmlstr.substring(index2));
        XmlValidator xv = new XmlValidator();
        xv.validate(sb.toString(), xsdPath);
        // Returns "" when the document is valid, and otherwise the validator's collected error
        // text.
        return xv.validate(sb.toString(), xsdPath) ? "" : xv.getStrErrors();
    }

    /**
     * Supplies the raw value for a field that has an etag in an "in" filter; handleFieldDef then
     * converts, validates and stores it.
     */
    public abstract Object getFieldValue(IFieldDef fieldDef) throws Exception;

    public byte[] intToByteArray(int i) {
        return ByteUtil.intToBytes(i);
    }

    public Date getDateNow() {
        return new Date();
    }

    public String getSystemLineSeparator() {
        return System.getProperty("line.separator");
    }

    public void sleep(long time) throws InterruptedException {
        Thread.sleep(time);
    }

    public void sleep(int time) throws InterruptedException {
        Thread.sleep(time);
    }

    public int compare(Date date1, Date date2) {
        // Negative when date1 is earlier, 0 when equal, positive when later.
        int result = date1.compareTo(date2);
        return result;
    }

    /**
     * Scans a list of maps for resourceName equal to name + ".bpmn20.xml", so "leave" matches
     * "leave.bpmn20.xml", and returns that map's "id"; returns null when none matches.
     */
    public String getProcessDefineId(Object obj, String name) {
        List list = (List) obj;
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            Map map = (Map) object;
            String xmlName = name + ".bpmn20.xml";
            if (map.get("resourceName").equals(xmlName)) {
                return (String) map.get("id");
            }
        }
        return null;
    }

    public ISocketProxy getSocketProxy() {
        // The socket proxy is held on the resource, so it is shared with everything else that uses
        // the same context.
        return context.getResource().getSocketProxy();
    }

    public void setSocketProxy(ISocketProxy proxy) {
        context.getResource().setSocketProxy(proxy);
    }

    public static synchronized ExecutorService getExecutorService(String name) {
        // Creates a cached pool when the name is absent or its pool has been shut down, so a name
        // can be reused after closeExecutor.
        if (!executors.containsKey(name) || executors.get(name).isShutdown()) {
            ExecutorService pool = Executors.newCachedThreadPool();
            executors.put(name, pool);
        }
        return executors.get(name);
    }

    public void closeExecutor(String nam) throws InterruptedException {
        ExecutorService pool = executors.get(nam);
        // Stops new tasks, then polls once a second until running tasks finish, blocking the
        // caller for as long as that takes.
        pool.shutdown();
        while (!pool.isTerminated()) {
            Thread.sleep(1000);
        }
    }

    /**
     * @param moduid 通过moduid，获取此模板下的上送字段---用于循环获取下一个字段值的索引
     * @param bitmap 报文上的map图信息---取一个字节用于判断他的second有多少个flg。如果有两个循环两次
     * @return
     */
    public int findNext(String moduid, byte[] bitmap) {
        int len = 0;
        IModuleDef moduleDef = (IModuleDef) context.getModulesMap().get(moduid);
        String bitInfo = "";
        for (int i = 0; i < bitmap.length; i++) {
            bitInfo += ByteUtil.byte2bits(bitmap[i]);
        }
        Map<String, IFieldDef> mapdef = moduleDef.getMap();
        for (int i = 0; i < bitInfo.length(); i++) {
            String t = String.valueOf(bitInfo.charAt(i));
            if (t.equals("1")) {
                IFieldDef dstField = mapdef.get(i + "");
                String type = dstField.getType();
                String size = dstField.getSize();
                if (type.equals("vrString") || type.equals("bit")) {
                    len += Integer.parseInt(size);
                }
            }
        }
        return (len % 8 == 0 ? len / 8 : len / 8 + 1);
    }

    /**
     * Returns the byte length of the data area. "bit" fields consume size bits of next; "vrString"
     * reads its length as the next size bits in binary, so size 8 with bits 00000101 adds 5;
     * "fxString" adds its size directly.
     */
    public int findNext(String moduid, byte[] bitmap, byte[] next) {
        int len = 0;
        IModuleDef moduleDef = (IModuleDef) context.getModulesMap().get(moduid);
        String bitInfo = "";
        String nextinfo = "";
        for (int i = 0; i < bitmap.length; i++) {
            bitInfo += ByteUtil.byte2bits(bitmap[i]);
        }

        for (int i = 0; i < next.length; i++) {
            nextinfo += ByteUtil.byte2bits(next[i]);
        }

        for (int i = 0; i < bitInfo.length(); i++) {
            String t = String.valueOf(bitInfo.charAt(i));
            if (t.equals("1")) {
                IFieldDef dstField = (IFieldDef) moduleDef.getMap().get(i + "");
                String type = dstField.getType();
                int size = Integer.parseInt(dstField.getSize());
                if (type.equals("bit")) {
                    nextinfo = nextinfo.substring(size);
                } else if (type.equals("vrString")) {
                    String temp = nextinfo.substring(0, size);
                    len += Integer.valueOf(temp, 2);
                    nextinfo = nextinfo.substring(size);
                } else if (type.equals("fxString")) {
                    len += size;
                }
            }
        }

        return len;
    }

    /**
     * Walks the bitmap as findNext does, filling a map keyed by each field's etag: "bit" stores
     * the binary number read from next, while "vrString" and "fxString" copy their bytes from
     * infos at a running offset.
     */
    public Map<String, Object> getInfo(String moduid, byte[] bitmap, byte[] next, byte[] infos) {
        Map<String, Object> map = new HashMap<String, Object>();
        int offset = 0;
        IModuleDef moduleDef = (IModuleDef) context.getModulesMap().get(moduid);
        String bitInfo = "";
        String nextinfo = "";
        for (int i = 0; i < bitmap.length; i++) {
            bitInfo += ByteUtil.byte2bits(bitmap[i]);
        }

        for (int i = 0; i < next.length; i++) {
            nextinfo += ByteUtil.byte2bits(next[i]);
        }

        for (int i = 0; i < bitInfo.length(); i++) {
            String t = String.valueOf(bitInfo.charAt(i));
            if (t.equals("1")) {
                IFieldDef dstField = (IFieldDef) moduleDef.getMap().get(i + "");
                String type = dstField.getType();
                String etag = dstField.getEtag();
                int size = Integer.parseInt(dstField.getSize());
                if (type.equals("bit")) {
                    String temp = nextinfo.substring(0, size);
                    map.put(etag, Integer.valueOf(temp, 2));//二进制转十进制
                    nextinfo = nextinfo.substring(size);
                } else if (type.equals("vrString")) {
                    String temp = nextinfo.substring(0, size);
                    int len = Integer.valueOf(temp, 2);
                    byte[] buffer = new byte[len];
                    // Each string is copied from the current offset, and the offset then advances
                    // by the copied length, so fields must appear in infos in bitmap order.
                    System.arraycopy(infos, offset, buffer, 0, len);
                    // new String uses the platform default charset, not the filter encoding.
                    map.put(etag, new String(buffer));
                    offset += len;
                    nextinfo = nextinfo.substring(size);
                } else if (type.equals("fxString")) {
                    byte[] buffer = new byte[size];
                    System.arraycopy(infos, offset, buffer, 0, size);
                    map.put(etag, new String(buffer));
                    offset += size;
                }
            }
        }

        return map;
    }

    public boolean isFlag(byte[] bitmap) {
        // Checks only the first bit of the first byte.
        byte b = bitmap[0];
        String s = ByteUtil.byte2bits(b);
        if (s.startsWith("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 合并日期和时间
     */
    public Date combineDate(XMLGregorianCalendar date, String pattern1,
                            String time, String pattern2) {
        // Without a time only the date is converted; otherwise the date is formatted with
        // pattern1, the time is appended, and the result is parsed with pattern1 + pattern2, for
        // example "yyyyMMdd" + "HHmmss".
        if (StringUtil.isEmpty(time)) {
            return DateUtil.parseDate(date);
        }
        String date1 = formatDate(date, pattern1);
        return formatDate(date1 + time, pattern1 + pattern2);
    }

    public String formatDate(XMLGregorianCalendar xgc, String pattern) {
        Date date = DateUtil.parseDate(xgc);
        return DateUtil.format(date, pattern);
    }

    /**
     * 按指定格式解析日期字符串
     */
    public Date formatDate(String date, String pattern) {
        try {
            return DateUtil.parseDate(date, pattern);
        } catch (ParseException e) {
            // Parse failures are reported as 00004.
            throw new InterfaceException("00004", "parse date error", e);
        }
    }

    public String createRandomNumStr(int num) {
        // Formats Math.random with num decimals and drops the leading "0." and its separator, so
        // num 4 turns 0.3821 into "3821".
        String str = String.format("%." + num + "f", Math.random());
        return str.substring(2);
    }

    public Object getFutureValue(Future<Object> future) {
        try {
            // Blocks until the task completes; any failure, including an interrupt, becomes 00035.
            return future.get();
        } catch (Exception e) {
            throw new InterfaceException("00035", "get future value error.", e);
        }
    }

    /**
     * 特殊字符需要转义
     *
     * @param str
     * @param regex
     * @return
     */
    public String[] splitString(String str, String regex) {
        int length = regex.length();
        String newRegex = "";
        for (int i = 0; i < length; i++) {
            char c = regex.charAt(i);
            // Escapes '.', '|', '+' and '*' and a trailing backslash, so that the separator is
            // split on as literal text: "." becomes "\\.".
            if (c == '.' || c == '|' || c == '+' || c == '*' || (c == '\\' && (i + 1 == length))) {
                newRegex += "\\";
            }
            newRegex += c;
        }
        return StringUtil.split(newRegex, str);
    }

    public Object valFilter(Object val, IFieldDef objdef, Context context) {
        // The raw value is stored under the definition's tag first, so the value expression below
        // can refer to it by that name.
        context.addVariable(null, objdef.getTag(), val);
        if (!StringUtil.isEmpty(objdef.getValue())) {
            Object[] objs = dealArguments(objdef.getAuguments());
            val = context.getElParser().getExPression(context, objdef.getValue(), objs);
        }
        if (!StringUtil.isEmpty(objdef.getType())) {
            val = dealValueByType(val, objdef.getType());
        }
        return val;
    }

    public void setCallOutput(int seq) {
        Map<String, Object> out = context.getOutputMap();
        for (String key : out.keySet()) {
            // Each output entry is copied into transaction scope with the sequence appended: key
            // "amt" with seq 2 becomes "amt_2". The output map is then cleared so the next call
            // starts empty.
            context.addVariable("transaction", key + "_" + seq, out.get(key));
        }
        context.getOutputMap().clear();
    }

    public Map<String, Object> getVariableMap() {
        return context.getVariableMap();
    }

    public void socketconnect(String ip, int port, int sleeptime) {
        ISocketProxy socketProxy = null;
        // Retries until a connection succeeds: after an unknown host it waits sleeptime ms, after
        // another IOException it waits 1000 ms, and a proxy that was built but is not connected is
        // retried at once.
        while (true) {
            try {
                socketProxy = new SocketProxy(new InetSocketAddress(
                        ip, port), 0, 0, getFilterDef()
                        .getEncoding(), context);
                if (socketProxy.isConnected()) {
                    context.getResource().setSocketProxy(socketProxy);
                    return;
                }
            } catch (UnknownHostException e) {
                try {
                    logger.error(context, "socket connect failed ");
                    logger.error(context, e);
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            } catch (IOException e) {
                try {
                    logger.error(context, "socket connect failed ");
                    logger.error(context, e);
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
    }

    public String exchangeStr(String rawstr) {
        // A "0x" prefix means hex text, which is decoded to bytes and read with the default
        // charset; otherwise the escape texts \r, \n and \t become the matching control
        // characters.
        if (rawstr.startsWith("0x")) {
            rawstr = new String(CommonFunctionUtils.parseHexStr2Byte(rawstr.replace("0x", "")));
        } else {
            rawstr = rawstr.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t");
        }
        return rawstr;
    }
}
