/*
 * Holds id-to-receipt strings in one static map shared by all callers, each wrapped in a MsgStore
 * that records when it was added. Loading the class builds the singleton, whose constructor starts
 * a background thread that about every ten seconds evicts entries older than
 * BILL_DUPLICATE_GARBAGE_TIME milliseconds.
 */
package com.test.gcb.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class MsgStore {
	private static ConcurrentHashMap<String,MsgStore> billqueue = new ConcurrentHashMap<String,MsgStore>();
	/**
	 * billqueue is declared above so that it exists before this constructor starts the cleaner
	 * that reads it.
	 */
	private static MsgStore bill = new MsgStore(true);
	private String id="";
	private long inT=0;
	private String receipt="";
	static Logger log = Logger.getLogger(MsgStore.class);
	
	// Only the singleton starts the cleaner thread; queued entries do not.
	private MsgStore(boolean startCleaner){
		if(startCleaner){
			new BackRunner();
		}
	}
	  
	public static MsgStore getInstance(){
		return bill;
	}
	  
	/**
	 * Adding an existing id replaces its receipt and restarts its age.
	 */
	public  void add(String id, String receipt){
		MsgStore msg = new MsgStore(false);
		msg.setId(id);
		msg.setReceipt(receipt);
		msg.setInT(System.currentTimeMillis()) ;
		billqueue.put(id, msg);
	}
	
	/**
	 * An unknown or evicted id yields "", the same as a stored empty receipt.
	 */
	public  String get(String id){
		String rec="";
		try{
			MsgStore ms = billqueue.get(id);
			if(ms != null){
				rec = ms.getReceipt();
			}
		}catch(Exception e)
		{e.printStackTrace(System.out);}
		
		return rec;
		
	}
	  
	public  boolean delete(String id){
		boolean rec=false; 
		try{
			MsgStore ms = billqueue.get(id);
			if(ms != null){
				billqueue.remove(id);
					rec = true;
			}
		}catch(Exception e)
		{e.printStackTrace(System.out);}
			
		return rec; 
		
	}
		
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public long getInT() {
		return inT;
	}

	public void setInT(long inT) {
		this.inT = inT;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	public  class BackRunner extends Thread{

		public BackRunner(){
			this.start();
		}

		public void run(){
			while(true){
				clean();
			}
		}
			
		public void clean(){
			// The limit is reread on each pass, so property changes apply without restart; a
			// missing or unparsable value falls back to 90000 ms.
			long traxGarbageTme = 90000;
			try{
				String ti = Utils.property.getProperty("BILL_DUPLICATE_GARBAGE_TIME");
				traxGarbageTme = Long. parseLong(ti);
			}catch(Exception e){
				e.printStackTrace(System.out);
				traxGarbageTme = 90000;
			}
			try{
				ConcurrentHashMap sess = MsgStore.billqueue;
				Iterator it = sess.entrySet().iterator();
				while(it.hasNext()){
				    Map.Entry entry = (Map.Entry) it.next();
				    String key = (String) entry.getKey();
				    MsgStore session = (MsgStore) entry.getValue();
				    long curTme = System.currentTimeMillis();
				    long msgTme = session.getInT();
				    long lag  = curTme - msgTme;
				    // With the default limit, an entry added at time 0 goes on the first pass
				    // after 90000 ms, so it can live about 100 seconds; the weakly consistent
				    // iterator allows removal mid-loop.
				    if(lag > traxGarbageTme){
				    	log.info("->Removing ["+key+"] From Duplicate Check Queue");
				    	MsgStore.billqueue.remove(key);
				    }
				}
				Thread.sleep(10000);
			}catch(Exception e){e.printStackTrace(System.out);}
		}
	}
}
