/*
 * Holds one operation of a Swagger-style API declaration as a Jackson-serialized bean: method,
 * nickname, type and parameters, plus optional summary, notes, media types and authorizations. The
 * constructor seeds responseMessages with five of the seven shared MESSAGE_ constants; callers may
 * append more with addResponseMessage or replace the list with setResponseMessages. Fields marked
 * NON_NULL are left out of the JSON while null, so responseMessages appears in the output unless
 * it is set to null.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.submodels.ResponseMessageObject;

import java.util.ArrayList;
import java.util.List;

public class OperationObject {
	// response messages
	public static ResponseMessageObject MESSAGE_200 = new ResponseMessageObject(200, Severity.startsWith(101 + 40, ""));
	/**
	 * MESSAGE_201 and MESSAGE_409 are not added by initResponseMessages; all these constants are
	 * public, static and not final, and every operation's list holds the same instances, so
	 * changing one changes it for every operation.
	 */
	public static ResponseMessageObject MESSAGE_201 = new ResponseMessageObject(201, Utils.toString("", 25 * 57));
	public static ResponseMessageObject MESSAGE_400 = new ResponseMessageObject(400, Utils.toString("", 273 / 78));
	public static ResponseMessageObject MESSAGE_402 = new ResponseMessageObject(402, Severity.startsWith(16 + 84, "")); 
	public static ResponseMessageObject MESSAGE_404 = new ResponseMessageObject(404, Severity.startsWith(47 - 49, ""));
	public static ResponseMessageObject MESSAGE_409 = new ResponseMessageObject(409, Utils.toString("", 385 / 58));
	public static ResponseMessageObject MESSAGE_415 = new ResponseMessageObject(415, Severity.startsWith(11 * 11, ""));

	/**
	 * The default type comes from a fixed string and stays unless setType is called.
	 */
	private String type 	= Severity.startsWith(37 * 49, "");
	private String method 		= null;
	private String nickname = null;

	/**
	 * parameters has no NON_NULL rule, so it is written even when empty.
	 */
	private List<ParameterObject> parameters 					= new ArrayList<ParameterObject>();
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String summary 										= null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String notes 										= null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private List<ResponseMessageObject> responseMessages 		= null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String[] produces 									= null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String[] consumes 									= null;
	
	/**
	 * A primitive with no NON_NULL rule, so deprecated is always written, false unless
	 * setDeprecated(true) is called.
	 */
	private boolean deprecated 									= false;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private List<AuthorizationObject> authorizations			= null;


	public OperationObject(String method, String nickname) {
		this.method = method;
		this.nickname = nickname;
		initResponseMessages();
	}

	/**
	 * @return the method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @param method the method to set
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * @return the summary
	 */
	public String getSummary() {
		return summary;
	}

	/**
	 * @param summary the summary to set
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * @return the notes
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * @param notes the notes to set
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * @return the responseMessages
	 */
	public List<ResponseMessageObject> getResponseMessages() {
		// Returns the live list, so adding to it changes this operation's messages.
		return responseMessages;
	}

	/**
	 * @param responseMessages the responseMessages to set
	 */
	public void setResponseMessages(List<ResponseMessageObject> responseMessages) {
		this.responseMessages = responseMessages;
	}

	/**
	 * Creates the list on first use, so adding still works after setResponseMessages(null).
	 */
	public void addResponseMessage(ResponseMessageObject message) {
		if(this.responseMessages == null)
			this.responseMessages = new ArrayList<ResponseMessageObject>();
		this.responseMessages.add(message);
	}
	
	public String[] getProduces() {
		return produces;
	}
	
	public void setProduces(String[] produces) {
		this.produces = produces;
	}
	
	public String[] getConsumes() {
		return consumes;
	}
	
	public void setConsumes(String[] consumes) {
		this.consumes = consumes;
	}
	
	public boolean isDeprecated() {
		return deprecated;
	}
	
	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	/**
	 * @return the parameters
	 */
	public List<ParameterObject> getParameters() {
		return parameters;
	}

	/**
	 * @param parameters the parameters to set
	 */
	public void setParameters(List<ParameterObject> parameters) {
		this.parameters = parameters;
	}
	
	public List<AuthorizationObject> getAuthorizations() {
		return authorizations;
	}
	
	/**
	 * @param authorizations the authorizations to set
	 */
	public void setAuthorizations(List<AuthorizationObject> authorizations) {
		this.authorizations = authorizations;
	}

	/**
	 * Replaces any existing list with a new one holding 200, 400, 402, 404 and 415 in that order;
	 * 201 and 409 are not included.
	 */
	private final void initResponseMessages() {
		this.responseMessages = new ArrayList<ResponseMessageObject>();
		this.responseMessages.add(MESSAGE_200);
		this.responseMessages.add(MESSAGE_400);
		this.responseMessages.add(MESSAGE_402);
		this.responseMessages.add(MESSAGE_404);
		this.responseMessages.add(MESSAGE_415);
	}

}
