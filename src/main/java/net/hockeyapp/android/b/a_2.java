/*
 * Both callbacks do nothing by default, so subclasses override only the ones they need.
 */
package net.hockeyapp.android.b;

import net.hockeyapp.android.c.e;

public abstract class a_2 {

  public void a(e result) {
  }

  public void a(Boolean value) {
  }

}
