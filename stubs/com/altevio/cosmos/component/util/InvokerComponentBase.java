// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.component.util;

/**
 * An invoker component (the engine calls execute).
 */
public abstract class InvokerComponentBase extends ComponentBase
{
}
