package com.altevio.component;

import static org.junit.Assert.assertEquals;

import com.altevio.component.hl7.acknowledgement.enhanced.HL7EnhancedAckInvoker;
import com.altevio.component.hl7.acknowledgement.standard.HL7StandardAckInvoker;
import com.altevio.component.hl7.basicValidator.core.BasicValidationComponent;
import com.altevio.component.hl7.batchIterator.core.BatchIterator;
import com.altevio.component.hl7.function.GetSegmentComponent;
import com.altevio.component.hl7.llpcomponent.core.LLPClientComponent;
import com.altevio.component.hl7.llpcomponent.core.LLPServerComponent;
import com.altevio.component.hl7.messageAggregator.core.ContinuationMessageAggregator;
import com.altevio.component.hl7.structureValidator.core.StructureValidationComponent;
import com.altevio.component.hl7.timeout.core.TimeoutComponent;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.hl7.HL7ToXMLTransformer;
import com.altevio.cosmos.component.hl7.XMLToHL7Transformer;
import com.altevio.cosmos.component.util.ComponentBase;
import com.altevio.cosmos.component.util.ErrorCode;
import org.junit.Test;

/** Every component's initialize() is the licence check that all its calls sit behind: it refuses here. */
public class LicenceTest {

	/**
	 * The test environment gives no licence to any feature, so every initialize must refuse.
	 */
	@Test
	public void everyComponentRefusesWithoutALicence() {
		ComponentBase[] components = { new LLPServerComponent(), new LLPClientComponent(),
				new BasicValidationComponent(), new StructureValidationComponent(), new GetSegmentComponent(),
				new HL7StandardAckInvoker(), new HL7EnhancedAckInvoker(), new BatchIterator(),
				new ContinuationMessageAggregator(), new TimeoutComponent(), new HL7ToXMLTransformer(),
				new XMLToHL7Transformer() };
		for (ComponentBase component : components) {
			String name = component.getClass().getSimpleName();
			// Each component gets its own environment, so the last error text checked is that
			// component's own.
			Environment env = new Environment(name);
			component.setEnvironment(env);
			// The refusal is ERR_LICENSING's value, and the error text names the simple class
			// name.
			assertEquals(name, ErrorCode.ERR_LICENSING.getValue(), component.initialize());
			assertEquals(name + " not licensed.", env.getLastErrorText());
		}
	}
}
