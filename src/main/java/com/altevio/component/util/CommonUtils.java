package com.altevio.component.util;

import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.util.LogLevel;

/**
 * Helpers shared by the components.
 */
public class CommonUtils {

	/**
	 * Checks the engine's licence of a feature, as the transformers do inline.
	 *
	 * @param feature the feature code
	 * @param env the component's environment
	 * @return ERR_OK's value when licensed; else ERR_LICENSING's value, with that error set
	 */
	public static int checkLicence(String feature, Environment env) {
		// Any licence value other than 0 counts as licensed.
		if (env.getLicenseValue(feature) == 0) {
			env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_LICENSING, true,
				env.getName() + " not licensed.");
			return ErrorCode.ERR_LICENSING.getValue();
		}
		return ErrorCode.ERR_OK.getValue();
	}
}
