/*
 * Wraps a collection of FormValidation results so they can be serialized as one report.
 */
package gov.va.rams.service.elements;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FormValidationReport implements Serializable{
	private Collection<FormValidation> formStatusCollection;

	/**
	 * Creates an empty LinkedList on first access if none is set, so callers can add to the result
	 * directly; setting null brings this back.
	 */
	public Collection<FormValidation> getFormStatusCollection() {
		if(this.formStatusCollection == null) {
			this.formStatusCollection = new LinkedList<FormValidation>();
		}
		return formStatusCollection;
	}

	public void setFormStatusCollection(
			Collection<FormValidation> formStatusCollection) {
		this.formStatusCollection = formStatusCollection;
	}
	
}
