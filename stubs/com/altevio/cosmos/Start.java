// Stand-in of the integration engine's API (the engine is not available); a plain version that lets the components run.
package com.altevio.cosmos;

import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ComponentBase;
import com.altevio.cosmos.component.util.ErrorCode;

/**
 * The engine's start of a component: Start CLASS [NAME=value ...]. Makes the component, gives it
 * an environment holding the options, calls initialize() and prints what it returned. As in the
 * engine, nothing runs past a refused initialize().
 */
public class Start
{
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: Start COMPONENT_CLASS [NAME=value ...]");
			return;
		}
		Class<?> type = Class.forName(args[0]);
		Environment env = new Environment(type.getSimpleName());
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			env.setOption(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		ComponentBase component = (ComponentBase) type.getDeclaredConstructor().newInstance();
		component.setEnvironment(env);
		int code = component.initialize();
		if (code == ErrorCode.ERR_OK.getValue()) {
			System.out.println("initialize() returned " + code);
		} else {
			System.out.println("initialize() returned " + code + ": " + env.getLastErrorText());
		}
	}
}
