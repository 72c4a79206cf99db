/*
 * Spark response transformer that renders each route result as JSON through Utils.writeJson.
 */
package com.valleto.common.helpers;

import com.valleto.common.util.Utils;

import spark.ResponseTransformer;

public class JsonTransformer implements ResponseTransformer {

	public String render(Object model) {
		return Utils.writeJson(model);
	}

}
