/*
 * Stand-in for the ConvenientBanner library (not served by Maven Central), written from its
 * callers: told the position of a tapped page.
 */
package com.bigkoo.convenientbanner.listener;

public interface OnItemClickListener {
    void onItemClick(int position);
}
