/*
 * A single callback that takes a fragment name, an add flag, a selected id and a name.
 */
package com.ixrelor.texturesforminecraftom.interfaces;

public interface FragmentListener {
    void changeFragment(String fragmentName, boolean add, String selectedId, String name);
}
