/*
 * Holds the outcome of a driven method call: a success flag, a content object, a return code, a
 * description, two exception-handling flags and the cause exception, all set and read through
 * plain accessors with no checks.
 */
package com.quavovik.eibs.core.service;

/**
 * 
 * A facade class for the return value of the driven method  
 *
 */
public class ResultMsg {

	/**
	 * Defaults to true, so a ResultMsg made with the no-arg constructor reports success until
	 * setSuccess(false) is called.
	 */
	private boolean success = true;
    private Object content;
    private String returnCode;
    private String description;
    /**
     * Both flags start as false; their setters accept null, and the getters then return null.
     */
    private Boolean ignoredException = false;
    private Boolean toException = false;
    private Exception causeException;

    public ResultMsg(){
   	
    }
    
    public ResultMsg(boolean success) {
    	this.success = success;
    }
    
	public boolean isSuccess() {
		return success;
	}
	/**
	 * The Boolean argument is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setSuccess(Boolean success) {
		this.success = success;
	}
	public Boolean  isIgnoredException(){
		return ignoredException;
	}
    public void setIgnoredException(Boolean ignoredException){
    	this.ignoredException = ignoredException;
    }	
	public Boolean isToException() {
		return toException;
	}

	public void setToException(Boolean toException) {
		this.toException = toException;
	}
	public Exception getCauseException() {
		return causeException;
	}
	public void setCauseException(Exception causeException) {
		this.causeException = causeException;
	}
	public Object getContent() {
		return content;
	}
	public void setContent(Object content) {
		this.content = content;
	}
	
	public String getReturnCode() {
		return returnCode;
	}
	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
