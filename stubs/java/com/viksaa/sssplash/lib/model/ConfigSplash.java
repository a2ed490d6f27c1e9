// Stand-in for the AwesomeSplash library's ConfigSplash (not served by any registry here): the
// settings a splash screen fills in, under the short names its callers use.
package com.viksaa.sssplash.lib.model;

import com.daimajia.androidanimations.library.Techniques;

public class ConfigSplash {

    private int backgroundColor;
    private int animCircularRevealDuration;
    private int logoSplash;
    private int animLogoSplashDuration;
    private String titleSplash;
    private int animTitleDuration;

    /** Background colour resource. */
    public void a(int colorRes) {
        backgroundColor = colorRes;
    }

    /** Duration of the background reveal, in ms. */
    public void b(int duration) {
        animCircularRevealDuration = duration;
    }

    /** Horizontal edge the reveal starts from. The stand-in draws no reveal, so it is not kept. */
    public void f(int flag) {
    }

    /** Vertical edge the reveal starts from. Not kept either. */
    public void g(int flag) {
    }

    /** Logo drawable resource. */
    public void c(int drawableRes) {
        logoSplash = drawableRes;
    }

    /** Duration of the logo animation, in ms. */
    public void d(int duration) {
        animLogoSplashDuration = duration;
    }

    /**
     * Animation for the logo. Not kept: the animations library's easing dependency is not on the
     * class path (Techniques.Landing needs it), so the stand-in shows the logo still.
     */
    public void a(Techniques technique) {
    }

    /** Title shown under the logo; empty for none. */
    public void a(String title) {
        titleSplash = title;
    }

    /** Duration of the title animation, in ms. */
    public void e(int duration) {
        animTitleDuration = duration;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getAnimCircularRevealDuration() {
        return animCircularRevealDuration;
    }

    public int getLogoSplash() {
        return logoSplash;
    }

    public int getAnimLogoSplashDuration() {
        return animLogoSplashDuration;
    }

    public String getTitleSplash() {
        return titleSplash;
    }

    public int getAnimTitleDuration() {
        return animTitleDuration;
    }
}
