/*
 * Carries a single File for setting the user image and names an empty Response, adding nothing to
 * PrideviaApiResponse, as the type replies are decoded into.
 */
package com.pridevia.android.core.api;

import java.io.File;

@SuppressWarnings( { "ClassExplicitlyExtendsObject" } )
public class SetUserImageRequest extends PrideviaApiRequest<SetUserImageRequest.Response>
{
    @SuppressWarnings( {
        "InnerClassTooDeeplyNested",
        "QuiteInnerClass",
        "ClassExplicitlyExtendsObject",
        "RefusedBequest",
    } )
    public static final class Response extends PrideviaApiResponse
    {}


    public final File imageFile;


    public SetUserImageRequest( File imageFile )
    {
        // The reference is kept as given; no null or existence check happens here.
        this.imageFile = imageFile;
    }


    @Override
    public Class<SetUserImageRequest.Response> getResponseClass( )
    {
        return SetUserImageRequest.Response.class;
    }
}
