/*
 * Base for requests in a second envelope: namespace, service and operation name the call,
 * authentication travels with it, and a typed parameters object holds its arguments. The reply
 * type must be a result/exception envelope.
 */
package com.pridevia.android.core.api;

public abstract class PrideviaRenegadeApiRequest<T extends PrideviaRenegadeApiResponse<?, ?>, P> extends PrideviaApiRequest<T> {

    public final String namespace;
    public final String service;
    public final String operation;
    public final String authentication;
    public final P parameters;

    protected PrideviaRenegadeApiRequest(String namespace, String service, String operation, String authentication, P parameters) {
        this.namespace = namespace;
        this.service = service;
        this.operation = operation;
        this.authentication = authentication;
        this.parameters = parameters;
    }
}
