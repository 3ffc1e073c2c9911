package gov.va.rams.service.elements;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Status of one form for one patient, as carried by FormValidation.
 */
@XmlRootElement
public enum FormStatus {
	/**
	 * form not applicable to the patient
	 */
	NOT_APPLICABLE ,
	/**
	 * form applicable to patient but no responses have been recorded
	 */
	EMPTY,
	/**
	 * some mandatory questions are missing responses
	 */
	INCOMPLETE, 
	/**
	 * all mandatory questions have responses
	 */
	COMPLETE
}
