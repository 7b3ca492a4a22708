package com.vk.permission;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AppCompatViewInflater;

/**
 * The view inflater of easypermissions' settings dialog (its AppSettingsDialogHolderActivity runs on androidx appcompat,
 * the theme PermissionSettingsDialog names this class): the app's appcompat layouts, which androidx appcompat inflates
 * by the same names, hold the support library's views, so each is made as the androidx class of the same name.
 */
public class SettingsDialogViewInflater extends AppCompatViewInflater {

    @Override
    protected View createView(Context context, String name, AttributeSet attrs) {
        String androidx = name.startsWith("android.support.v7.") ? "androidx.appcompat." + name.substring(19)
                : name.startsWith("android.support.v4.widget.") ? "androidx.core.widget." + name.substring(26) : null;
        try {
            return androidx == null ? null
                    : (View) Class.forName(androidx).getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
