// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos.component;

/**
 * What the engine hands to a queue component's connect; the components do not read it.
 */
public class ConnectionTarget
{
}
