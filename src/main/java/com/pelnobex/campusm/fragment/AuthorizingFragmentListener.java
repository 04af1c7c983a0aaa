/*
 * Callback contract with one method signalling that web page authorising has finished.
 */
package com.pelnobex.campusm.fragment;

public abstract interface AuthorizingFragmentListener
{
  public abstract void finishedWebPageAuthorising();
}
