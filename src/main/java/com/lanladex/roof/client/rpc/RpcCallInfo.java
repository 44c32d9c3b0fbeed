package com.lanladex.roof.client.rpc;

import org.msgpack.template.Template;

/**
 * The remote name of one capability method, the template that decodes its result (null for void),
 * and whether its last parameter is a buffer that receives the result instead of being sent.
 */
@SuppressWarnings("rawtypes")
final class RpcCallInfo {
	final String methodName;
	final Template template;
	final boolean usesBuffer;

	RpcCallInfo(String methodName, Template template, boolean usesBuffer) {
		this.methodName = methodName;
		this.template = template;
		this.usesBuffer = usesBuffer;
	}
}
