package com.altevio.component.hl7.acknowledgement;

import com.altevio.component.hl7.core.HL7ErrorCode;
import com.altevio.component.hl7.core.HL7ErrorLocation;
import com.altevio.component.hl7.core.HL7ErrorSeverity;

/**
 * What one ERR segment of an acknowledgement reports: where the error is, its code and its
 * severity. Any of them may be left unset.
 */
public class HL7ERRSegmentInfo {
	/**
	 * An unset part leaves its place in the ERR segment empty. Before 2.5 the severity is not
	 * written at all.
	 */
	private HL7ErrorLocation errLocation;
	private HL7ErrorCode errCode;
	private HL7ErrorSeverity errSeverity;

	public HL7ErrorLocation getErrLocation() {
		return errLocation;
	}

	public void setErrLocation(HL7ErrorLocation errLocation) {
		this.errLocation = errLocation;
	}

	public HL7ErrorCode getErrCode() {
		return errCode;
	}

	public void setErrCode(HL7ErrorCode errCode) {
		this.errCode = errCode;
	}

	public HL7ErrorSeverity getErrSeverity() {
		return errSeverity;
	}

	public void setErrSeverity(HL7ErrorSeverity errSeverity) {
		this.errSeverity = errSeverity;
	}
}
