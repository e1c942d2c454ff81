// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.component.util;

/**
 * An aggregator component (the engine calls putMessage and getMessage).
 */
public abstract class AggregatorComponentBase extends ComponentBase
{
}
