package com.google.ads;

/** Stand-in for the AdMob SDK's ad type (not the real SDK): no ad is ever served. */
public interface Ad {
}
