package com.altevio.component.hl7.core;

/**
 * Where an HL7 error lies: segment id and sequence, field position and repetition, component and
 * sub-component number, all as text (null: not known).
 */
public class HL7ErrorLocation {

	/**
	 * Kept as text, so each part goes into ERR as it stands, and a null part is written empty.
	 * From 2.5 all six parts are written; before 2.5 only segment, sequence and field.
	 */
	private String segmentId;
	private String segmentSequence;
	private String fieldPosition;
	private String fieldRepetition;
	private String componentNumber;
	private String subComponentNumber;

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public String getSegmentSequence() {
		return segmentSequence;
	}

	public void setSegmentSequence(String segmentSequence) {
		this.segmentSequence = segmentSequence;
	}

	public String getFieldPosition() {
		return fieldPosition;
	}

	public void setFieldPosition(String fieldPosition) {
		this.fieldPosition = fieldPosition;
	}

	public String getFieldRepetition() {
		return fieldRepetition;
	}

	public void setFieldRepetition(String fieldRepetition) {
		this.fieldRepetition = fieldRepetition;
	}

	public String getComponentNumber() {
		return componentNumber;
	}

	public void setComponentNumber(String componentNumber) {
		this.componentNumber = componentNumber;
	}

	public String getSubComponentNumber() {
		return subComponentNumber;
	}

	public void setSubComponentNumber(String subComponentNumber) {
		this.subComponentNumber = subComponentNumber;
	}
}
