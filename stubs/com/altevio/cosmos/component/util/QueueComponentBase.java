// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.component.util;

/**
 * A queue component (the engine calls connect, getMessage, putMessage, disconnect).
 */
public abstract class QueueComponentBase extends ComponentBase
{
}
