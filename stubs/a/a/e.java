/*
 * Stand-in for an internal part of the crash-reporting SDK (the reporting service is not
 * rebuilt here): com.crittercism.a.a_2 only creates it.
 */
package a.a;

public class e {
}
