/*
 * Stand-in for the ConvenientBanner library (not served by Maven Central), written from its
 * callers: makes one page holder for each page of the banner.
 */
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator {
    /** Returns a new Holder for one page. */
    Object createHolder();
}
