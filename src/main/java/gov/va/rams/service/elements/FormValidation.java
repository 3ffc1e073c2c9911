/*
 * Holds the validation result for one form as a bean that JAXB can bind: the form's ID number, an
 * optional repetition and a FormStatus.
 */
package gov.va.rams.service.elements;

import gov.va.rams.entities.Form;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FormValidation implements Serializable{
	
	private int formsID;
	
	private Integer repetition;
	
	private FormStatus status;

	public FormValidation() {}
	
	/**
	 * Copies only the ID from the given Form, not the Form itself, so f must not be null;
	 * repetition may be null.
	 */
	public FormValidation(Form f, Integer repetition, FormStatus s) {
		this.formsID = f.getFormsID();
		this.repetition = repetition;
		this.status = s;
	}
	
	/**
	 * Repetition stays null for a form checked without one.
	 */
	public FormValidation(Form f, FormStatus s) {
		this(f, null, s);
	}
	
	public int getFormsID() {
		return formsID;
	}

	public void setFormsID(int formsID) {
		this.formsID = formsID;
	}

	public Integer getRepetition() {
		return repetition;
	}

	public void setRepetition(Integer repetition) {
		this.repetition = repetition;
	}

	public FormStatus getStatus() {
		return status;
	}

	public void setStatus(FormStatus status) {
		this.status = status;
	}


}
