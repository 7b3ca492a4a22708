/*
 * Empty subclass that inherits all behaviour from TabletDialogActivity.
 */
package sova.x;

public class FragmentDialogActivity extends TabletDialogActivity {}
