// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.component;

/**
 * Marks a component that takes put messages.
 */
public interface PutMessageActions
{
}
