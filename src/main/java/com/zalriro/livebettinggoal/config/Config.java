package com.zalriro.livebettinggoal.config;

/**
 * Where the app's backend lives. Paths are appended with a leading "/". The JVM system property
 * lbg.base_url, when set, points the app at another server, such as one on this machine.
 */
public class Config {
    public static String base_url = System.getProperty("lbg.base_url", "https://livetips.example/api");
}
