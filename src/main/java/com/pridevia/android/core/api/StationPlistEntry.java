/*
 * Parses plist XML into an array of station entries in three steps: xmlwise turns the XML into
 * plain maps and lists, Jackson writes those out as JSON, then Jackson binds that JSON to
 * StationPlistEntry[]. The one static mapper, set up before first use, ignores keys with no
 * matching field, so extra plist entries do not fail the parse.
 */
package com.pridevia.android.core.api;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

import xmlwise.Plist;

@SuppressWarnings( { "ClassExplicitlyExtendsObject" } )
public final class StationPlistEntry
{
    // Configured once in the static block that follows, before fromPlistXml can run, and shared by
    // every call.
    private static final ObjectMapper jackson = new ObjectMapper();
    static
    {
        // Keys such as ones absent from this class are skipped instead of aborting the whole
        // parse.
        jackson.configure( DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false );
        jackson.configure( SerializationConfig.Feature.AUTO_DETECT_GETTERS, false );
    }


    @SuppressWarnings( { "SpellCheckingInspection" } )
    @JsonProperty( "Identity" ) public final String identity = null;
    @JsonProperty( "Version" ) public final Integer version = null;
    @JsonProperty( "Color" ) public final String color = null;
    @JsonProperty( "AudioStream" ) public final String audioStream = null;
    @JsonProperty( "affiliates" ) public final List<String> affiliates = null;


    // converts the plist to JSON first so Jackson can bind it
    public static StationPlistEntry[] fromPlistXml( String plistXML ) throws Exception
    {
        // The root should be an array of dictionaries, since the JSON is bound to
        // StationPlistEntry[]; any parse or binding failure reaches the caller as Exception.
        Object obj = Plist.objectFromXml( plistXML );
        String json = jackson.writeValueAsString( obj );
        return jackson.readValue( json, StationPlistEntry[].class );
    }
}
