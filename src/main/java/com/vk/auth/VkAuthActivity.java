/*
 * Runs an external authorization round trip through the VK app. It turns the auth_params_extra_key
 * bundle from its intent into arguments for the SDK_AUTH action and starts that app for a result.
 * The returned extras are converted into a code for ResultReporter. Every path that finishes the
 * activity reports one code first, and results with any other request code are ignored.
 */
package com.vk.auth;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import unnamed.SOVABridge;

public class VkAuthActivity extends SOVABridge.ThemedActivity {
   public VkAuthActivity() {
      super(0);
   }

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      Intent intent = this.getIntent();
      AuthParams args = null;
      Bundle param = intent.getBundleExtra("auth_params_extra_key");
      if(param != null) {
         // getInt yields 0 when vk_app_id is absent, so a bundle without it still produces
         // AuthParams.
         int appId = param.getInt("vk_app_id");
         Collection scopeList = param.getStringArrayList("vk_app_scope");
         // A missing scope list becomes an empty set, which later joins to an empty scope string.
         if(scopeList == null) {
            scopeList = Collections.emptySet();
         }

         args = new AuthParams(appId, scopeList, param.getString("vk_app_secret_key"));
      }

      // Only a missing bundle reaches this branch; code 2 is reported before finishing.
      if(args == null) {
         super.onCreate(savedInstanceState);
         ResultReporter.report(this.getBaseContext(), 2);
         this.finish();
      } else {
         super.onCreate(savedInstanceState);
         Application app = this.getApplication();
         Bundle argsBundle = new Bundle();
         argsBundle.putInt("client_id", args.getAppId());
         argsBundle.putBoolean("revoke", true);
         // Copying into a HashSet drops duplicate scopes and leaves their order unspecified; for
         // example [friends, wall, friends] joins to either friends,wall or wall,friends.
         String scope = TextUtils.join(",", new HashSet(args.getScope()));
         argsBundle.putString("scope", scope);
         AuthUtils.init(app, "sova.x");
         // The intent is sent only if some activity resolves the action; otherwise code 1 is
         // reported and the activity closes without starting anything.
         if(AuthUtils.canResolveIntent(app, "com.vkontakte.android.action.SDK_AUTH")) {
            Intent authIntent = new Intent("com.vkontakte.android.action.SDK_AUTH", null);
            // Setting the package means only the VK app can receive the request, even if another
            // app declares the same action.
            authIntent.setPackage("com.vkontakte.android");
            authIntent.putExtras(argsBundle);
            this.startActivityForResult(authIntent, 10485);
         } else {
            ResultReporter.report(app, 1);
            this.finish();
         }

      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      Context cx = this.getApplicationContext();
      if(requestCode == 10485) {
         // -1 is Activity.RESULT_OK; a cancel or any other result reports code 1.
         if(resultCode != -1) {
            ResultReporter.report(cx, 1);
            this.finish();
         } else {
            Map tokenData = null;
            if(data != null) {
               // A single extra-token-data string takes precedence; otherwise every extra is
               // flattened with String.valueOf, so {user_id=5} becomes {user_id="5"} and a null
               // value becomes the text null.
               if(data.hasExtra("extra-token-data")) {
                  tokenData = AuthUtils.parseExtras(data.getStringExtra("extra-token-data"));
               } else if(data.getExtras() != null) {
                  tokenData = new HashMap();
                  Iterator tokenResult = data.getExtras().keySet().iterator();

                  while(tokenResult.hasNext()) {
                     String key = (String)tokenResult.next();
                     tokenData.put(key, String.valueOf(data.getExtras().get(key)));
                  }
               }
            }

            TokenResult tokenResult1 = null;
            if(tokenData != null) {
               tokenResult1 = new TokenResult(new TokenData(tokenData));
            }

            // No usable data reports 2; a TokenResult with errorCode 0 reports its resultCode, and
            // any other errorCode is reported as it is.
            if(tokenResult1 == null) {
               ResultReporter.report(cx, 2);
               this.finish();
            } else if(tokenResult1.errorCode == 0) {
               ResultReporter.report(cx, tokenResult1.resultCode);
               this.finish();
            } else {
               ResultReporter.report(cx, tokenResult1.errorCode);
               this.finish();
            }

         }
      }
   }
}
