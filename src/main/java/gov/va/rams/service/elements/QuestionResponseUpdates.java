/*
 * Bundles a collection of QuestionResponse entities with a timestamp and a FormValidationReport
 * into one serializable message. With accessor type NONE, JAXB binds only the three annotated
 * fields, reading them directly rather than through the getters and setters.
 */
package gov.va.rams.service.elements;

import gov.va.rams.entities.QuestionResponse;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class QuestionResponseUpdates implements Serializable {
	@XmlElement
	private Date updateTimestamp;
	@XmlElement
	private Collection<QuestionResponse> responses;
	@XmlElement
	private FormValidationReport formValidationReport;
	
	/**
	 * JAXB needs this no-argument constructor to create the object; every field starts null.
	 */
	public QuestionResponseUpdates() {
		
	}
	
	public Date getUpdateTimestamp() {
		return updateTimestamp;
	}
	
	public void setUpdateTimestamp(Date updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}
	
	/**
	 * Unlike FormValidationReport, this returns null until a collection is set, rather than
	 * creating an empty one.
	 */
	public Collection<QuestionResponse> getResponses() {
		return responses;
	}
	
	public void setResponses(Collection<QuestionResponse> responses) {
		this.responses = responses;
	}
	
	public FormValidationReport getFormValidationReport() {
		return formValidationReport;
	}
	
	public void setFormValidationReport(FormValidationReport formValidationReport) {
		this.formValidationReport = formValidationReport;
	}
}
