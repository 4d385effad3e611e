package com.dalvolin.blueberry.utilities;

/**
 * Backend addresses. SERVER comes from the system property blueberry.server. The fields are not
 * final: screens and tests point them elsewhere at run time.
 */
public class Constants {

    public static String SERVER = System.getProperty("blueberry.server", "http://127.0.0.1:8080/");
    /** Base of the JSON API; endpoint names are appended to it. */
    public static String API_DOMAIN = SERVER + "sapi/";
    /** Base of the Solr search host; "select?q=..." is appended to it. */
    public static String SOLR_DOMAIN = SERVER + "solr/";
}
