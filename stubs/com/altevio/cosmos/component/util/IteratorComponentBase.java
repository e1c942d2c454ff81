// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.component.util;

/**
 * An iterator component (the engine calls putMessage and getMessage until no more).
 */
public abstract class IteratorComponentBase extends ComponentBase
{
}
