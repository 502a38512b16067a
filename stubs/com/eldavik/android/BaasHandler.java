// Stand-in for the backend SDK's callback type (com.eldavik.android, served by no registry):
// receives the answer of a request on the main thread.
package com.eldavik.android;

public interface BaasHandler<R> {
	void handle(BaasResult<R> result);
}
