/*
 * Stand-in for the crash-reporting SDK's screen-density source (the reporting service is not
 * rebuilt here): a() answers the density in dots per inch of the default screen.
 */
package a.a;

import android.content.res.Resources;

public class b_2 {

    public float a() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }
}
