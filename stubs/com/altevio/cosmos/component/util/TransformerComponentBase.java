// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.component.util;

import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.EnvironmentChangeEvent;
import com.altevio.cosmos.component.EnvironmentChangeListener;

/**
 * A transformer component (the engine calls execute). The engine itself hands each option change
 * of the transformer's environment to its environmentChanged.
 */
public abstract class TransformerComponentBase extends ComponentBase implements EnvironmentChangeListener
{
	public void setEnvironment(Environment environment) {
		super.setEnvironment(environment);
		environment.addEnvironmentChangeListener(this);
	}

	/** Engine callback on an option change; transformers override it. */
	public void environmentChanged(EnvironmentChangeEvent event) {
	}
}
