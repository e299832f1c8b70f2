/*
 * A single callback that takes a screen name and whether to add it to the back stack.
 */
package com.ixrelor.texturesforminecraftom.interfaces;

public interface NavigationListener {
    void openScreen(String screenName, boolean addToBackStack);
}
