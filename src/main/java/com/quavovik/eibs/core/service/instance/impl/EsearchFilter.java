/*
 * Runs search, insert, delete and update calls against Elasticsearch through an
 * ElasticSearchHandler taken from the context object. Each field's etag evaluates to a SQL-like
 * statement. For SELECT, packField turns the field's arguments into a bool query with sorting and
 * paging, then stores the hit list as the new context object; getFieldValue handles INSERT,
 * DELETE, UPDATE and COMMIT. Both close the handler when the statement is CLOSE, and both read es,
 * so execute must assign it before they run.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.model.IArgumentDef;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.esearch.ElasticSearchHandler;
import com.quavovik.eibs.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class EsearchFilter extends AbsFilter{
	/**
	 * Null until execute copies it from the context object.
	 */
	ElasticSearchHandler es=null;
	@Override
	public void execute(Context context) {
		context.setCurrentInstance(this);
		es=(ElasticSearchHandler) context.getObject();
		
		super.execute(context);
		
	}
	protected void packField(IFieldDef fieldDef, Object fieldValue) {
		List<Map<String,Object>> datas=null;
		String sql = (String) elParser.getExPression(context, fieldDef.getEtag(), null);
		if(sql.toUpperCase().startsWith("SELECT")){
			
			// Worked example: 'SELECT a,b FROM shop.item' becomes ' a b FROM shop.item' after the
			// next step, and splitting on spaces while dropping blanks gives [a, b, FROM,
			// shop.item].
			sql=sql.trim().substring("SELECT".length());
			sql=sql.replaceAll(",", " ");
			String[] strs=sql.split(" ");
			List<String> list=new ArrayList<String>();
			for(int i=0;i<strs.length;i++){
				if(!strs[i].trim().equals("")) list.add(strs[i]);
			}
			
			int index=list.size()-1;
			String databasename=null;
			String type=null;
			// The last token must be index.type, and infos[1] throws if there is no dot; here shop
			// is the index and item the type.
			String[] infos=(list.get(index)).split("\\.");
			databasename=infos[0];
			type=infos[1];
			// Drops the index.type token and then the token before it, taken to be FROM, which
			// leaves [a, b] as the field list passed to searcher.
			list.remove(list.get(index));
			list.remove(list.size()-1);
			
			SearchRequestBuilder searchbuilder = es.getClient().prepareSearch(databasename).setTypes(type);
			
			//查询条件
			
			QueryBuilder matchall=QueryBuilders.matchAllQuery();
			searchbuilder.setQuery(matchall);
			
			
			Map<String,Object> map=new HashMap<String,Object>();
			List<IArgumentDef> args=fieldDef.getAuguments();
			BoolQueryBuilder bq = QueryBuilders.boolQuery();
			String[] sorts=null;
			String[] ranges=null;
			// Each argument's description picks a clause by its prefix, and its value supplies the
			// operand; TERM, RANGE, FILTER and MATCH are skipped when the value is null or blank,
			// so optional criteria can stay empty.
			for(int i=0;i<args.size();i++){
				IArgumentDef argumentDef=args.get(i);
				String desp=(String) elParser.getExPression(context, argumentDef.getDescription(), null);
				Object value=elParser.getExPression(context, argumentDef.getValue(), null);
				QueryBuilder queryBuilder=null;
				if(desp.toUpperCase().startsWith("TERM")){
					// 单查询条件
					if(value!=null&&!String.valueOf(value).trim().equals("")){
						// Description TERM:status with value 1 adds a required term query
						// status=1.
						String tag=desp.split(":")[1].trim();
						queryBuilder=QueryBuilders.termQuery(tag, value);
						bq=bq.must(queryBuilder);
					}
				}else if(desp.toUpperCase().startsWith("RANGE")){
					if(value!=null&&!String.valueOf(value).trim().equals("")){
						// A value such as '0,20' is kept as from,size and applied once all
						// arguments are read.
						ranges=String.valueOf(value).split(",");
					}
				}else if(desp.toUpperCase().startsWith("FILTER")){
					if(value!=null&&!String.valueOf(value).trim().equals("")){
						String tag=desp.split(":")[1].trim();
						String[] filters=String.valueOf(value).split(",");
						// Description FILTER:price with value '10,99' adds a required range on
						// price from 10 to 99; the value needs both parts.
						queryBuilder=QueryBuilders.rangeQuery(tag).from(filters[0]).to(filters[1]);
						bq=bq.must(queryBuilder);
					}
				}else if(desp.toUpperCase().startsWith("MATCH")){
					// multi-search
					// example: suid,fields 
					if(value!=null&&!String.valueOf(value).trim().equals("")){
						// Description MATCH:title,body searches the value across both fields as
						// one required multi-match query.
						String[] tags=desp.split(":")[1].trim().split(",");
						queryBuilder=QueryBuilders.multiMatchQuery(value, tags);
						bq=bq.must(queryBuilder);
					}
				}else if(desp.toUpperCase().startsWith("AND")) {
					
				}else if(desp.toUpperCase().startsWith("OR")) {
					
				}else if(desp.toUpperCase().startsWith("SORT")) {
					// node.DESC,node.ASC means the sort by
					sorts=desp.split(":")[1].trim().split(",");
				}
			}
			 
			searchbuilder=searchbuilder.setQuery(bq);
			if(sorts!=null){
				for(int i=0;i<sorts.length;i++){
					// Each entry is field.ORDER: 'age.DESC' sorts age descending, and order text
					// not ending in DESC sorts ascending.
					String[] tmp=sorts[i].split("\\.");
					if(tmp[1].toUpperCase().endsWith("DESC")) {
						searchbuilder=searchbuilder.addSort(tmp[0], SortOrder.DESC);
					}else {
						searchbuilder=searchbuilder.addSort(tmp[0], SortOrder.ASC);
					}
				}
				
			}
			if(ranges!=null){
				// '0,20' gives from 0 and size 20, i.e. the first twenty hits.
				searchbuilder=searchbuilder.setFrom(Integer.parseInt(ranges[0])).setSize(Integer.parseInt(ranges[1])).setExplain(true);
			}
			
			 datas=es.searcher(list, searchbuilder);
			// Later filters receive the hit list instead of the handler.
			context.setObject(datas);
			System.out.println(datas.size());
					
			logger.debug(context, "查询结果为:"+datas);
		}
		if(sql.toUpperCase().trim().equals("CLOSE")) es.close();
	}
	public Object getFieldValue(IFieldDef fieldDef) {
		String sql = (String) elParser.getExPression(context, fieldDef.getEtag(), null);
		if(sql.toUpperCase().startsWith("INSERT")) {
			// For 'INSERT INTO shop.item (id,name,price)', the text before '(' is trimmed and its
			// last word, shop.item, gives index and type.
			String s=sql.substring(0,sql.indexOf("(")).trim();
			s=s.substring(s.lastIndexOf(" ")).trim();
			String databasename=null;
			String type=null;
			
			String[] infos=s.split("\\.");
			databasename=infos[0];
			type=infos[1];
			 
			List<IArgumentDef> args=fieldDef.getAuguments();
			IArgumentDef argumentDef=args.get(0);
			// The first argument's value is the document id; the remaining arguments supply field
			// values.
			String index=(String) elParser.getExPression(context, argumentDef.getValue(), null);			
			
			// Captures the text after the first '(' up to the next ')', here 'id,name,price'.
			String regex = "(?<=\\()[^\\)]+";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(sql);
			String jsondata=null;
			if (matcher.find()) {
				String fieldstr=matcher.group(0);
				logger.info(context, "es fields name: "+fieldstr);
				String[] fields=fieldstr.split(",");
				Map<String,Object> map=new HashMap<String,Object>();
				// Starts at 1, so the first listed name is paired with the id argument and
				// skipped; name i takes argument i's value, so arguments must follow the column
				// order.
				for(int i=1;i<fields.length;i++){
					IArgumentDef argdef=args.get(i);
					Object obj=elParser.getExPression(context, argdef.getValue(), null);
					map.put(fields[i], obj);
				}
				 jsondata=es.toJsonData(map);
			}
			es.createIndexResponse(databasename, type, index, jsondata);
			
		}
		if(sql.toUpperCase().startsWith("DELETE")) {
			
			List<IArgumentDef> args=fieldDef.getAuguments();
			IArgumentDef argumentDef=args.get(0);
			String id=(String) elParser.getExPression(context, argumentDef.getValue(), null);
			// Returns null without deleting when the first argument's id is empty.
			if(StringUtil.isEmpty(id)) return null;
			// The last space-separated word, e.g. shop.item in 'DELETE FROM shop.item', gives
			// index and type.
			String[] s=sql.substring(sql.lastIndexOf(" ")+1).trim().split("\\.");
			String indexname=s[0];
			String type=s[1];
			es.deleteByIndex(indexname, type, id);
			
		}
		if(sql.toUpperCase().startsWith("UPDATE")) {
			
			List<String[]> list=new ArrayList<String[]>();
			List<IArgumentDef> args=fieldDef.getAuguments();
			
			IArgumentDef argumentDef=args.get(0);
			String id=(String) elParser.getExPression(context, argumentDef.getValue(), null);
			if(StringUtil.isEmpty(id)) return null;
			
			String[] s=sql.substring(sql.lastIndexOf(" ")+1).trim().split("\\.");
			String indexname=s[0];
			String type=s[1];
			// Each argument after the id gives a [field name, new value] pair from its description
			// and value.
			for(int i=1;i<args.size();i++){
				String[] str=new String[2];
				str[0]=(String) elParser.getExPression(context, args.get(i).getDescription(), null);
				str[1]=(String) elParser.getExPression(context, args.get(i).getValue(), null);
				list.add(str);
			}
			try {
				// Failures are only printed, so the method still returns true.
				es.updatebyIndex(indexname, type, id, list);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		if(sql.toUpperCase().equals("COMMIT")) es.commit();
		if(sql.toUpperCase().trim().equals("CLOSE")) es.close();
		return true;
	}
	
}
