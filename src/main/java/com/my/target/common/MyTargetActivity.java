/*
 * Hosts a screen whose behaviour comes from an ActivityHandler passed in through a static field. A
 * caller stores the handler in pendingCallback before the activity starts, and onCreate takes it
 * and clears it. Back presses and menu selections are offered to the handler before the default
 * handling runs.
 */
package com.my.target.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.widget.FrameLayout;

import unnamed.SOVABridge;

public class MyTargetActivity extends SOVABridge.ThemedActivity {
   /**
    * Single-use hand-off slot: onCreate reads it and resets it to null, so each handler serves
    * only the next instance created.
    */
   @Nullable
   public static MyTargetActivity.ActivityHandler pendingCallback;
   @Nullable
   private MyTargetActivity.ActivityHandler callback;
   @Nullable
   private FrameLayout container;

   public MyTargetActivity() {
      super(0);
   }

   @Override
   public void onBackPressed() {
      // Without a handler the default back behaviour runs; with one, it runs only when canGoBack
      // returns true, otherwise the press is swallowed.
      if(this.callback == null || this.callback.canGoBack()) {
         super.onBackPressed();
      }

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // A true from handleOptionsItem marks the item as consumed; otherwise, or with no handler,
      // the superclass decides.
      return this.callback != null && this.callback.handleOptionsItem()?true:super.onOptionsItemSelected(item);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent intent = this.getIntent();
      this.callback = pendingCallback;
      pendingCallback = null;
      // A missing handler or intent ends the activity at once, and container then stays null.
      if(this.callback != null && intent != null) {
         this.container = new FrameLayout(this);
         this.setContentView(this.container);
      } else {
         this.finish();
      }

   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   @Override
   protected void onStop() {
      super.onStop();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   public interface ActivityHandler {
      boolean canGoBack();

      boolean handleOptionsItem();
   }
}
