/*
 * Host callbacks for setting a title and showing, hiding or checking the action bar.
 */
package com.altevik.sepdar_v.adapters;

public interface Communicator {
    public void changeTitle(String photoTitle);
    public void hideActionBar();
    public void showActionBar();
    public boolean isActionBarShowing();
}
