/*
 * Keeps one commons-dbcp pool per key for the whole JVM, built on first request from properties
 * named key plus _DBDRIVER, _DBUSER, _DBPWD, _DBURI and _MAXPOOL.
 */
package com.test.gcb.util;

import java.util.HashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class DataPipe {
	
	final static Logger logger = Logger.getLogger(DataPipe.class);
	
	static HashMap<String,DataSource> bds = new HashMap<String,DataSource>();
	
	/**
	 * Synchronized so two first callers cannot build two pools; if building throws, e.g. on a
	 * non-integer _MAXPOOL, nothing is cached and null is returned until a later call succeeds.
	 */
	public static synchronized DataSource setupDataSource(String jndi) {
    	try{
			if (bds.get(jndi) == null) {
		        BasicDataSource ds = new BasicDataSource();
		        ds.setDriverClassName(Utils.property.getProperty(jndi+"_DBDRIVER"));
		        ds.setUsername(Utils.property.getProperty(jndi+"_DBUSER"));
		        ds.setPassword(Utils.property.getProperty(jndi+"_DBPWD"));
		        ds.setUrl(Utils.property.getProperty(jndi+"_DBURI"));
		        ds.setMaxActive(Integer.parseInt(Utils.property.getProperty(jndi+"_MAXPOOL")));
		        bds.put(jndi, ds);
	        }
	    } catch (Exception e) {
			logger.error(e,e);
		}
       return bds.get(jndi);
    }
	
}
