/*
 * Stand-in for the crash-reporting SDK's version source (the reporting service is not rebuilt
 * here): b() answers the version string that com.crittercism.a.a_2 publishes.
 */
package a.a;

public class c {

    public static String b() {
        return "stand-in";
    }
}
