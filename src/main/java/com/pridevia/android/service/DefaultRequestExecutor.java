/*
 * Executes a request by handing it unchanged to the inherited transport. The transport's response
 * is the result, and any exception it throws reaches the caller.
 */
package com.pridevia.android.service;

import com.pridevia.android.core.api.PrideviaApiRequest;
import com.pridevia.android.core.api.PrideviaApiResponse;

/**
 * Sends the request as it is through the transport.
 */
final class DefaultRequestExecutor<T extends PrideviaApiRequest<B>, B extends PrideviaApiResponse> extends RequestExecutor<T, B> {

	@Override
	protected B doRequest(T request) throws Exception {
		return (transport.doServiceCall(request));
	}
}
