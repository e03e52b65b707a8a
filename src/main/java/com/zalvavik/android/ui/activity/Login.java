package com.zalvavik.android.ui.activity;

/**
 * Started by the screens here; its own screen lies beyond this code.
 */
public class Login extends BaseActivity {
}
