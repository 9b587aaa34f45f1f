/*
 * Lets game code ask the host activity to show or hide its banner ad.
 */
package com.pelviza.bubbledrop;

public interface IActivityRequestHandler {  
    public void showAds(boolean show);  
}
