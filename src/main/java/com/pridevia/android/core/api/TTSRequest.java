/*
 * Builds a renegade API request for "tts-service" that carries a username as text. The constructor
 * passes "pridevia:tts", "tts-service", "process-and-hold", null and a TTSParameters to the
 * parent; the parameters nest a TTSInput holding the text and a voice picked from the gender.
 * Replies are decoded into Response, typed on TTSData, whose only field is url, and a
 * string-to-string map.
 */
package com.pridevia.android.core.api;

import com.pridevia.android.core.PrideviaUserProperties;

import java.util.Map;

@SuppressWarnings( {
    "ClassExplicitlyExtendsObject",
} )
public final class TTSRequest extends PrideviaRenegadeApiRequest<TTSRequest.Response, TTSRequest.TTSParameters>
{
    @SuppressWarnings( {
        "InnerClassTooDeeplyNested",
        "QuiteInnerClass",
        "RefusedBequest",
        "ClassExplicitlyExtendsObject",
    } )
    public static final class Response extends PrideviaRenegadeApiResponse<TTSRequest.TTSData, Map<String, String>>
    {}


    public static class TTSInput
    {
        public final String text;
        public final String voice;


        public TTSInput( String username, PrideviaUserProperties.Gender gender )
        {
            text = username;
            // Only MALE selects "t-bone"; every other gender, null included, gets "t-joan".
            voice = gender == PrideviaUserProperties.Gender.MALE ? "t-bone" : "t-joan";
        }


    }


    public static class TTSParameters
    {
        public final TTSInput input;


        public TTSParameters( String username, PrideviaUserProperties.Gender gender )
        {
            // Each TTSParameters builds its own TTSInput, so the text and voice are fixed at
            // construction.
            input = new TTSInput( username, gender );
        }
    }


    @SuppressWarnings( { "ClassExplicitlyExtendsObject" } )
    public static final class TTSData
    {
        public final String url = null;
    }


    public TTSRequest( String username, PrideviaUserProperties.Gender gender )
    {
        super( "pridevia:tts", "tts-service", "process-and-hold", null, new TTSParameters( username, gender ) );
    }


    @Override
    public Class<TTSRequest.Response> getResponseClass( )
    {
        return TTSRequest.Response.class;
    }
}
