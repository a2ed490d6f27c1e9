// Stand-in for the AwesomeSplash library's ConfigSplash (not served by any registry here): the
// settings a splash screen fills in.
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
    public void setBackgroundColor(int colorRes) {
        backgroundColor = colorRes;
    }

    /** Duration of the background reveal, in ms. */
    public void setAnimCircularRevealDuration(int duration) {
        animCircularRevealDuration = duration;
    }

    /** Horizontal edge the reveal starts from. The stand-in draws no reveal, so it is not kept. */
    public void setRevealFlagX(int flag) {
    }

    /** Vertical edge the reveal starts from. Not kept either. */
    public void setRevealFlagY(int flag) {
    }

    /** Logo drawable resource. */
    public void setLogoSplash(int drawableRes) {
        logoSplash = drawableRes;
    }

    /** Duration of the logo animation, in ms. */
    public void setAnimLogoSplashDuration(int duration) {
        animLogoSplashDuration = duration;
    }

    /**
     * Animation for the logo. Not kept: the animations library's easing dependency is not on the
     * class path (Techniques.Landing needs it), so the stand-in shows the logo still.
     */
    public void setAnimLogoSplashTechnique(Techniques technique) {
    }

    /** Title shown under the logo; empty for none. */
    public void setTitleSplash(String title) {
        titleSplash = title;
    }

    /** Duration of the title animation, in ms. */
    public void setAnimTitleDuration(int duration) {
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
