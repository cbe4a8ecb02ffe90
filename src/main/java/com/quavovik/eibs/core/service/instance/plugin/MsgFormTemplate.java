/*
 * Picks, for each field definition, between the plain and the subfield-aware callback of a parse
 * or assemble filter. Callers supply the per-field logic, and this class only decides which path
 * applies: a field with one or more subfields goes to the extension callback, and any other field
 * goes to the plain one. getSubfields must return a list, never null.
 */
package com.quavovik.eibs.core.service.instance.plugin;

import com.quavovik.eibs.core.model.IFieldDef;

import java.util.List;

public class MsgFormTemplate {

    public Object getFieldValue(IFieldDef fieldDef, IMsgParseFilter callback){
        List<? extends IFieldDef> fields = fieldDef.getSubfields();
        if(fields.size()>0){
            return callback.extensionSubfieldParseMsg(fieldDef);
        }else {
            return callback.parseMsg(fieldDef);
        }
    }

    public void packField(IFieldDef fieldDef,Object o, IMsgAssembleFilter callback){
        List<? extends IFieldDef> fields = fieldDef.getSubfields();
        if(fields.size()>0){
            // For a field with subfields the value is passed on only when it is a List; any other
            // value, including null, is dropped and nothing is assembled.
            if(o instanceof List){
                callback.extensionSubfieldAssembleMsg(fieldDef, o);
            }
        }else {
            callback.assembelMsg(fieldDef,o);
        }
    }

    public interface IMsgParseFilter {
        Object parseMsg(IFieldDef fieldDef);
        Object  extensionSubfieldParseMsg(IFieldDef fieldDef);
    }

    public interface IMsgAssembleFilter {
        void assembelMsg(IFieldDef fieldDef,Object o);
        void extensionSubfieldAssembleMsg(IFieldDef fieldDef,Object o);
    }

}
