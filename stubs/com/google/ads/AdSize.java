// Stand-in for the ad service's AdSize: the ad service is not part of this project.
package com.google.ads;

public class AdSize {
    /**
     * BANNER carries no width or height here, unlike the SDK's BANNER, which is 320 by 50 dp.
     */
    public static final AdSize BANNER = new AdSize();
}
