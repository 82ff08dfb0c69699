/*
 * Request with no fields of its own; its only behavior is naming Response, which adds nothing to
 * PrideviaApiResponse, as the type replies are decoded into.
 */
package com.pridevia.android.core.api;

@SuppressWarnings( { "ClassExplicitlyExtendsObject" } )
public class UpdateLocalStationDataRequest extends PrideviaApiRequest<UpdateLocalStationDataRequest.Response>
{
	public static final class Response extends PrideviaApiResponse
    {}
	
	
	@Override
    public Class<Response> getResponseClass( )
    {
        return Response.class;
    }
}
